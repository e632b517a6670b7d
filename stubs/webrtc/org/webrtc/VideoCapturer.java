// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
  void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer);
  void startCapture(int width, int height, int framerate);
  void stopCapture() throws InterruptedException;
  void dispose();
  boolean isScreencast();
}
