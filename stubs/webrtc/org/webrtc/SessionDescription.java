// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

public class SessionDescription {
  public enum Type {
    OFFER, PRANSWER, ANSWER;

    public String canonicalForm() { return name().toLowerCase(java.util.Locale.US); }
  }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
