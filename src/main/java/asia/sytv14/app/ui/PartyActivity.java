/*
 * Runs a party voice room screen: it loads the room over HTTP, joins it over the shared websocket,
 * and then redraws seats, owner controls, background music and chat from every room event for this
 * room id. Sitting on a seat builds one WebRTC mic track. reconcile then opens an audio peer
 * connection to other room members, and offers, answers and ICE candidates go through the same
 * websocket. Seat changes, mute, kicks, music and chat are sent as messages and shown once the
 * server's state comes back, except for chat and gift lines, which are added locally at once.
 * onDestroy unregisters the listeners, sends a leave message and releases every peer, audio and
 * music resource.
 */
package asia.sytv14.app.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;
import asia.sytv14.app.Ws;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** 派对语音房: 麦位+语音+聊天+送礼 */
public class PartyActivity extends AppCompatActivity {
  /**
   * Request code for the microphone permission prompt; onRequestPermissionsResult acts only on
   * results carrying this code.
   */
  private static final int REQ_MIC = 2301;

  /**
   * meSeat is the seat index this user holds, or -1 when not seated, and updateMic and reconcile
   * refresh it from seats; pendingSeat keeps the seat chosen while the permission prompt is open.
   */
  private int roomId, meUid, meSeat = -1, pendingSeat = -1;
  /**
   * Latest room, seats and members as sent by the server; each room:state event replaces them
   * wholesale.
   */
  private JSONObject room = new JSONObject();
  private JSONArray seats = new JSONArray(), members = new JSONArray();
  private LinearLayout seatsBox;
  private RecyclerView chatList;
  private ChatAdapter chatAdapter;
  private TextView micBtn, onlineView, muteBtn, bgmBtn;
  /**
   * isOwner decides whether the music button shows and whether long-press seat admin works;
   * bgmPlaying mirrors the last music state received, not local playback.
   */
  private boolean isOwner = false, bgmPlaying = false, muted = false;
  private MediaPlayer bgmPlayer;
  private String bgmTrack;
  /**
   * Every running seat pulse animation, kept so a redraw or onDestroy can cancel them before their
   * views are dropped.
   */
  private final List<android.animation.Animator> seatAnims = new ArrayList<>();
  private AudioManager audioManager;

  private final Handler ui = new Handler(Looper.getMainLooper());
  private EglBase egl;
  private PeerConnectionFactory factory;
  private PeerConnection.RTCConfiguration rtcCfg;
  private AudioSource micSource;
  private AudioTrack micTrack;
  private boolean micReady = false;

  /**
   * One audio connection per remote uid: ICE candidates that arrive before the remote description
   * is set wait in queue, and remoteSet flips once it is set.
   */
  private static class Peer { PeerConnection pc; boolean remoteSet = false; final List<IceCandidate> queue = new ArrayList<>(); int uid; }
  /**
   * Keyed by remote uid; ensurePeer adds entries and closePeer removes them, both on the main
   * thread.
   */
  private final Map<Integer, Peer> peers = new HashMap<>();

  /**
   * Launch helper: roomId selects the room to load, and name is shown as the title until the
   * server's room name replaces it.
   */
  public static void start(Context c, int roomId, String name) {
    Intent it = new Intent(c, PartyActivity.class); it.putExtra("roomId", roomId); it.putExtra("name", name); c.startActivity(it);
  }

  /**
   * The speakerphone is switched on here and back off in onDestroy. All eight event types share
   * one listener, registered before load, and onDestroy removes the same eight.
   */
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b); setContentView(R.layout.activity_party);
    roomId = getIntent().getIntExtra("roomId", 0);
    meUid = App.I.user != null ? App.I.user.optInt("uid", 0) : 0;
    seatsBox = findViewById(R.id.seats); chatList = findViewById(R.id.chat);
    micBtn = findViewById(R.id.mic);
    muteBtn = findViewById(R.id.party_mute); bgmBtn = findViewById(R.id.party_bgm);
    onlineView = findViewById(R.id.online);
    ((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("name") != null ? getIntent().getStringExtra("name") : "派对语音房");
    chatList.setLayoutManager(new LinearLayoutManager(this));
    chatAdapter = new ChatAdapter(); chatList.setAdapter(chatAdapter); chatList.setItemAnimator(null);
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (audioManager != null) audioManager.setSpeakerphoneOn(true);
    findViewById(R.id.back).setOnClickListener(v -> finish());
    findViewById(R.id.leave).setOnClickListener(v -> finish());
    findViewById(R.id.mic).setOnClickListener(v -> toggleMic());
    findViewById(R.id.gift).setOnClickListener(v -> gift());
    findViewById(R.id.input).setOnClickListener(v -> chatInput());
    muteBtn.setOnClickListener(v -> toggleMute());
    bgmBtn.setOnClickListener(v -> toggleBgm());
    App.I.ws.on("room:state", wsListener); App.I.ws.on("room:msg", wsListener); App.I.ws.on("room:gift", wsListener);
    App.I.ws.on("room:bgm", wsListener); App.I.ws.on("room:kick", wsListener);
    App.I.ws.on("rtc:offer", wsListener); App.I.ws.on("rtc:answer", wsListener); App.I.ws.on("rtc:ice", wsListener);
    load();
  }

  /**
   * Fetches the room snapshot and fills room, seats and members, each falling back to an empty
   * value when absent. It draws the screen, replays recent messages into chat, and only then joins
   * over the websocket. On error it toasts and closes the screen.
   */
  private void load() {
    App.I.api.get("/rooms/" + roomId, new Api.Cb() {
      public void ok(JSONObject r) {
        // A reply that comes after the screen is gone is dropped, so nothing loads or joins then.
        if (isDestroyed()) return;
        room = r.optJSONObject("room") != null ? r.optJSONObject("room") : new JSONObject();
        seats = r.optJSONArray("seats") != null ? r.optJSONArray("seats") : new JSONArray();
        members = r.optJSONArray("members") != null ? r.optJSONArray("members") : new JSONArray();
        // Title and cover change only when the reply carries a room object; otherwise the launch
        // name stays.
        if (r.optJSONObject("room") != null) {
          ((TextView)findViewById(R.id.title)).setText(room.optString("name", "派对语音房"));
          Glide.with(PartyActivity.this).load(App.I.siteUrl(room.optString("cover"))).centerCrop().placeholder(R.color.panel).into((ImageView)findViewById(R.id.bg));
        }
        onlineView.setText(Ui.num(r.optInt("online", 0)) + " 人在线 · " + room.optString("topic", "随便聊聊"));
        updateOwner(); renderSeats(); updateMic();
        JSONArray msgs = r.optJSONArray("messages");
        // Stored messages replay in array order, and a message is drawn in the gift colour only
        // when its type is "gift".
        if (msgs != null) for (int i = 0; i < msgs.length(); i++) {
          JSONObject m = msgs.optJSONObject(i); if (m != null) addChat(m.optString("name", "系统"), m.optString("text", ""), "gift".equals(m.optString("type")));
        }
        joinRoom();
      }
      public void err(String m) { Ui.toast(PartyActivity.this, m); finish(); }
    });
  }

  /**
   * Opens the websocket and sends room:join 400 ms later rather than right after connect(); the
   * delayed post is cleared by removeCallbacksAndMessages if the screen is destroyed first.
   */
  private void joinRoom() {
    final JSONObject msg = new JSONObject();
    try { msg.put("type", "room:join"); msg.put("roomId", roomId); } catch (Exception ignored) {}
    App.I.ws.connect();
    ui.postDelayed(() -> App.I.ws.send(msg), 400);
  }

  /**
   * Dispatches websocket events on their type. Room events whose room id differs from roomId are
   * ignored, and rtc events go to the signalling handlers without a room check.
   */
  private final Ws.Listener wsListener = event -> {
    String type = event.optString("type");
    if ("room:state".equals(type)) {
      if (event.optJSONObject("room") == null) return;
      // room:state carries its room id inside the room object, unlike the other room events, which
      // carry roomId at top level.
      if (event.optJSONObject("room").optInt("id") != roomId) return;
      room = event.optJSONObject("room");
      seats = event.optJSONArray("seats") != null ? event.optJSONArray("seats") : new JSONArray();
      // A missing seats array empties the seats, but a missing members array keeps the previous
      // members.
      members = event.optJSONArray("members") != null ? event.optJSONArray("members") : members;
      updateOwner();
      // Any bgm value other than absent or JSON null counts as playing, and its string form is the
      // track name. Absent or null stops the music, so a state without bgm turns it off.
      Object bgmVal = event.opt("bgm"); boolean bp = bgmVal != null && bgmVal != JSONObject.NULL; applyBgm(bp, bgmVal == null ? null : String.valueOf(bgmVal));
      // Order matters: updateOwner first, so the redraw sees the new owner flag; updateMic
      // refreshes meSeat; reconcile then uses the fresh seats and members to open or close peers.
      renderSeats(); updateMic(); reconcile();
    } else if ("room:bgm".equals(type)) {
      if (event.optInt("roomId") != roomId) return;
      applyBgm(event.optBoolean("playing"), event.optString("track", "bgm-night"));
    } else if ("room:kick".equals(type)) {
      if (event.optInt("roomId") != roomId) return;
      // Only the local mic track is muted here; the seat itself is cleared by the next room:state.
      Ui.toast(this, "你已被房主抱下麦");
      if (micTrack != null) micTrack.setEnabled(false);
    } else if ("room:msg".equals(type)) {
      if (event.optInt("roomId") != roomId) return;
      JSONObject m = event.optJSONObject("message"); if (m == null) return;
      addChat(m.optString("name", "系统"), m.optString("text", ""), false);
    } else if ("room:gift".equals(type)) {
      if (event.optInt("roomId") != roomId) return;
      JSONObject g = event.optJSONObject("gift"); String gn = g == null ? "礼物" : g.optString("name");
      // Gift lines use the event's top-level name and qty, with qty 1 when absent and a generic
      // gift name when the gift object is missing.
      addChat(event.optString("name", "用户"), "送出 " + gn + " ×" + event.optInt("qty", 1), true);
    } else if ("rtc:offer".equals(type)) { onOffer(event); }
    else if ("rtc:answer".equals(type)) { onAnswer(event); }
    else if ("rtc:ice".equals(type)) { onIce(event); }
  };

  /**
   * Rebuilds the whole seat grid on every call, cancelling the old pulse animations first so none
   * keeps running on views that are being removed.
   */
  private void renderSeats() {
    for (android.animation.Animator a : seatAnims) { try { a.cancel(); } catch (Throwable ignored) {} }
    seatAnims.clear();
    seatsBox.removeAllViews(); int n = seats.length(); if (n == 0) return;
    // 4列一行
    LinearLayout row = null;
    for (int i = 0; i < n; i++) {
      // A new row starts at positions 0, 4, 8 and so on; for example 9 seats give rows of 4, 4 and
      // 1. A null seat entry still takes its position, so later seats stay in place.
      if (i % 4 == 0) { row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); seatsBox.addView(row); }
      JSONObject seat = seats.optJSONObject(i); if (seat == null) continue;
      // The server's index field is preferred over array position, and clicks, long presses and
      // kicks all use it.
      final int idx = seat.optInt("index", i);
      View it = LayoutInflater.from(this).inflate(R.layout.item_party_seat, row, false);
      ImageView avatar = it.findViewById(R.id.avatar); TextView name = it.findViewById(R.id.name);
      JSONObject u = seat.optJSONObject("user");
      // An empty seat shows a padded, faded mic icon; an occupied seat resets padding and alpha,
      // because this inflated view may otherwise carry the empty-seat look.
      if (u == null) { avatar.setImageResource(R.drawable.ic_mic); avatar.setPadding(Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16), Ui.dp(this,16)); avatar.setAlpha(0.35f); name.setText("空麦位"); }
      else {
        avatar.setPadding(0,0,0,0); avatar.setAlpha(1f);
        Glide.with(this).load(App.I.siteUrl(u.optString("avatar", "assets/avatar.jpg"))).centerCrop().placeholder(R.color.panel).into(avatar);
        boolean me = u.optInt("uid", 0) == meUid; String mute = seat.optBoolean("muted", false) ? " · 静音" : "";
        name.setText((me ? "我" : u.optString("name", "用户")) + mute); name.setTextColor(me ? 0xFFFF7AB3 : 0xFFF7F3FF);
        startSeatGlow(it);
      }
      // The handler reads the seat's user when tapped, not when drawn: an empty seat asks for the
      // mic and then sits, your own seat leaves, and anyone else's seat shows a toast.
      it.setOnClickListener(v -> {
        JSONObject su = seat.optJSONObject("user");
        if (su == null) { requestMicThenSeat(idx); }
        else if (su.optInt("uid", 0) == meUid) { leaveSeat(); }
        else Ui.toast(PartyActivity.this, "这个麦位已经有人啦");
      });
      // Long press is consumed only for the owner on another user's seat; in every other case
      // returning false lets the tap handling run.
      it.setOnLongClickListener(v -> {
        JSONObject su = seat.optJSONObject("user");
        if (isOwner && su != null && su.optInt("uid", 0) != meUid) { showSeatAdmin(idx, su); return true; }
        return false;
      });
      row.addView(it);
    }
  }

  /**
   * Syncs the mic button, the mute button and the mic track with whether this user currently holds
   * a seat. The track sends only while seated and not muted.
   */
  private void updateMic() {
    meSeat = findMySeat();
    boolean onSeat = meSeat >= 0;
    micBtn.setText(onSeat ? "下麦" : "上麦");
    micBtn.setBackgroundResource(onSeat ? R.drawable.bg_card : R.drawable.bg_btn_grad);
    micBtn.setTextColor(onSeat ? 0xFFFF7AB3 : 0xFFFFFFFF);
    if (muteBtn != null) { muteBtn.setVisibility(onSeat ? View.VISIBLE : View.GONE); muteBtn.setText(muted ? "开麦" : "静音"); }
    if (micTrack != null) micTrack.setEnabled(onSeat && !muted);
  }

  /**
   * The user is owner only when their hostKey is non-empty and equals the room's ownerHostKey, so
   * two empty keys never count as a match.
   */
  private void updateOwner() {
    String hk = App.I.user == null ? "" : App.I.user.optString("hostKey", "");
    isOwner = !hk.isEmpty() && hk.equals(room.optString("ownerHostKey", ""));
    if (bgmBtn != null) bgmBtn.setVisibility(isOwner ? View.VISIBLE : View.GONE);
  }

  /**
   * Pulses a seat between scale 1 and 1.05 in both axes, repeating forever, 1500 ms each way. A
   * random start delay of up to 500 ms keeps seats from pulsing in step.
   */
  private void startSeatGlow(View v) {
    android.animation.ObjectAnimator sx = android.animation.ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.05f);
    android.animation.ObjectAnimator sy = android.animation.ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.05f);
    sx.setRepeatCount(android.animation.ObjectAnimator.INFINITE); sx.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
    sy.setRepeatCount(android.animation.ObjectAnimator.INFINITE); sy.setRepeatMode(android.animation.ObjectAnimator.REVERSE);
    android.animation.AnimatorSet as = new android.animation.AnimatorSet(); as.playTogether(sx, sy);
    as.setDuration(1500); as.setStartDelay((long)(Math.random() * 500)); as.start();
    seatAnims.add(as);
  }

  /**
   * Requires a seat. It sends the new mute flag with room:mic and applies it to the local track at
   * once, without waiting for the server echo.
   */
  private void toggleMute() {
    if (meSeat < 0) { Ui.toast(this, "先上麦再设置麦克风"); return; }
    muted = !muted;
    JSONObject msg = new JSONObject();
    try { msg.put("type", "room:mic"); msg.put("roomId", roomId); msg.put("muted", muted); } catch (Exception ignored) {}
    App.I.ws.send(msg);
    if (micTrack != null) micTrack.setEnabled(!muted);
    updateMic();
  }

  /**
   * Sends only a request to flip the music for the room, using bgmPlaying as the current state.
   * Playback itself changes when the server answers with room:bgm or room:state.
   */
  private void toggleBgm() {
    if (!isOwner) return;
    JSONObject msg = new JSONObject();
    try { msg.put("type", "room:bgm"); msg.put("roomId", roomId); msg.put("playing", !bgmPlaying); msg.put("track", "bgm-night"); } catch (Exception ignored) {}
    App.I.ws.send(msg);
  }

  /**
   * With the same track still loaded, it only resumes playback; any other track, or none, tears
   * down the old player and prepares a new looping one asynchronously. A null or empty track falls
   * back to bgm-night.
   */
  private void applyBgm(boolean playing, String track) {
    bgmPlaying = playing;
    if (!playing) { stopBgm(); return; }
    String t = track == null || track.isEmpty() ? "bgm-night" : track;
    if (bgmPlayer != null && t.equals(bgmTrack)) {
      try { if (!bgmPlayer.isPlaying()) bgmPlayer.start(); } catch (Throwable ignored) {}
      return;
    }
    stopBgm();
    try {
      bgmTrack = t;
      bgmPlayer = new MediaPlayer();
      bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      bgmPlayer.setDataSource("https://party.example/assets/" + t + ".mp3");
      bgmPlayer.setLooping(true); bgmPlayer.setVolume(0.65f, 0.65f);
      // The identity check stops a player that finishes preparing after a newer track has replaced
      // it from starting.
      bgmPlayer.setOnPreparedListener(mp -> { try { if (mp == bgmPlayer) mp.start(); } catch (Throwable ignored) {} });
      bgmPlayer.prepareAsync();
    } catch (Throwable ignored) { stopBgm(); }
  }

  /**
   * Always clears bgmPlayer and bgmTrack, even if stop or release throws, so the next applyBgm
   * builds a fresh player.
   */
  private void stopBgm() {
    try { if (bgmPlayer != null) { bgmPlayer.stop(); bgmPlayer.release(); } } catch (Throwable ignored) {}
    bgmPlayer = null; bgmTrack = null;
  }

  /**
   * Owner-only dialog. Only the first item sends room:kick with the seat's index; the second item
   * just closes the dialog.
   */
  private void showSeatAdmin(final int idx, final JSONObject user) {
    new AlertDialog.Builder(this).setTitle(user.optString("name", "用户"))
      .setItems(new String[]{"抱下麦位", "取消"}, (d, w) -> {
        if (w != 0) return;
        JSONObject msg = new JSONObject();
        try { msg.put("type", "room:kick"); msg.put("roomId", roomId); msg.put("seatIndex", idx); } catch (Exception ignored) {}
        App.I.ws.send(msg);
      })
      .show();
  }

  /**
   * Returns this user's seat index, using the seat's index field or else its array position, or -1
   * when no seat holds meUid.
   */
  private int findMySeat() {
    for (int i = 0; i < seats.length(); i++) {
      JSONObject s = seats.optJSONObject(i); if (s == null) continue;
      JSONObject u = s.optJSONObject("user");
      if (u != null && u.optInt("uid", 0) == meUid) return s.optInt("index", i);
    }
    return -1;
  }

  /**
   * When already seated, this leaves the seat. Otherwise it picks the first seat in array order
   * with no user; for example, seats with indices 0 and 1 taken and 2 empty give 2. When every
   * seat is taken it shows a toast instead.
   */
  private void toggleMic() {
    if (meSeat >= 0) { leaveSeat(); return; }
    int free = -1;
    for (int i = 0; i < seats.length(); i++) {
      JSONObject s = seats.optJSONObject(i); if (s == null) continue;
      if (s.optJSONObject("user") == null) { free = s.optInt("index", i); break; }
    }
    if (free < 0) { Ui.toast(this, "麦位已满，先听一会儿吧"); return; }
    requestMicThenSeat(free);
  }

  /**
   * Records the chosen seat before asking, because the permission result callback has only
   * pendingSeat to act on.
   */
  private void requestMicThenSeat(int idx) {
    pendingSeat = idx;
    if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
      doSeat(idx);
    } else {
      androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_MIC);
    }
  }

  @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
    super.onRequestPermissionsResult(code, perms, results);
    if (code == REQ_MIC) {
      // An empty result array, which can come from a cancelled prompt, is treated the same as a
      // denial.
      if (results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
        if (pendingSeat >= 0) doSeat(pendingSeat);
      } else Ui.toast(this, "麦克风权限未开启，只能收听");
    }
  }

  /**
   * Builds the WebRTC audio stack if needed, then asks the server for the seat. The toast shows
   * immediately, while the seat itself appears only in the next room:state.
   */
  private void doSeat(int idx) {
    ensureAudio();
    JSONObject msg = new JSONObject();
    try { msg.put("type", "room:seat"); msg.put("roomId", roomId); msg.put("seatIndex", idx); } catch (Exception ignored) {}
    App.I.ws.send(msg);
    Ui.toast(this, "上麦成功，开始聊天吧");
  }

  /**
   * seatIndex -1 asks the server to clear this user's seat, and the local mic track is muted at
   * once, without waiting for state.
   */
  private void leaveSeat() {
    JSONObject msg = new JSONObject();
    try { msg.put("type", "room:seat"); msg.put("roomId", roomId); msg.put("seatIndex", -1); } catch (Exception ignored) {}
    App.I.ws.send(msg);
    if (micTrack != null) micTrack.setEnabled(false);
    Ui.toast(this, "已下麦");
  }

  // ---------- WebRTC ----------
  private void ensureAudio() {
    // Runs once. On success micReady stays true; a throw leaves it false, so the next call from
    // doSeat or ensurePeer tries again.
    if (micReady) return;
    try {
      PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());
      egl = EglBase.create();
      factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
      List<PeerConnection.IceServer> servers = new ArrayList<>();
      JSONArray arr = App.I.ice;
      // Each entry needs a non-empty urls string. Username and credential are set only when
      // present, and one public STUN server is used only when no entry qualifies.
      for (int i = 0; i < arr.length(); i++) {
        JSONObject s = arr.optJSONObject(i); if (s == null) continue;
        String url = s.optString("urls", ""); if (url.isEmpty()) continue;
        PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(url);
        if (!s.optString("username").isEmpty()) b.setUsername(s.optString("username"));
        if (!s.optString("credential").isEmpty()) b.setPassword(s.optString("credential"));
        servers.add(b.createIceServer());
      }
      if (servers.isEmpty()) servers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
      rtcCfg = new PeerConnection.RTCConfiguration(servers); rtcCfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
      micSource = factory.createAudioSource(new MediaConstraints());
      micTrack = factory.createAudioTrack("mic0", micSource);
      // The mic sends only while seated and not muted, from the moment the track exists.
      micTrack.setEnabled(findMySeat() >= 0 && !muted);
      micReady = true;
    } catch (Throwable e) { micReady = false; Ui.toast(this, "语音初始化失败"); }
  }

  /**
   * Returns the existing peer for uid, or creates one: it makes sure the audio stack exists, opens
   * a connection with rtcCfg and adds the local mic track. It returns null when no factory could
   * be built, and callers must check for that.
   */
  private Peer ensurePeer(int uid) {
    Peer p = peers.get(uid);
    if (p != null) return p;
    if (!micReady) ensureAudio();
    if (factory == null) return null;
    p = new Peer(); p.uid = uid;
    final Peer peer = p;
    peer.pc = factory.createPeerConnection(rtcCfg, new PeerConnection.Observer() {
      @Override public void onIceCandidate(IceCandidate c) {
        JSONObject m = new JSONObject();
        // Every local candidate goes to the one remote uid; sdpMid and sdpMLineIndex go with it so
        // the other side can match it to the right media section.
        try { m.put("type", "rtc:ice"); m.put("to", uid); m.put("roomId", roomId); JSONObject cand = new JSONObject(); cand.put("candidate", c.sdp); cand.put("sdpMid", c.sdpMid); cand.put("sdpMLineIndex", c.sdpMLineIndex); m.put("candidate", cand); } catch (Exception ignored) {}
        App.I.ws.send(m);
      }
      @Override public void onAddTrack(RtpReceiver r, MediaStream[] ms) {}
      @Override public void onDataChannel(DataChannel d) {}
      // A failed or closed connection is dropped from the map, so reconcile may offer to that user
      // again. This runs on a WebRTC thread, so the drop is posted to the main thread, and skipped
      // if that uid's entry is by then another peer.
      @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) { if (s == PeerConnection.IceConnectionState.FAILED || s == PeerConnection.IceConnectionState.CLOSED) ui.post(() -> { if (peers.get(uid) == peer) closePeer(uid); }); }
      @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
      @Override public void onIceConnectionReceivingChange(boolean b) {}
      @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
      @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
      @Override public void onAddStream(MediaStream s) {}
      @Override public void onRemoveStream(MediaStream s) {}
      @Override public void onRenegotiationNeeded() {}
    });
    // A listener who receives an offer also gets the mic track added, but it stays disabled
    // because the user holds no seat.
    if (peer.pc != null && micTrack != null) peer.pc.addTrack(micTrack, java.util.Collections.singletonList("party"));
    peers.put(uid, peer);
    return peer;
  }

  /**
   * Opens peer connections from the current seats and members and closes those no longer needed.
   * Only a seated user starts connections: to every member who is not seated, and to seated
   * members with a higher uid. For example, if seated uid 5 sees seated 9, seated 3 and listener
   * 7, it offers to 9 and 7 and waits for 3's offer. Members with uid 0 or our own uid are
   * skipped.
   */
  private void reconcile() {
    meSeat = findMySeat(); boolean onSeat = meSeat >= 0;
    java.util.Set<Integer> wantSeat = new java.util.HashSet<>();
    for (int i = 0; i < seats.length(); i++) { JSONObject s = seats.optJSONObject(i); JSONObject u = s == null ? null : s.optJSONObject("user"); if (u != null) wantSeat.add(u.optInt("uid", 0)); }
    java.util.Set<Integer> hasSock = new java.util.HashSet<>();
    for (int i = 0; i < members.length(); i++) { JSONObject mm = members.optJSONObject(i); if (mm == null) continue; int uid = mm.optInt("uid", 0); if (uid == 0 || uid == meUid) continue; hasSock.add(uid);
      boolean shouldSend = onSeat && (!wantSeat.contains(uid) || meUid < uid);
      // An existing peer, whether it was made by an earlier offer or an incoming one, is never
      // offered to again.
      if (shouldSend && !peers.containsKey(uid)) offerTo(uid); }
    hasSock.add(meUid);
    List<Integer> removeList = new ArrayList<>();
    // Peers whose uid no longer appears among members are closed; keys are collected first,
    // because closePeer changes the map during the loop.
    for (Integer u : peers.keySet()) if (!hasSock.contains(u)) removeList.add(u);
    for (Integer u : removeList) closePeer(u);
    if (micTrack != null) micTrack.setEnabled(onSeat && !muted);
  }

  /**
   * Creates the peer if needed, makes an offer, sets it as the local description, then sends it to
   * uid. The answer arrives later through onAnswer.
   */
  private void offerTo(final int uid) {
    Peer peer = ensurePeer(uid); if (peer == null || peer.pc == null) return;
    peer.pc.createOffer(new PartySdp() {
      @Override public void onCreateSuccess(SessionDescription desc) {
        peer.pc.setLocalDescription(new PartySdp(), desc);
        sendSdp("rtc:offer", uid, desc);
      }
    }, new MediaConstraints());
  }

  /**
   * Wraps a description as {type, to, roomId, sdp:{type, sdp}}, the same shape onOffer and
   * onAnswer read.
   */
  private void sendSdp(String type, int to, SessionDescription desc) {
    JSONObject m = new JSONObject();
    try { m.put("type", type); m.put("to", to); m.put("roomId", roomId);
      JSONObject s = new JSONObject(); s.put("type", desc.type.canonicalForm()); s.put("sdp", desc.description); m.put("sdp", s); } catch (Exception ignored) {}
    App.I.ws.send(m);
  }

  /**
   * Handles an offer from another member: it creates the peer if missing, sets the remote
   * description, flushes queued candidates, then answers. Offers without a sender uid or sdp
   * object are dropped.
   */
  private void onOffer(JSONObject m) {
    final int from = m.optInt("from"); if (from == 0) return;
    JSONObject sdp = m.optJSONObject("sdp"); if (sdp == null) return;
    Peer peer = ensurePeer(from); if (peer == null || peer.pc == null) return;
    peer.pc.setRemoteDescription(new PartySdp() {
      @Override public void onSetSuccess() {
        peer.remoteSet = true; flushIce(peer);
        peer.pc.createAnswer(new PartySdp() {
          @Override public void onCreateSuccess(SessionDescription desc) {
            peer.pc.setLocalDescription(new PartySdp(), desc);
            sendSdp("rtc:answer", from, desc);
          }
        }, new MediaConstraints());
      }
    }, new SessionDescription(parseType(sdp.optString("type")), sdp.optString("sdp")));
  }

  /**
   * Applies an answer only to a peer already made by offerTo; answers from unknown uids are
   * ignored.
   */
  private void onAnswer(JSONObject m) {
    int from = m.optInt("from"); Peer peer = peers.get(from); JSONObject sdp = m.optJSONObject("sdp");
    if (peer == null || sdp == null || peer.pc == null) return;
    peer.pc.setRemoteDescription(new PartySdp() {
      @Override public void onSetSuccess() { peer.remoteSet = true; flushIce(peer); }
    }, new SessionDescription(parseType(sdp.optString("type")), sdp.optString("sdp")));
  }

  private synchronized void onIce(JSONObject m) {
    int from = m.optInt("from"); JSONObject c = m.optJSONObject("candidate");
    // Candidates for a uid with no peer are dropped rather than queued.
    Peer peer = peers.get(from); if (peer == null || c == null || peer.pc == null) return;
    IceCandidate cand = new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"));
    // Candidates that arrive before the remote description is set are queued, since WebRTC rejects
    // them until then; flushIce adds them once it is set, on a WebRTC thread, so both hold a lock.
    if (peer.remoteSet) peer.pc.addIceCandidate(cand); else peer.queue.add(cand);
  }

  /**
   * Adds every queued candidate in arrival order, then empties the queue.
   */
  private synchronized void flushIce(Peer peer) { for (IceCandidate c : peer.queue) peer.pc.addIceCandidate(c); peer.queue.clear(); }

  /**
   * Any type other than "answer", including a missing one, is read as an offer.
   */
  private SessionDescription.Type parseType(String t) {
    return "answer".equals(t) ? SessionDescription.Type.ANSWER : SessionDescription.Type.OFFER;
  }

  /**
   * Removes the entry before closing, so a second call for the same uid does nothing.
   */
  private void closePeer(int uid) {
    Peer p = peers.remove(uid); if (p == null || p.pc == null) return;
    try { p.pc.close(); p.pc.dispose(); } catch (Throwable ignored) {}
  }

  // ---------- 聊天/礼物 ----------
  private void chatInput() {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle("发送消息"); final EditText et = new EditText(this); et.setHint("说点什么…"); b.setView(et);
    b.setNegativeButton("取消", null);
    // The text is trimmed before sending, so input that is only spaces sends nothing.
    b.setPositiveButton("发送", (d, w) -> sendChat(et.getText().toString().trim()));
    b.show();
  }

  /**
   * Sends the message and adds it to local chat straight away under this user's name.
   */
  private void sendChat(String t) {
    if (t.isEmpty()) return;
    JSONObject m = new JSONObject();
    try { m.put("type", "room:msg"); m.put("roomId", roomId); m.put("text", t); } catch (Exception ignored) {}
    App.I.ws.send(m); addChat(App.I.userName(), t, false);
  }

  /**
   * Opens the gift sheet aimed at the room owner's host key for this room id; a sent gift appears
   * in local chat right away.
   */
  private void gift() {
    new GiftSheetDialog(this, room.optString("ownerHostKey", ""), room.optString("ownerName", "派对房"), "live", roomId,
      new GiftSheetDialog.OnGiftSent() { public void onSent(JSONObject g, int qty) {
        addChat(App.I.userName(), "送出 " + g.optString("name") + " ×" + qty, true);
      }}).show();
  }

  /**
   * Colours the name plus the following full-width colon, so name.length() + 1 characters. For
   * example, with name Ann, the span covers the four characters before the text. Gift lines and
   * normal lines use different colours, and empty text is not shown.
   */
  private void addChat(String name, String text, boolean gift) {
    if (chatAdapter == null || text == null || text.isEmpty()) return;
    android.text.SpannableString ss = new android.text.SpannableString(name + "：" + text);
    ss.setSpan(new android.text.style.ForegroundColorSpan(gift ? 0xFFFFCE6B : 0xFF8FE6FF), 0, name.length() + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    chatAdapter.add(ss); chatList.scrollToPosition(chatAdapter.getItemCount() - 1);
  }

  static class ChatHolder extends RecyclerView.ViewHolder { TextView line; ChatHolder(View v) { super(v); line = v.findViewById(R.id.line); } }
  private class ChatAdapter extends RecyclerView.Adapter<ChatHolder> {
    private final List<android.text.SpannableString> items = new ArrayList<>();
    /**
     * Keeps at most 80 lines: the 81st add drops the oldest, then the whole list redraws.
     */
    void add(android.text.SpannableString s) { items.add(s); if (items.size() > 80) items.remove(0); notifyDataSetChanged(); }
    @Override public ChatHolder onCreateViewHolder(android.view.ViewGroup p, int vt) {
      return new ChatHolder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_live_chat, p, false));
    }
    @Override public int getItemCount() { return items.size(); }
    @Override public void onBindViewHolder(ChatHolder h, int i) { h.line.setText(items.get(i)); }
  }

  /**
   * Back always finishes the screen, so onDestroy cleanup runs just as for the leave button.
   */
  @Override public void onBackPressed() { finish(); }
  /**
   * Unregisters all eight listeners before sending room:leave, so no event reaches this screen
   * while it closes. It clears pending main-thread posts, closes peers over a copy of the keys,
   * then disposes the track, source, factory and EGL context, stops the music and cancels the
   * animations.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    App.I.ws.off("room:state", wsListener); App.I.ws.off("room:msg", wsListener);
    App.I.ws.off("room:gift", wsListener); App.I.ws.off("room:bgm", wsListener); App.I.ws.off("room:kick", wsListener);
    App.I.ws.off("rtc:offer", wsListener); App.I.ws.off("rtc:answer", wsListener); App.I.ws.off("rtc:ice", wsListener);
    ui.removeCallbacksAndMessages(null);
    JSONObject msg = new JSONObject();
    try { msg.put("type", "room:leave"); msg.put("roomId", roomId); } catch (Exception ignored) {}
    App.I.ws.send(msg);
    for (Integer u : new ArrayList<>(peers.keySet())) closePeer(u);
    try { if (micTrack != null) micTrack.dispose(); if (micSource != null) micSource.dispose(); if (factory != null) factory.dispose(); if (egl != null) egl.release(); } catch (Throwable ignored) {}
    stopBgm();
    for (android.animation.Animator a : seatAnims) { try { a.cancel(); } catch (Throwable ignored) {} }
    seatAnims.clear();
    if (audioManager != null) audioManager.setSpeakerphoneOn(false);
  }

  /**
   * Every callback does nothing unless overridden; offerTo, onOffer and onAnswer override only the
   * success callbacks they need.
   */
  private static class PartySdp implements SdpObserver {
    public void onCreateSuccess(SessionDescription d) {}
    public void onSetSuccess() {}
    public void onCreateFailure(String e) {}
    public void onSetFailure(String e) {}
  }
}
