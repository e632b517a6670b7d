/*
 * Runs one voice or video call screen: it reads the call's details from the launching intent,
 * signals over the app's WebSocket and carries media over a WebRTC peer connection. With simulated
 * set, no peer is built, and a delayed post only shows a connected status and starts the timer.
 * Otherwise permissions are checked, initRtc builds the factory, the peer and the local tracks,
 * and then the callee sends an accept while the caller offers once that accept arrives. Answers
 * and ICE candidates are relayed through wsListener. The ending flag, set once in finishCall,
 * stops the timer and lets the server's end reply show a cost summary before the screen closes;
 * onDestroy releases each WebRTC object.
 */
package asia.sytv14.app.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;
import asia.sytv14.app.Ws;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/** 通话页：音频全双工（WebRTC），视频通话额外采集摄像头并交换视频流。 */
public class CallActivity extends AppCompatActivity {
  /**
   * Request code that ties onRequestPermissionsResult to the request made in ensurePermissions.
   */
  private static final int REQ_PERM = 2101;

  /**
   * Each argument travels as an intent extra that onCreate reads back under the same key.
   * simulated skips WebRTC entirely, and callee decides whether this side accepts and answers or
   * waits to offer.
   */
  public static void start(Context c, int callId, String mode, String name, String avatar, String hostKey,
      String uid, int price, boolean simulated, boolean callee) {
    Intent it = new Intent(c, CallActivity.class);
    it.putExtra("callId", callId); it.putExtra("mode", mode); it.putExtra("name", name);
    it.putExtra("avatar", avatar); it.putExtra("hostKey", hostKey); it.putExtra("uid", uid);
    it.putExtra("price", price); it.putExtra("simulated", simulated); it.putExtra("callee", callee);
    c.startActivity(it);
  }

  private int callId; private String mode, hostKey, peerName, peerAvatar; private int price;
  /**
   * ending is set only by finishCall and turns later hangups, ticks and connect callbacks into
   * no-ops. started keeps the timer from starting twice. accepted remembers an accept that arrived
   * before the peer existed.
   */
  private boolean simulated, callee, muted=false, speakerOn=true, ending=false, started=false, accepted=false; private int seconds=0;
  /**
   * Main-looper handler that runs the ticker and the simulated-call delay; onDestroy clears all of
   * its callbacks at once.
   */
  private final Handler h = new Handler(Looper.getMainLooper());
  private Runnable ticker;

  private TextView statusView, timerView; private MaterialCardView avatarCard; private ImageView muteIcon;
  private SurfaceViewRenderer remoteView, localView;

  /**
   * All of these stay null in simulated calls and until initRtc succeeds, which is why onDestroy
   * null-checks each one.
   */
  private EglBase eglBase; private PeerConnectionFactory factory; private PeerConnection pc;
  private AudioSource audioSource; private AudioTrack audioTrack;
  private VideoCapturer capturer; private SurfaceTextureHelper textureHelper; private VideoSource videoSource; private VideoTrack videoTrack;
  /**
   * Candidates can arrive before the remote description is applied, and a peer connection only
   * accepts them afterwards, so they wait in pendingIce until remoteDescSet is true. The remote
   * description's success comes on a WebRTC thread, so handleIce and flushIce share a lock.
   */
  private final List<IceCandidate> pendingIce = new ArrayList<>(); private boolean remoteDescSet=false; private boolean gotRemoteVideo=false; private boolean rtcReady=false;
  private AudioManager audioManager;

  private final Ws.Listener wsListener = d -> {
    // One listener serves six event types, so anything tagged with another callId is dropped
    // before dispatch. optInt yields 0 when callId is absent.
    if (d.optInt("callId") != callId) return;
    String type = d.optString("type");
    // Only the caller creates an offer, and only after the callee accepts. Only the callee handles
    // offers, so both sides never offer at once. An accept that comes before the peer exists is
    // kept, and initRtc offers then.
    if ("call:accepted".equals(type)) { if (!callee) { accepted = true; setStatus("对方已接听，正在连接…"); createOffer(); } }
    else if ("call:offer".equals(type)) { if (callee) handleOffer(d); }
    else if ("call:answer".equals(type)) handleAnswer(d);
    else if ("call:ice".equals(type)) handleIce(d);
    else if ("call:hangup".equals(type)) { Ui.toast(this, "对方已挂断"); finishCall(false); }
    else if ("call:declined".equals(type)) { Ui.toast(this, "对方暂时无法接听"); finishCall(false); }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_call);
    // Missing extras fall back to callId 0, price 0 and false for both flags.
    callId = getIntent().getIntExtra("callId", 0); mode = getIntent().getStringExtra("mode");
    peerName = getIntent().getStringExtra("name"); peerAvatar = getIntent().getStringExtra("avatar");
    hostKey = getIntent().getStringExtra("hostKey"); price = getIntent().getIntExtra("price", 0);
    simulated = getIntent().getBooleanExtra("simulated", false); callee = getIntent().getBooleanExtra("callee", false);

    statusView = findViewById(R.id.status); timerView = findViewById(R.id.timer);
    avatarCard = findViewById(R.id.avatar_card); muteIcon = findViewById(R.id.mute_icon);
    remoteView = findViewById(R.id.remote); localView = findViewById(R.id.local);
    ((TextView)findViewById(R.id.name)).setText(peerName != null ? peerName : "闪猫用户");
    Glide.with(this).load(App.I.siteUrl(peerAvatar)).centerCrop().placeholder(R.color.panel).into((ImageView)findViewById(R.id.avatar));

    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Communication mode with the speakerphone on matches speakerOn's initial true; onDestroy
    // switches both back.
    if (audioManager != null) { audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION); audioManager.setSpeakerphoneOn(true); }

    findViewById(R.id.hangup).setOnClickListener(v -> finishCall(true));
    findViewById(R.id.mute).setOnClickListener(v -> toggleMute());
    findViewById(R.id.speaker).setOnClickListener(v -> toggleSpeaker());
    findViewById(R.id.gift).setOnClickListener(v -> openGift());

    // The same listener is registered for each signalling type, and onDestroy must remove it from
    // every one of them.
    App.I.ws.on("call:accepted", wsListener); App.I.ws.on("call:offer", wsListener); App.I.ws.on("call:answer", wsListener);
    App.I.ws.on("call:ice", wsListener); App.I.ws.on("call:hangup", wsListener); App.I.ws.on("call:declined", wsListener);
    pulseAvatar();

    // The delayed post checks ending so that a hangup within the delay does not start the timer
    // afterwards.
    if (simulated) { setStatus("正在为你接通…"); h.postDelayed(() -> { if (ending) return; setStatus("通话中 · 模拟主播"); startTimer(); }, 1400); }
    else { setStatus(callee ? "来电接通中…" : "正在呼叫主播…"); ensurePermissions(); }
  }

  private void pulseAvatar() {
    // The end action points back to itself, so the animation runs again and again until onDestroy
    // cancels it.
    avatarCard.animate().scaleX(1.06f).scaleY(1.06f).setDuration(900).withEndAction(new Runnable() { @Override public void run() {
      avatarCard.animate().scaleX(1f).scaleY(1f).setDuration(900).withEndAction(this).start(); }}).start();
  }

  private void ensurePermissions() {
    boolean cam = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    boolean mic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    // Camera and microphone are requested together, even for voice calls.
    if (cam && mic) initRtc(); else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQ_PERM);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // initRtc runs after any answer to the request. createMedia checks the camera permission
    // again, so a denied camera leaves the call with audio only.
    if (requestCode == REQ_PERM) initRtc();
  }

  private void initRtc() {
    // Guards against a second permission result or call rebuilding the factory and the peer.
    if (rtcReady) return;
    try {
      // The order matters: the factory needs initialize first, the renderers need the EGL context,
      // and createPeer must come before createMedia because the tracks are added to pc. Any
      // throwable leaves rtcReady false and shows a fallback status instead of crashing.
      PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());
      eglBase = EglBase.create();
      factory = PeerConnectionFactory.builder()
          .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
          .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
          .createPeerConnectionFactory();
      remoteView.init(eglBase.getEglBaseContext(), null); localView.init(eglBase.getEglBaseContext(), null); localView.setMirror(true);
      createPeer(); createMedia(); rtcReady = true;
      // The callee announces acceptance; the caller offers here only if the accept already came in
      // through wsListener while pc was null.
      if (callee) sendAccept(); else if (accepted) createOffer();
    } catch (Throwable t) { rtcReady = false; setStatus("语音陪伴中"); }
  }

  private void createPeer() {
    // Builds one IceServer per URL. For example,
    // {"urls":["stun:a","turn:b"],"username":"u","credential":"p"} gives two servers that both
    // carry u and p. An entry whose urls is a single string gives one server, and empty usernames
    // or credentials are left unset.
    List<PeerConnection.IceServer> servers = new ArrayList<>();
    org.json.JSONArray ice = App.I.ice;
    for (int i = 0; i < ice.length(); i++) {
      JSONObject o = ice.optJSONObject(i); if (o == null) continue;
      String username = o.optString("username", ""); String credential = o.optString("credential", "");
      Object urls = o.opt("urls"); List<String> list = new ArrayList<>();
      if (urls instanceof org.json.JSONArray) { org.json.JSONArray a=(org.json.JSONArray)urls; for (int x=0;x<a.length();x++) list.add(a.optString(x)); }
      else if (urls instanceof String) list.add((String)urls);
      for (String u : list) {
        if (u == null || u.isEmpty()) continue;
        PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(u);
        if (!username.isEmpty()) b.setUsername(username);
        if (!credential.isEmpty()) b.setPassword(credential);
        servers.add(b.createIceServer());
      }
    }
    // With no usable entries, a single public STUN server is used so candidate gathering still
    // works.
    if (servers.isEmpty()) servers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
    PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(servers);
    // Under Unified Plan, remote media arrives through the track callbacks, which is why
    // onAddStream is left empty.
    cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    pc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
      @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
      @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
        // Either state counts as connected. The observer runs off the UI thread, hence
        // runOnUiThread, and repeated reports are absorbed by the started flag in startTimer.
        if (s == PeerConnection.IceConnectionState.CONNECTED || s == PeerConnection.IceConnectionState.COMPLETED)
          runOnUiThread(() -> onConnected());
      }
      @Override public void onIceConnectionReceivingChange(boolean b) {}
      @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
      @Override public void onIceCandidate(IceCandidate ic) { sendIce(ic); }
      @Override public void onIceCandidatesRemoved(IceCandidate[] a) {}
      @Override public void onAddStream(MediaStream s) {}
      @Override public void onRemoveStream(MediaStream s) {}
      @Override public void onDataChannel(DataChannel dc) {}
      @Override public void onRenegotiationNeeded() {}
      // Both callbacks can fire for the same receiver. gotRemoteVideo in attachRemote keeps the
      // renderer attached only once.
      @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) { attachRemote(r); }
      public void onTrack(RtpReceiver r) { attachRemote(r); }
    });
  }

  private void createMedia() {
    // The audio track is always added; video is added only for mode "video" with camera permission
    // and a camera found.
    if (pc == null) return;
    audioSource = factory.createAudioSource(new MediaConstraints());
    audioTrack = factory.createAudioTrack("audio0", audioSource);
    pc.addTrack(audioTrack, Collections.singletonList("sytv"));
    boolean video = "video".equals(mode) && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    if (video) {
      capturer = createCamera();
      if (capturer != null) {
        videoSource = factory.createVideoSource(capturer.isScreencast());
        textureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
        capturer.initialize(textureHelper, this, videoSource.getCapturerObserver());
        // Requests 720×1280 frames at 24 fps; the camera may deliver a nearby supported size.
        capturer.startCapture(720, 1280, 24);
        videoTrack = factory.createVideoTrack("video0", videoSource);
        // The same track feeds the mirrored local preview and the peer.
        videoTrack.addSink(localView); pc.addTrack(videoTrack, Collections.singletonList("sytv"));
        localView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Prefers a front camera through Camera2, then any Camera2 device, then the same order through
   * Camera1. Errors are swallowed, and null means no video track is created.
   */
  private VideoCapturer createCamera() {
    try { Camera2Enumerator e2 = new Camera2Enumerator(this);
      for (String n : e2.getDeviceNames()) if (e2.isFrontFacing(n)) return e2.createCapturer(n, null);
      String[] names = e2.getDeviceNames(); if (names.length > 0) return e2.createCapturer(names[0], null);
    } catch (Throwable ignored) {}
    // The true argument makes Camera1 capture into a texture, matching the SurfaceTextureHelper
    // that createMedia passes in.
    try { Camera1Enumerator e1 = new Camera1Enumerator(true);
      for (String n : e1.getDeviceNames()) if (e1.isFrontFacing(n)) return e1.createCapturer(n, null);
      String[] names = e1.getDeviceNames(); if (names.length > 0) return e1.createCapturer(names[0], null);
    } catch (Throwable ignored) {}
    return null;
  }

  private void attachRemote(RtpReceiver r) {
    // Remote audio needs no sink. Only the first remote video track is rendered, and the avatar is
    // hidden on the UI thread because this runs on a WebRTC thread.
    if (r == null || r.track() == null) return;
    if (r.track() instanceof VideoTrack && !gotRemoteVideo) { gotRemoteVideo = true; ((VideoTrack) r.track()).addSink(remoteView); runOnUiThread(() -> avatarCard.setVisibility(View.GONE)); }
  }

  /**
   * The caller reacts to the resulting call:accepted by creating the offer.
   */
  private void sendAccept() { JSONObject o=new JSONObject(); try { o.put("type","call:accept"); o.put("callId", callId);} catch (Exception ignored) {} App.I.ws.send(o); setStatus("接通中…"); }
  private void createOffer() {
    if (pc == null) return;
    MediaConstraints mc = new MediaConstraints();
    // Asks to receive audio and video even when this side sends audio only, so a video-sending
    // peer still gets a video m-line.
    mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    // The local description is applied and the SDP sent only on success. SimpleSdp ignores
    // failures, so a failed offer sends nothing.
    pc.createOffer(new SimpleSdp() { @Override public void onCreateSuccess(SessionDescription sdp) { pc.setLocalDescription(new SimpleSdp(), sdp); sendSdp("call:offer", sdp); } }, mc);
  }
  private void handleOffer(JSONObject d) {
    if (pc == null) return; JSONObject s = d.optJSONObject("sdp"); if (s == null) return;
    // remoteDescSet is raised before flushIce, so candidates queued before this point are added
    // first and later ones go straight to pc. The answer is created only after the offer has been
    // applied.
    pc.setRemoteDescription(new SimpleSdp() { @Override public void onSetSuccess() { remoteDescSet = true; flushIce();
      pc.createAnswer(new SimpleSdp() { @Override public void onCreateSuccess(SessionDescription sdp) { pc.setLocalDescription(new SimpleSdp(), sdp); sendSdp("call:answer", sdp); } }, new MediaConstraints()); } },
      new SessionDescription(SessionDescription.Type.OFFER, s.optString("sdp")));
  }
  private void handleAnswer(JSONObject d) {
    if (pc == null) return; JSONObject s = d.optJSONObject("sdp"); if (s == null) return;
    // The caller's counterpart of handleOffer: it applies the answer and releases queued
    // candidates.
    pc.setRemoteDescription(new SimpleSdp() { @Override public void onSetSuccess() { remoteDescSet = true; flushIce(); } },
      new SessionDescription(SessionDescription.Type.ANSWER, s.optString("sdp")));
  }
  private synchronized void handleIce(JSONObject d) {
    JSONObject c = d.optJSONObject("candidate"); if (c == null) return;
    // A missing sdpMLineIndex reads as 0 and missing strings read as empty.
    IceCandidate ic = new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"));
    if (remoteDescSet && pc != null) pc.addIceCandidate(ic); else pendingIce.add(ic);
  }
  /**
   * Clearing the list after adding means each queued candidate is applied once.
   */
  private synchronized void flushIce() { if (pc == null) return; for (IceCandidate c : pendingIce) pc.addIceCandidate(c); pendingIce.clear(); }
  /**
   * Called from the peer observer for each local candidate. The JSON keys mirror what handleIce
   * reads on the other side.
   */
  private void sendIce(IceCandidate ic) {
    JSONObject o=new JSONObject(); try { o.put("type","call:ice"); o.put("callId", callId);
      JSONObject c=new JSONObject(); c.put("candidate", ic.sdp); c.put("sdpMid", ic.sdpMid); c.put("sdpMLineIndex", ic.sdpMLineIndex); o.put("candidate", c);
    } catch (Exception ignored) {} App.I.ws.send(o);
  }
  private void sendSdp(String type, SessionDescription sdp) {
    JSONObject o=new JSONObject(); try { o.put("type", type); o.put("callId", callId);
      // canonicalForm gives "offer" or "answer", so the message carries {type, callId, sdp:{type,
      // sdp}}.
      JSONObject s=new JSONObject(); s.put("type", sdp.type.canonicalForm()); s.put("sdp", sdp.description); o.put("sdp", s);
    } catch (Exception ignored) {} App.I.ws.send(o);
  }

  /**
   * Shared by real ICE connection; the simulated path calls startTimer directly.
   */
  private void onConnected() { if (ending) return; setStatus("通话中"); startTimer(); }
  private void startTimer() {
    if (started) return; started = true;
    // Reschedules itself every second until ending is set. After three ticks seconds is 3, and
    // that count is what finishCall reports to the server.
    ticker = new Runnable() { @Override public void run() { if (ending) return; seconds++; timerView.setText(Ui.dur(seconds)); h.postDelayed(this, 1000); } };
    h.postDelayed(ticker, 1000);
  }
  /**
   * Removing the callbacks stops a tick already queued; ending alone would only stop the next one.
   */
  private void stopTimer() { if (ticker != null) h.removeCallbacks(ticker); ticker = null; }

  private void setStatus(String s) { if (statusView != null) statusView.setText(s); }
  /**
   * Disabling the track sends silence without renegotiating, and it is a no-op in simulated calls
   * where audioTrack is null.
   */
  private void toggleMute() { muted = !muted; if (audioTrack != null) audioTrack.setEnabled(!muted); muteIcon.setImageResource(muted ? R.drawable.ic_mic_off : R.drawable.ic_mic); muteIcon.setColorFilter(muted ? 0xFFFF4D8D : 0xFFFFFFFF); Ui.toast(this, muted ? "已静音" : "已取消静音"); }
  /**
   * Only switches the audio route; the communication mode set in onCreate stays.
   */
  private void toggleSpeaker() { speakerOn = !speakerOn; if (audioManager != null) audioManager.setSpeakerphoneOn(speakerOn); Ui.toast(this, speakerOn ? "已切换扬声器" : "已切换听筒"); }
  /**
   * The callback only shows a toast with the gift name and count.
   */
  private void openGift() { new GiftSheetDialog(this, hostKey, peerName, "call", 0, (g,c) -> Ui.toast(this, "已送出 " + g.optString("name") + " ×" + c)).show(); }

  private void finishCall(boolean notify) {
    // The ending check makes repeated hangups, back presses and remote hangup messages run the end
    // sequence once.
    if (ending) return; ending = true; stopTimer();
    // Only a local hangup notifies the peer, so a received call:hangup or call:declined is not
    // echoed back.
    if (notify) { JSONObject o=new JSONObject(); try { o.put("type","call:hangup"); o.put("callId", callId);} catch(Exception ignored){} App.I.ws.send(o); }
    JSONObject body=new JSONObject(); try { body.put("seconds", seconds); body.put("rating", 0);} catch(Exception ignored){}
    // The screen closes only after the server replies: with a summary on success, or directly on
    // error.
    App.I.api.post("/calls/" + callId + "/end", body, new Api.Cb() {
      @Override public void ok(JSONObject r) { showSummary(r); }
      @Override public void err(String m) { finish(); }
    });
  }
  private void showSummary(JSONObject r) {
    // Cost defaults to 0. With cost 30 and diamonds "120" the message has three lines; without
    // diamonds the balance line is left out. The isFinishing check avoids showing a dialog on a
    // closing screen.
    if (isFinishing()) return; int cost = r.optInt("cost", 0); String rem = r.optString("diamonds", "");
    String msg = "通话时长 " + Ui.dur(seconds) + "\n本次消耗 " + cost + " 钻石" + (rem.isEmpty() ? "" : "\n账户余额 " + rem + " 钻石");
    new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("通话已结束").setMessage(msg).setCancelable(false)
      .setPositiveButton("完成", (x, y) -> finish()).show();
  }

  /**
   * Back is treated as a hangup rather than closing the screen at once.
   */
  @Override public void onBackPressed() { finishCall(true); }

  @Override protected void onDestroy() {
    // Clearing the handler stops both the ticker and the simulated delay.
    super.onDestroy(); h.removeCallbacksAndMessages(null);
    App.I.ws.off("call:accepted", wsListener); App.I.ws.off("call:offer", wsListener); App.I.ws.off("call:answer", wsListener);
    App.I.ws.off("call:ice", wsListener); App.I.ws.off("call:hangup", wsListener); App.I.ws.off("call:declined", wsListener);
    avatarCard.animate().cancel();
    // Restores the speaker and mode that onCreate changed.
    if (audioManager != null) { audioManager.setSpeakerphoneOn(false); audioManager.setMode(AudioManager.MODE_NORMAL); }
    // Capture stops before the texture helper is disposed, tracks are disposed before their
    // sources, and the peer before the factory.
    try { if (capturer != null) { capturer.stopCapture(); capturer.dispose(); } } catch (Throwable ignored) {}
    if (textureHelper != null) textureHelper.dispose();
    if (videoTrack != null) videoTrack.dispose();
    if (videoSource != null) videoSource.dispose();
    if (audioTrack != null) audioTrack.dispose();
    if (audioSource != null) audioSource.dispose();
    if (pc != null) pc.dispose();
    if (factory != null) factory.dispose();
    // The renderers are released before the EGL context they were initialized with.
    if (eglBase != null) { remoteView.release(); localView.release(); eglBase.release(); }
  }

  /** no-op SdpObserver */
  private static class SimpleSdp implements SdpObserver {
    /**
     * Every callback does nothing, so anonymous subclasses override only what they need and SDP
     * failures are dropped.
     */
    @Override public void onCreateSuccess(SessionDescription sessionDescription) {}
    @Override public void onSetSuccess() {}
    @Override public void onCreateFailure(String s) {}
    @Override public void onSetFailure(String s) {}
  }
}
