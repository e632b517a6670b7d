// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** A video track that records the renderers it is drawn into. */
public class VideoTrack extends MediaStreamTrack {
  private final List<SurfaceViewRenderer> sinks = new ArrayList<>();

  VideoTrack(String id) { super(id, "video"); }

  public void addSink(SurfaceViewRenderer sink) { if (sink != null && !sinks.contains(sink)) sinks.add(sink); }
  public void removeSink(SurfaceViewRenderer sink) { sinks.remove(sink); }
  public List<SurfaceViewRenderer> sinks() { return new ArrayList<>(sinks); }
}
