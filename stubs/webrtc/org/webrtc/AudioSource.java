// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

public class AudioSource {
  private boolean disposed;
  public void dispose() { disposed = true; }
  public boolean isDisposed() { return disposed; }
}
