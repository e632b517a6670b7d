// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

/** Told by a capturer when it starts and stops. */
public interface CapturerObserver {
  void onCapturerStarted(boolean success);
  void onCapturerStopped();
}
