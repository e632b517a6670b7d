// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

/** An EGL context holder; nothing is drawn on the JVM. */
public class EglBase {
  public static class Context {}

  private final Context context = new Context();
  private boolean released;

  public static EglBase create() { return new EglBase(); }
  public Context getEglBaseContext() { return context; }
  public void release() { released = true; }
  public boolean isReleased() { return released; }
}
