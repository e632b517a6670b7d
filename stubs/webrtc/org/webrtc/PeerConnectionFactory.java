// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  private static boolean initialized;
  private boolean disposed;

  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      return new PeerConnectionFactory();
    }
  }

  public static void initialize(InitializationOptions options) { initialized = true; }
  public static Builder builder() { return new Builder(); }

  /**
   * The configuration is ignored here, so ICE servers and SDP semantics have no effect, whereas
   * the real factory applies them to the connection.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    if (disposed) throw new IllegalStateException("factory disposed");
    return new PeerConnection(observer);
  }
  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(isScreencast); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
  public void dispose() { disposed = true; }
}
