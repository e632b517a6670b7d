// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

public class SurfaceTextureHelper {
  private final String threadName;
  private boolean disposed;

  private SurfaceTextureHelper(String threadName) { this.threadName = threadName; }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(threadName); }
  public String threadName() { return threadName; }
  public void dispose() { disposed = true; }
  public boolean isDisposed() { return disposed; }
}
