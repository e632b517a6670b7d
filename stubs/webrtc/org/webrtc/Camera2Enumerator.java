// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

import android.content.Context;

/** Reports a front camera ("1") and a back camera ("0"); its capturers switch between them. */
public class Camera2Enumerator {
  private static final String BACK = "0";
  private static final String FRONT = "1";

  /**
   * The context is ignored in this stub, while WebRTC uses it to reach the device's camera
   * service.
   */
  public Camera2Enumerator(Context context) {}

  /**
   * This stub returns fixed names, unlike WebRTC, which lists the device's actual cameras.
   */
  public String[] getDeviceNames() { return new String[]{BACK, FRONT}; }
  public boolean isFrontFacing(String deviceName) { return FRONT.equals(deviceName); }
  public boolean isBackFacing(String deviceName) { return BACK.equals(deviceName); }

  public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
    if (!FRONT.equals(deviceName) && !BACK.equals(deviceName)) return null;
    return new Capturer(FRONT.equals(deviceName));
  }

  static class Capturer implements CameraVideoCapturer {
    private boolean front;
    private CapturerObserver observer;
    private boolean capturing;

    Capturer(boolean front) { this.front = front; }

    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }
    @Override public void startCapture(int width, int height, int framerate) {
      capturing = true;
      if (observer != null) observer.onCapturerStarted(true);
    }
    @Override public void stopCapture() {
      capturing = false;
      if (observer != null) observer.onCapturerStopped();
    }
    @Override public void dispose() { capturing = false; }
    @Override public boolean isScreencast() { return false; }
    @Override public void switchCamera(CameraSwitchHandler handler) {
      if (!capturing) { if (handler != null) handler.onCameraSwitchError("Camera is not running"); return; }
      front = !front;
      if (handler != null) handler.onCameraSwitchDone(front);
    }
  }
}
