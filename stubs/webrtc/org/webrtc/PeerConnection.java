// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A peer connection that negotiates for real at the SDP level (one m-line per kind of track, with
 * its direction) and connects at once when both descriptions are set; no media flows.
 */
public class PeerConnection {
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public interface Observer {
    void onSignalingChange(SignalingState state);
    void onIceConnectionChange(IceConnectionState state);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState state);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel channel);
    void onRenegotiationNeeded();
    void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }

    public static Builder builder(String url) { return new Builder(Arrays.asList(url)); }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) { this.urls = urls; }
      public Builder setUsername(String username) { this.username = username; return this; }
      public Builder setPassword(String password) { this.password = password; return this; }
      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  public static class RTCConfiguration {
    public final List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  private static final String[] KINDS = {"audio", "video"};
  private final Observer observer;
  private final List<MediaStreamTrack> tracks = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private SessionDescription local, remote;
  private IceGatheringState gathering = IceGatheringState.NEW;
  private IceConnectionState connection = IceConnectionState.NEW;
  private boolean connected, closed;

  PeerConnection(Observer observer) { this.observer = observer; }

  /**
   * The real addTrack returns an RtpSender and fires onRenegotiationNeeded; this one only records
   * the track, so that offers and answers send its kind.
   */
  public void addTrack(MediaStreamTrack track, List<String> streamIds) { tracks.add(track); }

  /**
   * Unlike the real engine, which calls back on its signaling thread, the offer reaches the
   * observer before this call returns, and its SDP holds only a connection line, mid and direction
   * per kind, with no ICE credentials, fingerprint or codec map.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    StringBuilder sdp = header();
    for (int i = 0; i < KINDS.length; i++) {
      String kind = KINDS[i];
      boolean send = sends(kind);
      // As in Unified Plan: an added track's transceiver receives too unless refused outright.
      String offered = constraint(constraints, "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
      boolean receive = send ? !"false".equals(offered) : "true".equals(offered);
      if (send || receive) mLine(sdp, kind, i, direction(send, receive));
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (remote == null || remote.type != SessionDescription.Type.OFFER) { sdpObserver.onCreateFailure("no remote offer"); return; }
    StringBuilder sdp = header();
    String[] lines = remote.description.split("\r?\n");
    int index = 0;
    for (int i = 0; i < lines.length; i++) {
      if (!lines[i].startsWith("m=")) continue;
      String kind = lines[i].substring(2).split(" ")[0];
      String theirs = directionAt(lines, i);
      boolean send = sends(kind) && (theirs.equals("sendrecv") || theirs.equals("recvonly"));
      boolean receive = theirs.equals("sendrecv") || theirs.equals("sendonly");
      mLine(sdp, kind, index++, direction(send, receive));
    }
    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    if (closed) { sdpObserver.onSetFailure("closed"); return; }
    local = description;
    sdpObserver.onSetSuccess();
    maybeConnect();
    // The engine gathers after the description is set: its candidate follows once this returns.
    new Handler(Looper.getMainLooper()).post(() -> {
      if (closed) return;
      gathering = IceGatheringState.COMPLETE;
      observer.onIceGatheringChange(gathering);
      observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    if (closed) { sdpObserver.onSetFailure("closed"); return; }
    if (description == null || description.description == null || !description.description.startsWith("v=0")) {
      sdpObserver.onSetFailure("invalid SDP");
      return;
    }
    remote = description;
    sdpObserver.onSetSuccess();
    maybeConnect();
  }

  public SessionDescription getLocalDescription() { return local; }
  public SessionDescription getRemoteDescription() { return remote; }
  public IceGatheringState iceGatheringState() { return gathering; }
  public IceConnectionState iceConnectionState() { return connection; }
  public List<IceCandidate> remoteCandidates() { return new ArrayList<>(remoteCandidates); }

  /**
   * Candidates are only stored and never checked or used to connect, whereas the real engine runs
   * connectivity checks with them.
   */
  public boolean addIceCandidate(IceCandidate candidate) {
    if (remote == null || closed) return false;
    remoteCandidates.add(candidate);
    return true;
  }

  public void close() {
    if (closed) return;
    closed = true;
    connection = IceConnectionState.CLOSED;
    observer.onIceConnectionChange(connection);
  }

  public void dispose() { close(); }

  /**
   * Here the connection is reported CONNECTED as soon as both descriptions are set, with none of
   * the connectivity checks the real engine needs, and one remote track is announced for each
   * remote m-line whose direction lets the other side send.
   */
  private void maybeConnect() {
    if (connected || local == null || remote == null) return;
    connected = true;
    connection = IceConnectionState.CONNECTED;
    observer.onIceConnectionChange(connection);
    String[] lines = remote.description.split("\r?\n");
    for (int i = 0; i < lines.length; i++) {
      if (!lines[i].startsWith("m=")) continue;
      String kind = lines[i].substring(2).split(" ")[0];
      String theirs = directionAt(lines, i);
      if (!theirs.equals("sendrecv") && !theirs.equals("sendonly")) continue;
      MediaStreamTrack track = kind.equals("video") ? new VideoTrack("remote-video") : new AudioTrack("remote-audio");
      observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{new MediaStream("remote")});
    }
  }

  private boolean sends(String kind) {
    for (MediaStreamTrack t : tracks) if (t.kind().equals(kind)) return true;
    return false;
  }

  private static String constraint(MediaConstraints constraints, String key) {
    if (constraints == null) return null;
    for (MediaConstraints.KeyValuePair p : constraints.mandatory) if (p.getKey().equals(key)) return p.getValue();
    return null;
  }

  private static String direction(boolean send, boolean receive) {
    return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
  }

  private static String directionAt(String[] lines, int mLine) {
    for (int j = mLine + 1; j < lines.length && !lines[j].startsWith("m="); j++) {
      String a = lines[j].trim();
      if (a.equals("a=sendrecv") || a.equals("a=sendonly") || a.equals("a=recvonly") || a.equals("a=inactive")) return a.substring(2);
    }
    return "sendrecv";
  }

  private static StringBuilder header() {
    return new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
  }

  private static void mLine(StringBuilder sdp, String kind, int mid, String direction) {
    sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(kind.equals("audio") ? "111" : "96").append("\r\n")
        .append("c=IN IP4 0.0.0.0\r\na=mid:").append(mid).append("\r\na=").append(direction).append("\r\n");
  }
}
