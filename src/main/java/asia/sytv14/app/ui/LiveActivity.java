/*
 * Runs one live room screen in one of two roles, picked by the "anchor" intent extra. As anchor,
 * it captures microphone and, in video mode, the camera, builds a send-only WebRTC offer, waits
 * for ICE gathering, and posts the full SDP to a publish endpoint whose answer completes the link.
 * As viewer, it fetches the room, builds a receive-only WebRTC offer the same way against a play
 * endpoint, and switches to an ExoPlayer HLS stream when signalling or ICE fails. Both roles share
 * one websocket listener that drives the viewer count, chat, entry banner, gift combos and gift
 * effects. onDestroy releases both media pipelines, unregisters the listener, sends a leave
 * message if a join was sent, and ends the broadcast for an anchor who has not ended it yet.
 */
package asia.sytv14.app.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;
import asia.sytv14.app.Ws;
import asia.sytv14.app.view.LuxuryFxView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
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

/**
 * 直播间页面
 *
 * 主播端：WebRTC 推流
 * 观众端：WebRTC 拉流，连接失败自动回退 HLS。
 */
public class LiveActivity extends AppCompatActivity {

    /**
     * Taken from the intent and 0 when the extra is missing; it filters websocket messages and
     * forms every room endpoint path.
     */
    private int roomId;
    /**
     * ended keeps the end request to one, because endLive and onDestroy can both send it.
     */
    private boolean anchor = false, ended = false;
    /**
     * liveMode stays "video" unless the intent or the room reply gives another value; "video"
     * enables camera capture and the anchor tools, and "voice" turns off video reception for
     * viewers.
     */
    private String whipUrl, streamKey, liveMode = "video";
    private String anchorName, anchorAvatar;

    /**
     * Created only by playHls; fallbackHls checks it so one fallback builds one player, and
     * onDestroy releases it.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private ImageView cover;
    private TextView viewersView;
    private RecyclerView chatList;
    private ChatAdapter chatAdapter;
    private LuxuryFxView fx;
    /**
     * For the anchor this comes from the signed-in user; for a viewer it comes from the room
     * reply's anchor object. gift() passes it to the gift sheet.
     */
    private String hostKey;

    // 主播端 WebRTC 推流
    private SurfaceViewRenderer anchorPreview;
    /**
     * Filled by startPublish and torn down together by releasePublisher, which also nulls every
     * field so a second release does nothing.
     */
    private PeerConnectionFactory pubFactory;
    private EglBase pubEgl;
    private PeerConnection pubPc;
    private VideoCapturer pubCapturer;
    private SurfaceTextureHelper pubTexture;
    private VideoSource pubVideoSource;
    private VideoTrack pubVideoTrack;
    private AudioSource pubAudioSource;
    private AudioTrack pubAudioTrack;

    // 观众端 WebRTC 拉流
    private SurfaceViewRenderer viewerVideo;
    /**
     * Built by playRtc and torn down by releaseViewer, either when HLS takes over or in onDestroy.
     */
    private PeerConnectionFactory viewFactory;
    private EglBase viewEgl;
    private PeerConnection viewPc;
    // 观众端远端视轨
    private VideoTrack remoteVideo;

    /** 主线程 Handler：延时任务与回调切回主线程 */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Request code that links the permission prompt in setupAnchor to its result handler.
     */
    private static final int REQ_PUB = 2201;
    /**
     * Set once the play answer has been applied as the remote description; after that fallbackHls
     * returns without acting.
     */
    private boolean rtcPlaying = false;
    /**
     * Set only after the publish answer is applied, so it blocks startPublish only once the
     * broadcast is live.
     */
    private boolean publishing = false;
    private final Random random = new Random();
    /**
     * Set by joinLive; onDestroy sends live:leave only when this is true.
     */
    private boolean joined = false;
    /**
     * Keeps the HLS error toast to one per screen, even if the player reports repeated errors.
     */
    private boolean errorShown = false;
    private boolean mirrorOn = true; // 镜像：默认开启
    private TextView welcomeView, comboView, switchBtn, mirrorBtn;
    /**
     * Combo state: comboKey is "sender|giftId" of the latest gift, comboCount its running
     * quantity, and comboAt the time of that gift in milliseconds.
     */
    private String comboKey = "";
    private int comboCount = 0;
    private long comboAt = 0;

    /**
     * Fades the banner over 320 ms, then makes it INVISIBLE rather than GONE, so the overlay keeps
     * its space for the next entry.
     */
    private final Runnable welcomeHide = new Runnable() {
        @Override public void run() {
            if (welcomeView == null) return;
            welcomeView.animate().alpha(0f).setDuration(320).withEndAction(new Runnable() {
                @Override public void run() {
                    if (welcomeView != null) welcomeView.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    };
    /**
     * Same fade-out as the welcome banner, over 300 ms, for the gift combo card.
     */
    private final Runnable comboHide = new Runnable() {
        @Override public void run() {
            if (comboView == null) return;
            comboView.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                @Override public void run() {
                    if (comboView != null) comboView.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    };
    /**
     * Runs 6 s after ICE reports DISCONNECTED and acts only if the viewer connection is still in
     * that state, so a link that recovered in the meantime keeps playing.
     */
    private final Runnable networkCheck = new Runnable() {
        @Override public void run() {
            try {
                if (viewPc != null && viewPc.iceConnectionState() == PeerConnection.IceConnectionState.DISCONNECTED) {
                    Ui.toast(LiveActivity.this, "网络较弱，已切换流畅模式");
                    fallbackHls(streamKey);
                }
            } catch (Throwable ignored) {}
        }
    };

    /**
     * One listener serves all four registered message types. The viewer count is handled first and
     * returns early. Any other message is dropped unless its roomId matches this room.
     */
    private final Ws.Listener wsListener = new Ws.Listener() {
        @Override public void on(JSONObject m) {
            String type = m.optString("type");
            if ("live:viewers".equals(type) && m.optInt("roomId") == roomId) {
                viewersView.setText(Ui.num(m.optInt("viewers", 0)) + " 人在看");
                return;
            }
            if (m.optInt("roomId") != roomId) return;
            if ("room:msg".equals(type)) {
                JSONObject msg = m.optJSONObject("message");
                if (msg == null) return;
                // The message's sender name and text go straight into the chat list, with "系统" as
                // the name when none is given.
                addChat(msg.optString("name", "系统"), msg.optString("text", ""), false);
            } else if ("live:enter".equals(type)) {
                showWelcome(m.optString("name", "有人") + " 进入了直播间");
            } else if ("room:gift".equals(type)) {
                JSONObject g = m.optJSONObject("gift");
                String gname = g == null ? "礼物" : g.optString("name");
                String bname = m.optString("name", "用户");
                int qty = m.optInt("qty", 1);
                addChat(bname, "送出 " + gname + " ×" + qty, true);
                String gid = g == null ? gname : g.optString("id", gname);
                long now = System.currentTimeMillis();
                String ckey = bname + "|" + gid;
                // Quantities add up while the same sender sends the same gift within 3 s of the
                // previous one. Example: 1 at t=0 and 2 at t=2000 show ×3; another 1 at t=5500 is
                // 3500 ms after the last, so the count restarts at 1.
                if (ckey.equals(comboKey) && now - comboAt < 3000) comboCount += qty; else { comboKey = ckey; comboCount = qty; }
                // The window is measured from the latest gift, so a steady stream of gifts keeps
                // one combo going.
                comboAt = now;
                showCombo(bname, gname, comboCount);
                // A null gift yields price 0, so the effect branch below only runs when g is
                // non-null.
                int price = g == null ? 0 : g.optInt("price", 0);
                if (price >= 520) {
                    // Tiers: 520–1499 gives 1, 1500–8999 gives 2, and 9000 or more gives 3.
                    // Example: price 1500 plays tier 2.
                    int tier = price >= 9000 ? 3 : (price >= 1500 ? 2 : 1);
                    fx.play(g.optString("icon"), gname + " ×" + qty, tier);
                }
            }
        }
    };

    /**
     * Viewer entry point; only roomId is passed, so onCreate takes the viewer branch and load()
     * fetches everything else.
     */
    public static void start(Context from, int roomId) {
        Intent it = new Intent(from, LiveActivity.class);
        it.putExtra("roomId", roomId);
        from.startActivity(it);
    }

    /**
     * Anchor entry point; the publish details it carries are read back in onCreate, and the cover
     * path in setupAnchor.
     */
    public static void startAnchor(Context from, int roomId, String whip, String streamKey,
                                   String mode, String title, String coverPath) {
        Intent it = new Intent(from, LiveActivity.class);
        it.putExtra("roomId", roomId);
        it.putExtra("anchor", true);
        it.putExtra("whip", whip);
        it.putExtra("streamKey", streamKey);
        it.putExtra("mode", mode);
        it.putExtra("title", title);
        it.putExtra("liveCover", coverPath);
        from.startActivity(it);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_live);

        // The extras set by start or startAnchor are read here. A missing mode falls back to
        // "video" below.
        roomId    = getIntent().getIntExtra("roomId", 0);
        anchor    = getIntent().getBooleanExtra("anchor", false);
        whipUrl   = getIntent().getStringExtra("whip");
        streamKey = getIntent().getStringExtra("streamKey");
        liveMode  = getIntent().getStringExtra("mode");
        if (liveMode == null) liveMode = "video";

        playerView   = findViewById(R.id.player);
        cover        = findViewById(R.id.cover);
        viewersView  = findViewById(R.id.viewers);
        chatList     = findViewById(R.id.chat);
        fx       = findViewById(R.id.fx);
        anchorPreview = findViewById(R.id.anchor_preview);
        viewerVideo   = findViewById(R.id.viewer_video);
        welcomeView = findViewById(R.id.live_welcome);
        comboView = findViewById(R.id.live_combo);
        switchBtn = findViewById(R.id.live_switch);
        mirrorBtn = findViewById(R.id.live_mirror);

        chatList.setLayoutManager(new LinearLayoutManager(this));
        chatAdapter = new ChatAdapter();
        chatList.setAdapter(chatAdapter);
        chatList.setItemAnimator(null); // 关闭条目动画

        // This first chat line is added before any websocket traffic, so the list is never empty
        // when the room opens.
        addChat("系统", anchor ? "直播已开始，和大家打个招呼吧～" : "欢迎来到直播间，文明互动～", false);

        findViewById(R.id.close).setOnClickListener(v -> {
            if (anchor) confirmEnd(); else finish();
        });
        findViewById(R.id.like).setOnClickListener(v -> heart());
        findViewById(R.id.gift).setOnClickListener(v -> gift());
        findViewById(R.id.input).setOnClickListener(v -> chatInput());
        findViewById(R.id.live_rank).setOnClickListener(v -> loadRank());

        // Each type is registered with the same listener and removed with the same object in
        // onDestroy; counts and chat can arrive before load() has answered.
        App.I.ws.on("live:viewers", wsListener);
        App.I.ws.on("live:enter",   wsListener);
        App.I.ws.on("room:msg",     wsListener);
        App.I.ws.on("room:gift",    wsListener);

        // Anchors publish right away. Viewers wait for the room reply, which supplies the stream
        // key and mode.
        if (anchor) setupAnchor(); else load();
    }

    private void setupAnchor() {
        ((TextView) findViewById(R.id.name)).setText(App.I.userName());
        // The anchor's own name and avatar fill the header; the gift button is hidden, since an
        // anchor does not gift their own room.
        Glide.with(this).load(App.I.userAvatar()).centerCrop().placeholder(R.color.panel)
             .into((ImageView) findViewById(R.id.avatar));
        String cp = getIntent().getStringExtra("liveCover");
        if (cp != null && !cp.isEmpty())
            Glide.with(this).load(App.I.siteUrl(cp)).centerCrop().into(cover);
        // Shows a starting count of one; later live:viewers messages replace it.
        viewersView.setText("1 人在看");
        findViewById(R.id.gift).setVisibility(View.GONE);
        findViewById(R.id.end_live).setVisibility(View.VISIBLE);
        findViewById(R.id.end_live).setOnClickListener(v -> confirmEnd());

        // 主播端直播工具（镜像 / 前后置相机），视频直播可见
        setupAnchorTools();

        // Empty when no user is signed in.
        hostKey = App.I.user == null ? "" : App.I.user.optString("hostKey", "");

        // 先加入直播间
        joinLive();
        // When every needed permission is granted, publishing starts at once. Otherwise the
        // prompt's result handler calls startPublish whatever the user chose. startPublish checks
        // each permission again, so a denied camera gives an audio-only stream and a denied
        // microphone leaves out the audio track.
        boolean needCam = "video".equals(liveMode);
        // 缺少权限时请求授权，授权回调后再启动推流
        if (hasPerm(Manifest.permission.RECORD_AUDIO) && (!needCam || hasPerm(Manifest.permission.CAMERA))) {
            startPublish();
        } else {
            ActivityCompat.requestPermissions(this,
                needCam ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}
                        : new String[]{Manifest.permission.RECORD_AUDIO}, REQ_PUB);
        }
    }

    private boolean hasPerm(String p) {
        // True only when the permission is granted right now; used both before the prompt and
        // again inside startPublish.
        return ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
    }

    @Override public void onRequestPermissionsResult(int c, @NonNull String[] p, @NonNull int[] g) {
        super.onRequestPermissionsResult(c, p, g);
        // No check on the grant results here, because startPublish adds only the tracks whose
        // permission is held.
        if (c == REQ_PUB) startPublish();
    }

    /** 主播端启动推流（WebRTC） */
    private void startPublish() {
        // Any failure inside the try shows one toast and leaves the broadcast unstarted.
        if (publishing) return;
        try {
            // Initializes the WebRTC library for the process before any factory is built; playRtc
            // makes the same call for viewers.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(getApplicationContext()).createInitializationOptions());
            // One EGL context is shared by the hardware encoder, the preview renderer and the
            // capture texture, so releasePublisher releases it last.
            pubEgl = EglBase.create();
            pubFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(pubEgl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(pubEgl.getEglBaseContext()))
                .createPeerConnectionFactory();

            anchorPreview.init(pubEgl.getEglBaseContext(), null);
            // Starts mirrored, matching mirrorOn's default of true; the mirror button changes only
            // how this local preview is drawn.
            anchorPreview.setMirror(true);

            List<PeerConnection.IceServer> ice = iceServers();
            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(ice);
            // Unified Plan is the semantics under which addTrack with stream ids is used below.
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            pubPc = pubFactory.createPeerConnection(cfg, new PubObserver());

            if (hasPerm(Manifest.permission.RECORD_AUDIO)) {
                pubAudioSource = pubFactory.createAudioSource(new MediaConstraints());
                pubAudioTrack  = pubFactory.createAudioTrack("audio0", pubAudioSource);
                // Audio and video share the stream id "sytv", so the receiving side can group them
                // as one stream.
                pubPc.addTrack(pubAudioTrack, Collections.singletonList("sytv"));
            }

            if ("video".equals(liveMode) && hasPerm(Manifest.permission.CAMERA)) {
                // createCamera can return null; then only audio is sent and the cover image stays
                // on screen.
                pubCapturer = createCamera();
                if (pubCapturer != null) {
                    pubVideoSource = pubFactory.createVideoSource(pubCapturer.isScreencast());
                    pubTexture = SurfaceTextureHelper.create("LiveCapture", pubEgl.getEglBaseContext());
                    pubCapturer.initialize(pubTexture, this, pubVideoSource.getCapturerObserver());
                    // Capture at 720×1280, portrait, 24 frames per second.
                    pubCapturer.startCapture(720, 1280, 24); // 720p 竖屏直播规格
                    pubVideoTrack = pubFactory.createVideoTrack("video0", pubVideoSource);
                    pubVideoTrack.addSink(anchorPreview);
                    pubPc.addTrack(pubVideoTrack, Collections.singletonList("sytv"));
                    anchorPreview.setVisibility(View.VISIBLE);
                    cover.setVisibility(View.GONE);
                }
            }

            // Both receive flags are false, so the offer is send-only and the server answer covers
            // publishing only.
            MediaConstraints c = new MediaConstraints();
            c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
            c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
            pubPc.createOffer(new SimpleSdp() {
                @Override public void onCreateSuccess(SessionDescription sdp) {
                    pubPc.setLocalDescription(new SimpleSdp(), sdp);
                    // Setting the local description starts ICE gathering; waitAndPost then waits
                    // for it before sending.
                    waitAndPost();
                }
            }, c);
        } catch (Throwable e) {
            Ui.toast(this, "推流初始化失败，请检查摄像头权限");
        }
    }

    /** 等待 ICE 收集完成后再一次性提交完整 SDP */
    private void waitAndPost() {
        // The first poll runs at 350 ms and then every 250 ms. The check tries[0]++ > 18 first
        // passes on the 20th poll, so the offer is sent by about 350 + 19×250 = 5100 ms even if
        // gathering never completes.
        final int[] tries = {0};
        final Runnable r = new Runnable() {
            @Override public void run() {
                try {
                    SessionDescription desc = pubPc.getLocalDescription();
                    boolean done = pubPc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE
                                || tries[0]++ > 18;
                    if (!done) { uiHandler.postDelayed(this, 250); return; }
                    // Without a local description there is nothing to send, so the broadcast stays
                    // unstarted and the user gets a toast.
                    if (desc == null || desc.description == null) {
                        Ui.toast(LiveActivity.this, "推流通道未就绪"); return;
                    }
                    // The SDP sent here already holds the gathered candidates, because PubObserver
                    // does nothing with single candidates.
                    postPublish(desc.description);
                } catch (Throwable ignored) {}
            }
        };
        uiHandler.postDelayed(r, 350);
    }

    /** 提交 SDP offer，取回 answer 设为远端描述 */
    private void postPublish(String sdpOffer) {
        // The JSON body repeats the endpoint and gives the stream address built from the stream
        // key, plus the offer; put failures are ignored, which leaves the body partly filled.
        JSONObject body = new JSONObject();
        try {
            body.put("api", "https://live.example/rtc/v1/publish/");
            body.put("streamurl", "webrtc://live.example/live/" + streamKey);
            body.put("sdp", sdpOffer);
        } catch (Exception ignored) {}
        App.I.api.postText("https://live.example/rtc/v1/publish/", "application/json",
            body.toString(), new Api.TextCb() {
            @Override public void ok(String text) {
                try {
                    JSONObject resp = new JSONObject(text);
                    int code = resp.optInt("code", -1);
                    // Any code other than 0, or a missing code (read as -1), stops here with the
                    // code in the toast; no retry is made.
                    if (code != 0) { Ui.toast(LiveActivity.this, "推流失败：" + resp.optInt("code") + "，请检查网络后重试"); return; }
                    String answer = resp.optString("sdp");
                    // Applying the answer lets ICE connect with the candidates from both
                    // descriptions.
                    pubPc.setRemoteDescription(new SimpleSdp(),
                        new SessionDescription(SessionDescription.Type.ANSWER, answer));
                    publishing = true;
                    Ui.toast(LiveActivity.this, "直播已开始");
                } catch (Throwable e) {
                    Ui.toast(LiveActivity.this, "推流响应解析失败");
                }
            }
            @Override public void err(String m) { Ui.toast(LiveActivity.this, m); }
        });
    }

    /** 拼装 ICE/STUN/TURN 服务器列表 */
    private List<PeerConnection.IceServer> iceServers() {
        // The built-in STUN server comes first, followed by each usable entry from App.I.ice.
        List<PeerConnection.IceServer> list = new ArrayList<>();
        // 内置 STUN，其余来自 App.I.ice
        list.add(PeerConnection.IceServer.builder("stun:203.0.113.10:3478").createIceServer());
        // Each entry needs a non-empty "urls"; optString returns "" for a missing username or
        // credential, so those are left unset.
        JSONArray arr = App.I.ice;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            String urls = s.optString("urls", "");
            if (urls.isEmpty()) continue;
            PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(urls);
            if (!s.optString("username").isEmpty()) b.setUsername(s.optString("username"));
            if (!s.optString("credential").isEmpty()) b.setPassword(s.optString("credential"));
            list.add(b.createIceServer());
        }
        return list;
    }

    /**
     * Tries Camera2 first and takes the first front-facing device, or else the first device
     * listed; if Camera2 throws or lists none, Camera1 gets the same test. Returns null when
     * neither yields a capturer.
     */
    private VideoCapturer createCamera() {
        try {
            Camera2Enumerator e2 = new Camera2Enumerator(this);
            String[] names = e2.getDeviceNames();
            for (String n : names) if (e2.isFrontFacing(n)) return e2.createCapturer(n, null);
            if (names.length > 0) return e2.createCapturer(names[0], null);
        } catch (Throwable ignored) {}
        try {
            // true makes Camera1 capture to a texture, which the SurfaceTextureHelper created in
            // startPublish consumes.
            Camera1Enumerator e1 = new Camera1Enumerator(true);
            String[] names = e1.getDeviceNames();
            for (String n : names) if (e1.isFrontFacing(n)) return e1.createCapturer(n, null);
            if (names.length > 0) return e1.createCapturer(names[0], null);
        } catch (Throwable ignored) {}
        return null;
    }

    private void confirmEnd() {
        // Both the close button and Back reach this dialog for an anchor; only the positive button
        // ends the live.
        new AlertDialog.Builder(this).setTitle("结束直播")
            .setMessage("确定要结束本场直播吗？")
            .setNegativeButton("继续直播", null)
            .setPositiveButton("结束", (d, w) -> endLive()).show();
    }

    private void endLive() {
        // The flag is set before the request goes out, so a second tap and the later onDestroy do
        // not send another end.
        if (ended) return;
        ended = true;
        // Releasing first stops the camera and upload before the server reply arrives.
        releasePublisher(); // 先释放推流资源
        App.I.api.post("/live/" + roomId + "/end", new JSONObject(), new Api.Cb() {
            @Override public void ok(JSONObject r) {
                // Shows the server's totals for duration, peak viewers and earnings; the dialog
                // cannot be dismissed, so leaving goes through "完成", which calls finish.
                new AlertDialog.Builder(LiveActivity.this).setTitle("直播已结束")
                    .setMessage("直播时长：" + Ui.dur(r.optInt("seconds"))
                        + "\n最高在线：" + Ui.num(r.optInt("viewers")) + " 人"
                        + "\n礼物收益：" + r.optInt("earn") + " 钻石")
                    .setCancelable(false)
                    .setPositiveButton("完成", (d, w) -> finish()).show();
            }
            // On a failed end request the screen closes without the summary.
            @Override public void err(String m) { finish(); }
        });
    }

    /** 释放主播端推流资源（摄像头/采集/轨道/PC） */
    private void releasePublisher() {
        // Capture is stopped before the capturer is disposed; the peer connection is disposed
        // before its factory, and the EGL context last, after the renderer and texture that use
        // it.
        try { if (pubCapturer != null) { pubCapturer.stopCapture(); pubCapturer.dispose(); } } catch (Throwable ignored) {}
        if (pubTexture != null) pubTexture.dispose();
        if (pubVideoTrack != null) pubVideoTrack.dispose();
        if (pubVideoSource != null) pubVideoSource.dispose();
        if (pubAudioTrack != null) pubAudioTrack.dispose();
        if (pubAudioSource != null) pubAudioSource.dispose();
        if (pubPc != null) pubPc.dispose();
        if (pubFactory != null) pubFactory.dispose();
        try { if (anchorPreview != null) anchorPreview.release(); } catch (Throwable ignored) {}
        if (pubEgl != null) pubEgl.release();
        // Nulling every field makes the later call from onDestroy skip all the disposals.
        pubCapturer = null; pubTexture = null; pubVideoTrack = null; pubVideoSource = null;
        pubAudioTrack = null; pubAudioSource = null; pubPc = null; pubFactory = null; pubEgl = null;
    }

    /* ============ 观众端拉流 ============ */

    private void load() {
        // Fetches the room, fills the header and cover, then starts WebRTC playback and joins. On
        // error the room is taken as over and the screen closes.
        App.I.api.get("/live/" + roomId, new Api.Cb() {
            @Override public void ok(JSONObject r) {
                // A reply that comes after the screen is gone is dropped, so nothing plays or joins.
                if (isDestroyed()) return;
                JSONObject room = r.optJSONObject("room");
                JSONObject a = r.optJSONObject("anchor");
                // Without a room object nothing plays and no join is sent.
                if (room == null) return;
                String mode = room.optString("mode");
                // The room's mode overrides the default before playRtc reads it, so a "voice" room
                // offers no video reception.
                if (!mode.isEmpty()) liveMode = mode;
                if (a != null) {
                    // Missing anchor fields fall back to "闪猫主播" for the name and "" for the avatar
                    // and hostKey.
                    anchorName   = a.optString("name", "闪猫主播");
                    anchorAvatar = a.optString("avatar", "");
                    hostKey      = a.optString("hostKey", "");
                    ((TextView) findViewById(R.id.name)).setText(anchorName);
                    Glide.with(LiveActivity.this).load(App.I.siteUrl(anchorAvatar))
                         .centerCrop().placeholder(R.color.panel)
                         .into((ImageView) findViewById(R.id.avatar));
                }
                viewersView.setText(Ui.num(room.optInt("viewers", 0)) + " 人在看");
                Glide.with(LiveActivity.this).load(App.I.siteUrl(room.optString("cover")))
                     .centerCrop().placeholder(R.color.panel).into(cover);
                // Stored in the field because postPlay, networkCheck and the observer fallback all
                // read it later.
                streamKey = room.optString("streamKey");
                playRtc(streamKey);
                // The join is sent only after a room reply, so the leave message in onDestroy
                // pairs with a real join.
                joinLive();
            }
            @Override public void err(String m) {
                Ui.toast(LiveActivity.this, "直播已结束");
                finish();
            }
        });
    }

    private void playRtc(String sk) {
        // An empty key means the anchor has not started publishing; nothing is built and no
        // fallback is tried.
        if (sk == null || sk.isEmpty()) {
            Ui.toast(this, "主播正在准备直播");
            return;
        }
        try {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(getApplicationContext()).createInitializationOptions());
            viewEgl = EglBase.create();
            // The viewer factory has only a decoder factory, since this side only receives.
            viewFactory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(viewEgl.getEglBaseContext()))
                .createPeerConnectionFactory();
            viewerVideo.init(viewEgl.getEglBaseContext(), null);
            // Remote video is drawn as received, without mirroring.
            viewerVideo.setMirror(false);
            PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(iceServers());
            cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            viewPc = viewFactory.createPeerConnection(cfg, new ViewerObserver());
            MediaConstraints c = new MediaConstraints();
            c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            // A voice room asks for audio only; every other mode also asks for video.
            c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                "voice".equals(liveMode) ? "false" : "true"));
            viewPc.createOffer(new SimpleSdp() {
                @Override public void onCreateSuccess(SessionDescription sdp) {
                    viewPc.setLocalDescription(new SimpleSdp(), sdp);
                    waitAndPlay(sdp.description);
                }
            }, c);
        } catch (Throwable e) {
            // A setup failure goes straight to HLS.
            playHls(sk);
        }
    }

    /**
     * The first poll runs at 300 ms and then every 250 ms; tries[0]++ > 16 first passes on the
     * 18th poll, about 300 + 17×250 = 4550 ms. If the local description is missing, the offer
     * first returned by createOffer is sent instead.
     */
    private void waitAndPlay(String fallbackOffer) {
        final int[] tries = {0};
        final Runnable r = new Runnable() {
            @Override public void run() {
                try {
                    SessionDescription desc = viewPc.getLocalDescription();
                    boolean done = viewPc.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE
                                || tries[0]++ > 16;
                    if (!done) { uiHandler.postDelayed(this, 250); return; }
                    postPlay(desc == null || desc.description == null ? fallbackOffer : desc.description);
                } catch (Throwable ignored) {}
            }
        };
        uiHandler.postDelayed(r, 300);
    }

    private void postPlay(String sdpOffer) {
        // The key is captured now, so each fallback uses the key this play request was made for.
        String sk = streamKey;
        JSONObject body = new JSONObject();
        try {
            body.put("api", "https://live.example/rtc/v1/play/");
            body.put("streamurl", "webrtc://live.example/live/" + sk);
            body.put("sdp", sdpOffer);
        } catch (Exception ignored) {}
        App.I.api.postText("https://live.example/rtc/v1/play/", "application/json",
            body.toString(), new Api.TextCb() {
            @Override public void ok(String text) {
                try {
                    JSONObject resp = new JSONObject(text);
                    // A non-zero code, a failed parse or a network error each lead to HLS.
                    if (resp.optInt("code", -1) != 0) { fallbackHls(sk); return; }
                    viewPc.setRemoteDescription(new SimpleSdp(),
                        new SessionDescription(SessionDescription.Type.ANSWER, resp.optString("sdp")));
                    // From here on fallbackHls returns at once, so later ICE trouble no longer
                    // switches to HLS.
                    rtcPlaying = true;
                } catch (Throwable e) { fallbackHls(sk); }
            }
            @Override public void err(String m) { fallbackHls(sk); }
        });
    }

    private void fallbackHls(String sk) {
        // Also skipped while the page is finishing, so no player is built during teardown, and
        // once a player exists, so that one fallback builds one player.
        if (rtcPlaying || player != null || isFinishing()) return;
        // The WebRTC viewer is torn down before the HLS player is built.
        releaseViewer();
        playHls(sk);
    }

    private void releaseViewer() {
        // The renderer goes first and the EGL context last, since the renderer draws with that
        // context.
        try { if (viewerVideo != null) viewerVideo.release(); } catch (Throwable ignored) {}
        // 清空远端视轨引用
        remoteVideo = null;
        // The connection is closed before it is disposed, and each step has its own catch so one
        // failure does not skip the rest.
        if (viewPc != null) try { viewPc.close(); viewPc.dispose(); } catch (Throwable ignored) {}
        viewPc = null;
        if (viewFactory != null) try { viewFactory.dispose(); } catch (Throwable ignored) {}
        viewFactory = null;
        if (viewEgl != null) try { viewEgl.release(); } catch (Throwable ignored) {}
        viewEgl = null;
    }

    private void playHls(String sk) {
        // HLS also needs the stream key; the playlist address is formed from it.
        if (sk == null || sk.isEmpty()) { Ui.toast(this, "主播正在准备直播"); return; }
        String hlsUrl = "https://live.example/liveflv/live/" + sk + ".m3u8";
        // The player is assigned to the field before playback starts, so another fallback sees it
        // and builds no second player.
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(hlsUrl));
        player.setPlayWhenReady(true);
        player.addListener(new Player.Listener() {
            // The player view is shown and the cover faded out only once a frame has been drawn,
            // so the cover stays up while loading.
            @Override public void onRenderedFirstFrame() {
                playerView.setVisibility(View.VISIBLE);
                cover.animate().alpha(0f).setDuration(350).withEndAction(() -> cover.setVisibility(View.GONE));
            }
            @Override public void onPlayerError(PlaybackException e) {
                // Only the first playback error gets a toast; the player is kept.
                if (!errorShown) { errorShown = true; Ui.toast(LiveActivity.this, "主播正在准备中，稍后可下拉刷新"); }
            }
        });
        player.prepare();
    }

    /* ============ 主播端直播工具：镜像 / 切换前后置相机 ============ */

    private void setupAnchorTools() {
        // Mirror and camera switch only make sense with a camera, so the tools are hidden in any
        // other mode.
        findViewById(R.id.anchor_tools).setVisibility("video".equals(liveMode) ? View.VISIBLE : View.GONE);
        mirrorBtn.setOnClickListener(v -> {
            // Each tap flips the preview mirror and updates the button label to match.
            mirrorOn = !mirrorOn;
            anchorPreview.setMirror(mirrorOn);
            mirrorBtn.setText(mirrorOn ? "镜像：开" : "镜像：关");
        });
        switchBtn.setOnClickListener(v -> switchCamera());
    }

    /** 切换前后置镜头，结果在主线程提示 */
    private void switchCamera() {
        // Also true when no capturer exists, as with audio-only publishing or before startPublish
        // has built one.
        if (!(pubCapturer instanceof CameraVideoCapturer)) {
            Ui.toast(this, "当前设备不支持切换镜头"); return;
        }
        ((CameraVideoCapturer) pubCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override public void onCameraSwitchDone(boolean front) {
                // The switch result comes back on a camera thread, so the toast is posted to the
                // main thread.
                uiHandler.post(() -> Ui.toast(LiveActivity.this, front ? "已切换到前置镜头" : "已切换到后置镜头"));
            }
            @Override public void onCameraSwitchError(String err) {
                uiHandler.post(() -> Ui.toast(LiveActivity.this, "切换镜头失败：" + err));
            }
        });
    }

    /* ============ 动效卡片 ============ */

    private void showWelcome(String text) {
        // Any running animation is cancelled and the view reset before fading in over 260 ms while
        // sliding down 10 dp.
        if (welcomeView == null) return;
        welcomeView.setText(text);
        welcomeView.setVisibility(View.VISIBLE);
        welcomeView.animate().cancel();
        welcomeView.setAlpha(0f);
        welcomeView.setTranslationY(-Ui.dp(this, 10));
        welcomeView.animate().alpha(1f).translationY(0).setDuration(260).start();
        // Removing the pending hide restarts the 2800 ms timer; two entries 1 s apart hide the
        // banner 2.8 s after the second.
        uiHandler.removeCallbacks(welcomeHide);
        uiHandler.postDelayed(welcomeHide, 2800);
    }

    private void showCombo(String name, String gift, int count) {
        if (comboView == null) return;
        // The count shown is the running combo total, not the quantity of this one gift.
        comboView.setText(name + " 送出 " + gift + " ×" + count);
        comboView.setVisibility(View.VISIBLE);
        comboView.animate().cancel();
        comboView.setAlpha(0f);
        comboView.setScaleX(0.85f);
        comboView.setScaleY(0.85f);
        comboView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
        // As with the welcome banner, each gift restarts the timer, here 2200 ms after a 180 ms
        // scale-in.
        uiHandler.removeCallbacks(comboHide);
        uiHandler.postDelayed(comboHide, 2200);
    }

    /** 贡献榜弹窗：/live/:id/rank */
    private void loadRank() {
        App.I.api.get("/live/" + roomId + "/rank", new Api.Cb() {
            @Override public void ok(JSONObject r) {
                // A reply without a "list" array passes null, which the dialog shows as the empty
                // state.
                showRankDialog(r.optJSONArray("list"));
            }
            @Override public void err(String m) { Ui.toast(LiveActivity.this, m); }
        });
    }

    private void showRankDialog(JSONArray list) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18);
        box.setPadding(pad, Ui.dp(this, 6), pad, Ui.dp(this, 6));
        // A null or empty list shows one hint line instead of rows.
        if (list == null || list.length() == 0) {
            TextView empty = new TextView(this);
            empty.setText("还没有人送礼物，快来抢占榜首～");
            empty.setTextColor(0xFF9A93A8);
            empty.setTextSize(12);
            box.addView(empty);
        } else {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o == null) continue;
                TextView row = new TextView(this);
                String name = o.optString("name", "用户");
                int total = o.optInt("total", 0);
                // The rank number is the array index plus one, so a skipped null entry leaves a
                // gap in numbering.
                row.setText((i + 1) + "   " + name + "      " + total + " 钻");
                row.setTextSize(13);
                // The first three rows each get their own color; the rest share one.
                row.setTextColor(i == 0 ? 0xFFFFCE6B : (i == 1 ? 0xFFE6E1F5 : (i == 2 ? 0xFFFF9F7A : 0xFFBDB6CC)));
                row.setPadding(0, Ui.dp(this, 9), 0, Ui.dp(this, 9));
                box.addView(row);
            }
        }
        new AlertDialog.Builder(this).setTitle("贡献榜").setView(box)
            .setPositiveButton("关闭", null).show();
    }

    /* ============ 聊天 / 互动 ============ */

    private void joinLive() {
        // Guarded so the join goes out once, whether from setupAnchor or from load's reply.
        if (joined) return;
        joined = true;
        JSONObject j = new JSONObject();
        try { j.put("type", "live:join"); j.put("roomId", roomId); } catch (Exception ignored) {}
        App.I.ws.send(j);
        // Only viewers see their own welcome; anchors get the opening chat line instead.
        if (!anchor) showWelcome("欢迎 " + App.I.userName() + " 进入直播间");
    }

    private void chatInput() {
        // The input gets white text on a transparent background, and the send button passes the
        // trimmed text on.
        EditText input = new EditText(this);
        input.setHint("说点什么…");
        input.setTextColor(0xFFFFFFFF);
        input.setHintTextColor(0x66FFFFFF);
        input.setBackgroundColor(0x00000000);
        new AlertDialog.Builder(this).setTitle("发送弹幕").setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送", (d, w) -> sendChat(input.getText().toString().trim())).show();
    }

    private void sendChat(String text) {
        // Blank or whitespace-only text was trimmed to empty and is not sent.
        if (text.isEmpty()) return;
        JSONObject j = new JSONObject();
        try { j.put("type", "room:msg"); j.put("roomId", roomId); j.put("text", text); } catch (Exception ignored) {}
        App.I.ws.send(j);
        // The user's own line is added right after sending.
        addChat(App.I.userName(), text, false);
    }

    private void gift() {
        // The sheet gets the hostKey and the anchor name, or "主播" before the room reply arrives;
        // its callback reports the chosen gift and quantity.
        GiftSheetDialog d = new GiftSheetDialog(this, hostKey,
            anchorName == null ? "主播" : anchorName, "live", roomId,
            (g, qty) -> {
                addChat(App.I.userName(), "送出 " + g.optString("name") + " ×" + qty, true);
                // 单次送礼价格达到 520 触发豪华动效
                int price = g.optInt("price", 0);
                // Same price tiers as gifts received over the websocket: 520, 1500 and 9000 are
                // the thresholds.
                if (price >= 520) {
                    int tier = price >= 9000 ? 3 : (price >= 1500 ? 2 : 1);
                    fx.play(g.optString("icon"), g.optString("name") + " ×" + qty, tier);
                }
            });
        d.show();
    }

    /**
     * Each tap adds a new heart view to the root content layout and removes it when its animation
     * ends, so hearts from rapid taps overlap.
     */
    private void heart() {
        TextView h = new TextView(this);
        h.setText("❤");
        h.setTextSize(22);
        h.setTextColor(0xFFFF4D8D);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
        // The right margin is 20 to 69 dp, so hearts start at varied horizontal spots.
        lp.rightMargin = Ui.dp(this, 20 + random.nextInt(50));
        lp.bottomMargin = Ui.dp(this, 60);
        h.setAlpha(0f);
        ViewGroup root = findViewById(android.R.id.content);
        root.addView(h, lp);
        h.setTranslationX(-Ui.dp(this, random.nextInt(40)));
        h.setTranslationY(-Ui.dp(this, random.nextInt(60)));
        // The heart rises 420 dp while its alpha goes 0 → 1 → 0, both over 1500 ms.
        ObjectAnimator ay = ObjectAnimator.ofFloat(h, "translationY", 0f, -Ui.dp(this, 420));
        ObjectAnimator al = ObjectAnimator.ofFloat(h, "alpha", 0f, 1f, 0f);
        ay.setDuration(1500); al.setDuration(1500);
        ay.start(); al.start();
        // Removal hangs on the alpha animator, which ends together with the rise since both last
        // 1500 ms.
        al.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                ((ViewGroup) h.getParent()).removeView(h);
            }
        });
    }

    /**
     * The colored span covers the name plus the full-width colon. Example: name "Ann" colors
     * indexes 0–3, "Ann：". Gift lines use one color, others another.
     */
    private void addChat(String name, String text, boolean gift) {
        // Websocket messages could arrive before the adapter exists; they are dropped.
        if (chatAdapter == null) return;
        SpannableString s = new SpannableString(name + "：" + text);
        s.setSpan(new ForegroundColorSpan(gift ? 0xFFFFCE6B : 0xFF8FE6FF),
                  0, name.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        chatAdapter.add(s);
        // The list scrolls to the newest line after each add.
        chatList.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    @Override public void onBackPressed() {
        // Back behaves like the close button: anchors must confirm, viewers leave at once.
        if (anchor) confirmEnd(); else finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The listener is removed for the same four types it was added for, so this screen
        // receives no messages after it is destroyed.
        App.I.ws.off("live:viewers", wsListener);
        App.I.ws.off("live:enter", wsListener);
        App.I.ws.off("room:msg", wsListener);
        App.I.ws.off("room:gift", wsListener);
        uiHandler.removeCallbacks(welcomeHide);
        uiHandler.removeCallbacks(comboHide);
        uiHandler.removeCallbacks(networkCheck);
        // Clears every remaining task on the handler, including any pending SDP polls and posted
        // observer callbacks.
        uiHandler.removeCallbacksAndMessages(null);
        // Both releases are safe to run in either role, since each skips null fields.
        releasePublisher();
        releaseViewer();
        // An anchor who leaves without confirming still ends the broadcast, with no callback for
        // the reply.
        if (anchor && !ended) {
            ended = true;
            App.I.api.post("/live/" + roomId + "/end", new JSONObject(), null);
        }
        // Pairs the earlier join with a leave message so the server can update the count.
        if (joined) {
            JSONObject j = new JSONObject();
            try { j.put("type", "live:leave"); j.put("roomId", roomId); } catch (Exception ignored) {}
            App.I.ws.send(j);
        }
        // The HLS player is released last and the field cleared.
        if (player != null) { player.release(); player = null; }
    }

    /** 主播端推流观察者 */
    private static class PubObserver implements PeerConnection.Observer {
        /**
         * All callbacks are empty; the publisher reads ICE gathering state by polling in
         * waitAndPost instead.
         */
        @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
        @Override public void onIceConnectionReceivingChange(boolean b) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
        @Override public void onIceCandidate(IceCandidate c) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
        @Override public void onAddStream(MediaStream s) {}
        @Override public void onRemoveStream(MediaStream s) {}
        @Override public void onDataChannel(DataChannel d) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) {}
    }

    /** 观众端拉流观察者 */
    private class ViewerObserver implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
        /**
         * Runs on a WebRTC thread, so each branch posts to the main thread before touching state
         * or views.
         */
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            if (s == PeerConnection.IceConnectionState.FAILED || s == PeerConnection.IceConnectionState.CLOSED) {
                // FAILED or CLOSED switch to HLS right away; a CLOSED report caused by
                // releaseViewer during fallback finds the player set and does nothing.
                uiHandler.post(() -> fallbackHls(streamKey));
            } else if (s == PeerConnection.IceConnectionState.DISCONNECTED) {
                // 断开后延时 6 秒再检查是否仍未恢复
                uiHandler.postDelayed(networkCheck, 6000);
            } else if (s == PeerConnection.IceConnectionState.CONNECTED || s == PeerConnection.IceConnectionState.COMPLETED) {
                // Recovery cancels the pending network check, so no switch happens.
                uiHandler.removeCallbacks(networkCheck);
            }
        }
        @Override public void onIceConnectionReceivingChange(boolean b) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
        @Override public void onIceCandidate(IceCandidate c) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
        @Override public void onAddStream(MediaStream s) {}
        @Override public void onRemoveStream(MediaStream s) {}
        @Override public void onDataChannel(DataChannel d) {}
        @Override public void onRenegotiationNeeded() {}
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) {
            // A video track is wired to the renderer on the main thread; the cover then fades out
            // over 300 ms.
            if (r != null && r.track() instanceof VideoTrack) {
                remoteVideo = (VideoTrack) r.track();
                uiHandler.post(() -> {
                    try {
                        remoteVideo.setEnabled(true);
                        // 把远端视轨渲染到 SurfaceViewRenderer
                        remoteVideo.addSink(viewerVideo);
                        viewerVideo.setVisibility(View.VISIBLE);
                        cover.animate().alpha(0f).setDuration(300)
                            .withEndAction(() -> cover.setVisibility(View.GONE));
                    } catch (Throwable ignored) {}
                });
            } else if (r != null && r.track() != null) {
                // Non-video tracks, such as the audio track, are enabled and play through WebRTC's
                // own audio output.
                r.track().setEnabled(true);
            }
        }
    }

    /** 简易 SDP 观察者实现 */
    private static class SimpleSdp implements SdpObserver {
        /**
         * Every callback is empty; callers override only onCreateSuccess, so a create or set
         * failure has no effect here.
         */
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }

    /* ---------- 聊天列表 ---------- */
    static class ChatHolder extends RecyclerView.ViewHolder {
        TextView line;
        /**
         * Holds the single text view of a chat row layout.
         */
        ChatHolder(View v) { super(v); line = v.findViewById(R.id.line); }
    }
    private class ChatAdapter extends RecyclerView.Adapter<ChatHolder> {
        /**
         * Chat lines in arrival order, oldest first.
         */
        private final List<SpannableString> items = new ArrayList<>();
        void add(SpannableString s) {
            items.add(s);
            // The list holds 60 lines at most; the 61st add drops the oldest.
            if (items.size() > 60) items.remove(0); // 最多保留 60 条
            // A full refresh is used since dropping the first line shifts every position, and item
            // animations are off.
            notifyDataSetChanged();
        }
        @NonNull @Override public ChatHolder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new ChatHolder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_live_chat, p, false));
        }
        @Override public int getItemCount() { return items.size(); }
        @Override public void onBindViewHolder(@NonNull ChatHolder h, int i) { h.line.setText(items.get(i)); }
    }
}
