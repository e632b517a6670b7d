// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

/** A track that keeps its enabled flag. */
public class MediaStreamTrack {
  private final String id;
  private final String kind;
  private boolean enabled = true;
  private boolean disposed;

  MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }

  public String id() { return id; }
  public String kind() { return kind; }
  public boolean enabled() { return enabled; }
  public boolean setEnabled(boolean enable) { enabled = enable; return true; }
  public boolean isDisposed() { return disposed; }
  public void dispose() { disposed = true; }
}
