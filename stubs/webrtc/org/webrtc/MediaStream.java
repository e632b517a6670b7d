// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

public class MediaStream {
  public final String id;

  MediaStream(String id) { this.id = id; }
}
