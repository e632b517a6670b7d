// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

/** The same two cameras as Camera2Enumerator, through the older camera API. */
public class Camera1Enumerator extends Camera2Enumerator {
  public Camera1Enumerator(boolean captureToTexture) { super(null); }
}
