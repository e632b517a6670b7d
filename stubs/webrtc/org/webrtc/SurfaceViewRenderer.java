// Stand-in for the WebRTC engine (org.webrtc), whose native library cannot load on the JVM: only what the app calls.
package org.webrtc;

import android.util.AttributeSet;
import android.view.SurfaceView;

/** A SurfaceView that records init, mirror and release; frames are not drawn on the JVM. */
public class SurfaceViewRenderer extends SurfaceView {
  private boolean initialized;
  private boolean mirror;

  public SurfaceViewRenderer(android.content.Context context) { super(context); }
  public SurfaceViewRenderer(android.content.Context context, AttributeSet attrs) { super(context, attrs); }

  public void init(EglBase.Context sharedContext, Object rendererEvents) { initialized = true; }
  public void setMirror(boolean mirror) { this.mirror = mirror; }
  public void release() { initialized = false; }
  public boolean isInitialized() { return initialized; }
  public boolean isMirror() { return mirror; }
}
