/*
 * Drives LiveActivity under Robolectric against the backend that Support sets up, from three
 * sides. The anchor's side goes live through the main screen, uses the camera tools and ends with
 * a summary. The viewer's side plays a published stream over WebRTC and falls back to HLS when
 * nothing is published. The room's side covers chat, gifts, combos, likes and the rank. Each test
 * starts signed in with a socket and with camera and microphone granted, and other clients are
 * played by Support.Peer connections and direct HTTP calls whose effects the UI assertions wait
 * for through await.
 */
package asia.sytv14.app.ui;

import static asia.sytv14.app.Support.await;
import static asia.sytv14.app.Support.awaitStep;
import static asia.sytv14.app.Support.call;
import static asia.sytv14.app.Support.dialog;
import static asia.sytv14.app.Support.dialogText;
import static asia.sytv14.app.Support.text;
import static asia.sytv14.app.Support.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Support;
import asia.sytv14.app.view.LuxuryFxView;

import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.SurfaceViewRenderer;

/** Going live, watching, and the room's chat, gifts and rank. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {

  /**
   * Runs before each test: a fresh backend, a new phone's session with its socket, and both
   * permissions granted so publishing can proceed; endedRoomsAndLeavingTheAnchorScreen revokes the
   * microphone later to make the publish fail.
   */
  @Before public void signIn() throws Exception {
    Support.backend();
    Support.sessionWithSocket(Support.newPhone());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
  }

  /**
   * Presses one of the dialog's buttons, then idles so whatever the click posts has run before the
   * caller asserts; the cast holds only for appcompat AlertDialogs.
   */
  private static void click(Dialog d, int button) {
    ((AlertDialog) d).getButton(button).performClick();
    Support.idle();
  }

  /** Goes live from the 我的 tab as the user does; returns the anchor screen's controller. */
  private static ActivityController<LiveActivity> goLive(int button) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.nav_me).performClick();
    Support.idle();
    // The go-live row belongs to the fragment the tab is showing, so it is found through
    // MainScreenTest.shown rather than on the activity.
    MainScreenTest.shown(main).getView().findViewById(R.id.row_golive).performClick();
    assertTrue(dialogText().contains("今晚，只想和你聊聊天"));
    // The button picks how the room goes live: the tests pass BUTTON_POSITIVE for a room with
    // anchor tools and BUTTON_NEUTRAL for one where they stay hidden.
    click(dialog(), button);
    // Replays the intent MainActivity started into a new LiveActivity; that intent carries the
    // roomId the tests read back later.
    return Robolectric.buildActivity(LiveActivity.class, Support.startedBy(main)).setup();
  }

  /** A second client: logs in, opens its socket and joins the room. */
  private static Support.Peer joined(String phone, int roomId) throws Exception {
    Support.Peer peer = new Support.Peer(Support.login(phone));
    peer.send(new JSONObject().put("type", "live:join").put("roomId", roomId));
    // Waits for the server's viewer count after the join, so by the time the peer is returned it
    // is already counted in the room.
    peer.expect("live:viewers");
    return peer;
  }

  /**
   * Posts a JSON body to the media server's HTTP API at the given path and returns the parsed
   * reply; try-with-resources closes the response even when parsing throws.
   */
  private static JSONObject media(String path, JSONObject body) throws Exception {
    Request request = new Request.Builder().url("https://live.example" + path)
        .post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build();
    try (Response r = Support.HTTP.newCall(request).execute()) { return new JSONObject(r.body().string()); }
  }

  /** The chat lines, each bound as the list binds it. */
  static String chat(android.app.Activity screen) {
    RecyclerView list = screen.findViewById(R.id.chat);
    StringBuilder out = new StringBuilder();
    // Binds every adapter position through Support.item instead of reading attached children, so
    // lines outside the visible area are included; each line is newline-terminated.
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      out.append(((TextView) Support.item(list, i).findViewById(R.id.line)).getText()).append('\n');
    }
    return out.toString();
  }

  @Test public void goingLivePublishesAndEnds() throws Exception {
    LiveActivity live = goLive(DialogInterface.BUTTON_POSITIVE).get();
    assertEquals(App.I.userName(), text(live, R.id.name));
    assertEquals(View.GONE, live.findViewById(R.id.gift).getVisibility());
    assertEquals(View.VISIBLE, live.findViewById(R.id.end_live).getVisibility());
    assertEquals(View.VISIBLE, live.findViewById(R.id.anchor_tools).getVisibility());
    // Advances the main looper by 400 ms so delayed posts on the screen run before the wait for
    // the publish toast.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    await("published", () -> "直播已开始".equals(toast()));
    // The anchor screen's intent holds the new room's id; the default 0 would make the bootstrap
    // check below fail.
    int roomId = live.getIntent().getIntExtra("roomId", 0);
    assertTrue(Support.call("GET", "/bootstrap", App.I.token(), null).getJSONArray("liveRooms").toString().contains("\"id\":" + roomId));
    String phone = Support.newPhone();
    // The fan reads the room's hostKey and sends one g1, which the anchor's chat must show under
    // the fan's default name: the prefix plus the phone from index 7, so 13512345679 gives 5679.
    Support.Peer fan = joined(phone, roomId);
    String hostKey = call("GET", "/live/" + roomId, fan.token, null).getJSONObject("anchor").getString("hostKey");
    call("POST", "/gifts/send", fan.token, new JSONObject().put("hostKey", hostKey).put("giftId", "g1").put("qty", 1).put("scene", "live").put("roomId", roomId));
    await("the fan's gift", () -> chat(live).contains("闪猫用户" + phone.substring(7) + "：送出 小心心 ×1"));

    // The front preview starts mirrored; the toggle must relabel its button and turn mirroring off
    // on the renderer itself.
    SurfaceViewRenderer preview = live.findViewById(R.id.anchor_preview);
    assertTrue(preview.isMirror());
    live.findViewById(R.id.live_mirror).performClick();
    assertEquals("镜像：关", text(live, R.id.live_mirror));
    assertFalse(preview.isMirror());
    // Switching cameras is confirmed only by a toast, read after idling lets it post.
    live.findViewById(R.id.live_switch).performClick();
    Support.idle();
    assertEquals("已切换到后置镜头", toast());

    // Ending passes through a confirmation and then a summary dialog; the activity finishes only
    // after the summary's button.
    live.findViewById(R.id.end_live).performClick();
    assertTrue(dialogText().contains("确定要结束本场直播吗？"));
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    await("the summary", () -> dialogText().contains("直播已结束"));
    // A peak of 2 is the anchor plus the one fan; 10 diamonds is the single g1 gift sent above.
    assertTrue(dialogText(), dialogText().contains("最高在线：2 人") && dialogText().contains("礼物收益：10 钻石"));
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertTrue(live.isFinishing());
    // Once the room has ended, its lookup answers with an error field instead of room data.
    assertEquals("直播已结束", call("GET", "/live/" + roomId, App.I.token(), null).getString("error"));
    fan.close();
  }

  @Test public void watchingPlaysThePublishedStream() throws Exception {
    String hostToken = Support.login("13900000019");
    // The host starts a video room over HTTP alone; with no anchor screen involved, the stream is
    // published by hand below.
    JSONObject room = call("POST", "/live/start", hostToken, new JSONObject().put("title", "一起看星星").put("cover", "assets/live4.jpg").put("mode", "video"));
    int roomId = room.getInt("roomId");
    // A minimal SDP offer with send-only audio and video sections for the media server to register
    // as a publisher; a reply code of 0 counts as accepted.
    String offer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendonly\r\n"
        + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendonly\r\n";
    assertEquals(0, media("/rtc/v1/publish/", new JSONObject().put("streamurl", "webrtc://live.example/live/" + room.getString("streamKey")).put("sdp", offer)).getInt("code"));
    // The host's own socket joins so it can observe live:enter and the viewer counts sent to the
    // room.
    Support.Peer anchor = joined("13900000019", roomId);
    // Left before the room's reply: that reply finds the screen gone, and neither plays nor joins.
    Robolectric.buildActivity(LiveActivity.class, new Intent().putExtra("roomId", roomId)).create().destroy();
    Support.awaitReplies();

    // The second screen stays open: it must load the anchor's name, announce this user to the host
    // and bring the count to 2.
    ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class, new Intent().putExtra("roomId", roomId)).setup();
    LiveActivity live = screen.get();
    await("the room", () -> text(live, R.id.name).equals(App.I.findAnchor("h19").optString("name")));
    assertEquals(App.I.userName(), anchor.expect("live:enter").getString("name"));
    assertEquals(2, anchor.expect("live:viewers").getInt("viewers"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // Playback must switch to the WebRTC video view and then fade out the cover.
    await("the remote video", () -> live.findViewById(R.id.viewer_video).getVisibility() == View.VISIBLE);
    await("the cover faded", () -> live.findViewById(R.id.cover).getVisibility() == View.GONE);

    // Closing only finishes the screen; the count falls back to 1 after the lifecycle has been run
    // down to destroy.
    live.findViewById(R.id.close).performClick();
    assertTrue(live.isFinishing());
    screen.pause().stop().destroy();
    assertEquals(1, anchor.expect("live:viewers").getInt("viewers"));
    anchor.close();
  }

  @Test public void unpublishedRoomFallsBackToHls() throws Exception {
    // Index 1 of the seeded rooms has no publisher, so the screen has to fall back to HLS.
    JSONObject seeded = App.I.liveRooms.getJSONObject(1);
    ActivityController<LiveActivity> screen = Robolectric.buildActivity(LiveActivity.class, new Intent().putExtra("roomId", seeded.getInt("id"))).setup();
    LiveActivity live = screen.get();
    await("the room", () -> text(live, R.id.name).equals(seeded.optString("anchorName")));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    PlayerView player = live.findViewById(R.id.player);
    awaitStep("the HLS player", () -> player.getPlayer() != null);
    ExoPlayer first = (ExoPlayer) player.getPlayer();
    String key = call("GET", "/live/" + seeded.getInt("id"), App.I.token(), null).getJSONObject("room").getString("streamKey");
    assertEquals("https://live.example/liveflv/live/" + key + ".m3u8", first.getCurrentMediaItem().localConfiguration.uri.toString());
    Support.idle();
    // Further idling must keep the same player instance rather than create another.
    assertSame(first, player.getPlayer());
    live.findViewById(R.id.close).performClick();
    screen.pause().stop().destroy();
    // Destroying the screen must release the player it created.
    assertTrue(first.isReleased());
  }

  @Test public void roomChatGiftsAndRank() throws Exception {
    String hostToken = Support.login("13900000020");
    // A voice room started over HTTP by another account; the screen under test joins as its first
    // viewer, hence 1.
    int roomId = call("POST", "/live/start", hostToken, new JSONObject().put("title", "聊天室").put("mode", "voice")).getInt("roomId");
    LiveActivity live = Robolectric.buildActivity(LiveActivity.class, new Intent().putExtra("roomId", roomId)).setup().get();
    await("joined", () -> text(live, R.id.viewers).equals("1 人在看"));
    live.findViewById(R.id.live_rank).performClick();
    // With no gifts yet, the rank dialog shows its empty-state text.
    await("the empty rank", () -> dialog() != null && dialogText().contains("还没有人送礼物"));
    dialog().dismiss();

    String phone = Support.newPhone();
    Support.Peer fan = joined(phone, roomId);
    // The fan's join raises the count and shows a welcome banner naming the fan.
    await("the count", () -> text(live, R.id.viewers).equals("2 人在看"));
    String fanName = "闪猫用户" + phone.substring(7);
    assertEquals(fanName + " 进入了直播间", text(live, R.id.live_welcome));
    assertEquals(View.VISIBLE, live.findViewById(R.id.live_welcome).getVisibility());

    fan.send(new JSONObject().put("type", "room:msg").put("roomId", roomId).put("text", "主播好"));
    await("the fan's line", () -> chat(live).contains(fanName + "：主播好"));
    // Two sends of g1, quantity 1 and then 2: the combo banner sums them to ×3, while the chat
    // shows the latest line as ×2. small.put changes and returns the same object, so the second
    // call reuses it with qty 2.
    JSONObject small = new JSONObject().put("hostKey", "h20").put("giftId", "g1").put("qty", 1).put("scene", "live").put("roomId", roomId);
    call("POST", "/gifts/send", fan.token, small);
    call("POST", "/gifts/send", fan.token, small.put("qty", 2));
    await("the combo", () -> text(live, R.id.live_combo).equals(fanName + " 送出 小心心 ×3"));
    assertTrue(chat(live).contains(fanName + "：送出 小心心 ×2"));
    call("POST", "/gifts/send", fan.token, new JSONObject().put("hostKey", "h20").put("giftId", "g7").put("qty", 1).put("scene", "live").put("roomId", roomId));
    // A g7 gift must start the luxury effect view.
    awaitStep("the luxury effect", () -> ((LuxuryFxView) live.findViewById(R.id.fx)).isPlaying());

    ViewGroup content = live.findViewById(android.R.id.content);
    int before = content.getChildCount();
    // A like appends one floating heart TextView to the content root, after the children already
    // there.
    live.findViewById(R.id.like).performClick();
    assertEquals(before + 1, content.getChildCount());
    assertEquals("❤", ((TextView) content.getChildAt(before)).getText().toString());

    live.findViewById(R.id.input).performClick();
    Dialog input = dialog();
    ((EditText) ((ViewGroup) input.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("  ");
    // Whitespace-only input is dropped without sending, which is why the fan's next room:msg must
    // be 大家好 and not the blank one.
    click(input, DialogInterface.BUTTON_POSITIVE);
    live.findViewById(R.id.input).performClick();
    ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("大家好");
    click(dialog(), DialogInterface.BUTTON_POSITIVE);
    assertEquals("大家好", fan.expect("room:msg").getJSONObject("message").getString("text"));
    assertTrue(chat(live).contains(App.I.userName() + "：大家好"));

    live.findViewById(R.id.gift).performClick();
    Support.idle();
    Dialog sheet = dialog();
    // Sending from the gift sheet's default choice gives one 小心心, echoed in the anchor's own chat
    // and delivered to the fan as room:gift with this room's id.
    sheet.findViewById(R.id.send).performClick();
    await("my gift line", () -> chat(live).contains(App.I.userName() + "：送出 小心心 ×1"));
    JSONObject gift = fan.expect("room:gift");
    assertEquals(App.I.userName(), gift.getString("name"));
    assertEquals(roomId, gift.getInt("roomId"));

    live.findViewById(R.id.live_rank).performClick();
    // Givers are ranked by total: the fan first at 918, then this user at 10; at 10 per g1, the
    // fan's three g1 make up 30 of the 918.
    await("the rank", () -> dialogText().contains("1   " + fanName + "      918 钻"));
    assertTrue(dialogText().contains("2   " + App.I.userName() + "      10 钻"));
    fan.close();
  }

  @Test public void endedRoomsAndLeavingTheAnchorScreen() throws Exception {
    // No room 9999 exists, so the screen toasts that the live has ended and finishes.
    LiveActivity gone = Robolectric.buildActivity(LiveActivity.class, new Intent().putExtra("roomId", 9999)).setup().get();
    await("the ended room", () -> "直播已结束".equals(toast()));
    assertTrue(gone.isFinishing());

    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    // With the microphone denied, going live through the neutral button gives a room without
    // anchor tools, where camera switching reports no support.
    ActivityController<LiveActivity> voice = goLive(DialogInterface.BUTTON_NEUTRAL);
    LiveActivity live = voice.get();
    assertEquals(View.GONE, live.findViewById(R.id.anchor_tools).getVisibility());
    live.findViewById(R.id.live_switch).performClick();
    assertEquals("当前设备不支持切换镜头", toast());
    int roomId = live.getIntent().getIntExtra("roomId", 0);
    // Answers the screen's own permission request, by its request code, with -1
    // (PackageManager.PERMISSION_DENIED), so the publish attempt fails.
    live.onRequestPermissionsResult(shadowOf(live).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    await("the refused publish", () -> toast().startsWith("推流失败："));
    String key = call("GET", "/live/" + roomId, App.I.token(), null).getJSONObject("room").getString("streamKey");
    // Nothing has been published, so the media server's play call is answered with code 4005.
    assertEquals(4005, media("/rtc/v1/play/", new JSONObject().put("streamurl", "webrtc://live.example/live/" + key).put("sdp", "v=0\r\n")).getInt("code"));
    // Tearing down the screen ends the room on the server; the lookup is polled because the end
    // may land after destroy returns.
    voice.pause().stop().destroy();
    await("the room ended", () -> {
      // call throws checked exceptions that the lambda cannot pass on, so any failure counts as
      // not yet ended.
      try { return "直播已结束".equals(call("GET", "/live/" + roomId, App.I.token(), null).optString("error")); } catch (Exception e) { return false; }
    });
  }
}
