// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

/** A video source whose observer follows its capturer's state. */
public class VideoSource {
  private final boolean screencast;
  private boolean capturing;
  private boolean disposed;
  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) { capturing = success; }
    @Override public void onCapturerStopped() { capturing = false; }
  };

  VideoSource(boolean screencast) { this.screencast = screencast; }

  public CapturerObserver getCapturerObserver() { return observer; }
  public boolean isScreencast() { return screencast; }
  public boolean isCapturing() { return capturing; }
  public void dispose() { disposed = true; capturing = false; }
  public boolean isDisposed() { return disposed; }
}
