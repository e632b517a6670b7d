/*
 * Robolectric tests that open PartyActivity against the in-memory backend and act as the room's
 * other members through Support.Peer sockets. open() signs in with a socket, builds the screen for
 * a room and waits for its seat rows. memberWithMe() returns a peer only after the backend has
 * shown it the app's join, so the peer's later events reach a room that both share. Checks read
 * seat labels through seat(), along with toasts, dialogs and private PartyActivity fields read by
 * reflection.
 */
package asia.sytv14.app.ui;

import static asia.sytv14.app.Support.await;
import static asia.sytv14.app.Support.dialog;
import static asia.sytv14.app.Support.text;
import static asia.sytv14.app.Support.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Support;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.webrtc.AudioTrack;

/** The party room, its owner tools and its voice mesh. */
@RunWith(RobolectricTestRunner.class)
public class PartyTest {

  /**
   * Occupied seats glow for as long as they are shown, and the host would run those endless
   * frames whenever its looper idles; with a frame delay, frames wait for the clock instead.
   */
  @Before public void backend() {
    Support.backend();
    Support.waitFramesForClock(true);
  }

  @After public void framesBack() { Support.waitFramesForClock(false); }

  private ActivityController<PartyActivity> screen;

  /**
   * Grants RECORD_AUDIO first, so a mic tap seats the user at once instead of asking for the
   * permission.
   */
  private PartyActivity open(String phone, int roomId) throws Exception {
    Support.sessionWithSocket(phone);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    screen = Robolectric.buildActivity(PartyActivity.class, new Intent().putExtra("roomId", roomId).putExtra("name", "派对"));
    PartyActivity party = screen.setup().get();
    // Seats come as two rows of four, so two children mean all eight are drawn; the 400 ms idle
    // then runs work the screen delayed during setup.
    await("the seats", () -> ((LinearLayout) party.findViewById(R.id.seats)).getChildCount() == 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    return party;
  }

  /** A second member, once the room's state it is sent holds the app's user too. */
  private static Support.Peer memberWithMe(int roomId) throws Exception {
    Support.Peer peer = new Support.Peer(Support.login(Support.newPhone()));
    peer.send(new JSONObject().put("type", "room:join").put("roomId", roomId));
    // The trailing comma keeps the match exact: "uid":1000, does not occur inside "uid":10001, of
    // another user.
    String me = "\"uid\":" + App.I.user.optInt("uid") + ",";
    await("the app's join", () -> peer.expect("room:state").toString().contains(me));
    return peer;
  }

  private static View seat(PartyActivity party, int index) {
    return ((ViewGroup) ((LinearLayout) party.findViewById(R.id.seats)).getChildAt(index / 4)).getChildAt(index % 4);
  }

  private static String seatName(PartyActivity party, int index) {
    return ((TextView) seat(party, index).findViewById(R.id.name)).getText().toString();
  }

  /**
   * getDeclaredField finds only fields declared in PartyActivity itself; the field's object is
   * returned, not a copy, so a map read once keeps showing the activity's later changes.
   */
  private static Object field(Object o, String name) throws Exception {
    Field f = PartyActivity.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /**
   * The input dialog's custom view holds the EditText as its first child, and its positive button
   * sends the text.
   */
  private static void send(PartyActivity party, String text) {
    party.findViewById(R.id.input).performClick();
    ((EditText) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(text);
    ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Support.idle();
  }

  /**
   * Native graphics gives text real measured layouts, which the check below that a name fits its
   * seat needs.
   */
  @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) public void seatsChatAndGifts() throws Exception {
    PartyActivity party = open(Support.newPhone(), 2);
    assertTrue(text(party, R.id.online).endsWith(" 人在线 · 深夜树洞"));
    assertEquals("空麦位", seatName(party, 0));
    // Joining after the screen makes the fan a member before the app sits, so it gets each later
    // room:state.
    Support.Peer fan = memberWithMe(2);

    party.findViewById(R.id.mic).performClick();
    assertEquals("上麦成功，开始聊天吧", toast());
    await("my seat", () -> seatName(party, 0).equals("我"));
    assertEquals("下麦", text(party, R.id.mic));
    assertEquals(View.VISIBLE, party.findViewById(R.id.party_mute).getVisibility());
    party.findViewById(R.id.party_mute).performClick();
    await("muted", () -> seatName(party, 0).equals("我 · 静音"));
    assertEquals("开麦", text(party, R.id.party_mute));
    seat(party, 0).performClick();
    assertEquals("已下麦", toast());
    await("the seat freed", () -> seatName(party, 0).equals("空麦位"));
    assertEquals("上麦", text(party, R.id.mic));

    // The backend names a phone user 闪猫用户 plus the last four digits of its phone, and seats the
    // fan at index 3 unmuted.
    fan.send(new JSONObject().put("type", "room:seat").put("roomId", 2).put("seatIndex", 3));
    await("the fan's seat", () -> seatName(party, 3).startsWith("闪猫用户"));
    fan.send(new JSONObject().put("type", "room:mic").put("roomId", 2).put("muted", true));
    await("the fan muted", () -> seatName(party, 3).endsWith(" · 静音"));
    TextView fanName = seat(party, 3).findViewById(R.id.name);
    await("the seats laid out", () -> fanName.getLayout() != null && !fanName.isLayoutRequested());
    // A layout taller than its view would mean the name with its mute suffix is cut off.
    assertTrue(fanName.getText() + " shows whole", fanName.getLayout().getHeight() <= fanName.getHeight());
    seat(party, 3).performClick();
    assertEquals("这个麦位已经有人啦", toast());
    seat(party, 5).performClick();
    await("the tapped seat", () -> seatName(party, 5).equals("我"));

    fan.send(new JSONObject().put("type", "room:msg").put("roomId", 2).put("text", "欢迎欢迎"));
    await("the fan's line", () -> LiveTest.chat(party).contains("：欢迎欢迎"));
    send(party, "大家晚上好");
    assertEquals("大家晚上好", fan.expect("room:msg").getJSONObject("message").getString("text"));
    // The backend leaves the sender out of a room broadcast, so this line is the screen's own copy
    // of what it sent.
    assertTrue(LiveTest.chat(party).contains(App.I.userName() + "：大家晚上好"));
    party.findViewById(R.id.gift).performClick();
    Support.idle();
    dialog().findViewById(R.id.send).performClick();
    // The gift goes over HTTP with room 2; since the app is in no live room, the backend logs it
    // in the party history and sends room:gift to the other members only.
    await("my gift line", () -> LiveTest.chat(party).contains(App.I.userName() + "：送出 小心心 ×1"));
    assertEquals(2, fan.expect("room:gift").getInt("roomId"));

    party.findViewById(R.id.leave).performClick();
    assertTrue(party.isFinishing());
    screen.pause().stop().destroy();
    // Destroying the screen makes the backend drop the app's user and send the fan a room:state
    // without its uid.
    await("my leave", () -> !fan.expect("room:state").toString().contains("\"uid\":" + App.I.user.optInt("uid") + ","));
    fan.close();
  }

  @Test public void ownerPlaysMusicAndKicks() throws Exception {
    String track = "https://party.example/assets/bgm-night.mp3";
    // Lets ShadowMediaPlayer take this URL as a 60000 ms track that prepares with no delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
    // This fixed phone logs in as an existing seeded user, the owner of room 1; the backend
    // honours room:bgm and room:kick only from p.owner.
    PartyActivity party = open("13900000002", 1);
    assertEquals(View.VISIBLE, party.findViewById(R.id.party_bgm).getVisibility());
    Support.Peer fan = memberWithMe(1);
    party.findViewById(R.id.party_bgm).performClick();
    JSONObject bgm = fan.expect("room:bgm");
    assertTrue(bgm.getBoolean("playing"));
    // The player is set some time after the click, so the field is polled, and a reflection error
    // counts as not yet.
    await("my player", () -> { try { return field(party, "bgmPlayer") != null; } catch (Exception e) { return false; } });
    assertEquals(DataSource.toDataSource(track), shadowOf((MediaPlayer) field(party, "bgmPlayer")).getDataSource());
    party.findViewById(R.id.party_bgm).performClick();
    assertFalse(fan.expect("room:bgm").getBoolean("playing"));
    await("the music stopped", () -> { try { return field(party, "bgmPlayer") == null; } catch (Exception e) { return false; } });

    fan.send(new JSONObject().put("type", "room:seat").put("roomId", 1).put("seatIndex", 2));
    await("the fan's seat", () -> seatName(party, 2).startsWith("闪猫用户"));
    // A long press on a taken seat opens the owner's list, whose item 0 kicks.
    seat(party, 2).performLongClick();
    AlertDialog admin = (AlertDialog) dialog();
    admin.getListView().performItemClick(admin.getListView().getChildAt(0), 0, 0);
    Support.idle();
    // The backend sends room:kick to the kicked member alone, then a room:state with seat 2 empty.
    assertEquals(1, fan.expect("room:kick").getInt("roomId"));
    await("the seat freed", () -> seatName(party, 2).equals("空麦位"));
    fan.close();
  }

  @Test @SuppressWarnings("unchecked")
  public void sittingOffersToMembersAndLeavingCloses() throws Exception {
    PartyActivity party = open(Support.newPhone(), 2);
    Support.Peer listener = memberWithMe(2);
    // The backend stamps this uid as "from" on each rtc message it relays from the app.
    int me = App.I.user.getInt("uid");
    party.findViewById(R.id.mic).performClick();
    await("my offer and its candidate", () -> listener.types().containsAll(List.of("rtc:offer", "rtc:ice")));
    // types() keeps arrival order, so the offer must precede any candidate.
    assertTrue(listener.types().indexOf("rtc:offer") < listener.types().indexOf("rtc:ice"));
    JSONObject offer = listener.expect("rtc:offer");
    assertEquals(me, offer.getInt("from"));
    assertTrue(offer.getJSONObject("sdp").getString("sdp").contains("m=audio"));
    assertTrue(offer.getJSONObject("sdp").getString("sdp").contains("a=sendrecv"));
    // A minimal answer with one receive-only audio m-line, whose mid 0 matches the sdpMid of the
    // candidate sent next.
    String answer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=recvonly\r\n";
    listener.send(new JSONObject().put("type", "rtc:answer").put("to", me).put("roomId", 2).put("sdp", new JSONObject().put("type", "answer").put("sdp", answer)));
    listener.send(new JSONObject().put("type", "rtc:ice").put("to", me).put("roomId", 2)
        .put("candidate", new JSONObject().put("candidate", "candidate:3 1 udp 1 127.0.0.1 9 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)));
    listener.expect("rtc:ice");
    Map<Integer, Object> peers = (Map<Integer, Object>) field(party, "peers");
    assertEquals(1, peers.size());
    AudioTrack mic = (AudioTrack) field(party, "micTrack");
    await("seated", () -> seatName(party, 0).equals("我"));
    assertTrue(mic.enabled());
    party.findViewById(R.id.party_mute).performClick();
    assertFalse(mic.enabled());

    // On the backend's room:state without the listener, the screen closes that peer and removes it
    // from peers.
    listener.send(new JSONObject().put("type", "room:leave").put("roomId", 2));
    await("the peer closed", () -> peers.isEmpty());
    party.findViewById(R.id.mic).performClick();
    assertFalse(mic.enabled());
    listener.close();
  }

  @Test public void unknownRoomClosesAndDeniedMicOnlyListens() throws Exception {
    Support.session();
    // Left before the room's reply: that reply finds the screen gone, and neither loads nor joins.
    Robolectric.buildActivity(PartyActivity.class, new Intent().putExtra("roomId", 1)).create().destroy();
    Support.awaitReplies();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    // Room 99 is not seeded, so GET /rooms/99 fails with 房间不存在, which the screen shows before it
    // finishes.
    PartyActivity gone = Robolectric.buildActivity(PartyActivity.class, new Intent().putExtra("roomId", 99)).setup().get();
    await("the refusal", () -> "房间不存在".equals(toast()));
    assertTrue(gone.isFinishing());

    // Built without open(), so RECORD_AUDIO is not granted and the mic tap asks for it.
    PartyActivity party = Robolectric.buildActivity(PartyActivity.class, new Intent().putExtra("roomId", 1)).setup().get();
    await("the seats", () -> ((LinearLayout) party.findViewById(R.id.seats)).getChildCount() == 2);
    party.findViewById(R.id.mic).performClick();
    assertNotNull(shadowOf(party).getLastRequestedPermission());
    // -1 is PackageManager.PERMISSION_DENIED.
    party.onRequestPermissionsResult(shadowOf(party).getLastRequestedPermission().requestCode,
        new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
    assertEquals("麦克风权限未开启，只能收听", toast());
    assertNull(field(party, "micTrack"));

    List<Support.Peer> crowd = new ArrayList<>();
    // Eight peers fill seats 0 to 7, every seat the backend has; each joins first, because the
    // backend ignores seat requests from non-members.
    for (int seat = 0; seat < 8; seat++) {
      Support.Peer p = new Support.Peer(Support.login(Support.newPhone()));
      p.send(new JSONObject().put("type", "room:join").put("roomId", 1));
      p.send(new JSONObject().put("type", "room:seat").put("roomId", 1).put("seatIndex", seat));
      crowd.add(p);
    }
    await("a full room", () -> !seatName(party, 7).equals("空麦位") && !seatName(party, 0).equals("空麦位"));
    party.findViewById(R.id.mic).performClick();
    assertEquals("麦位已满，先听一会儿吧", toast());

    // An offer to the app, which holds no seat and has no mic permission; the screen still answers
    // it.
    String offer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\n";
    crowd.get(0).send(new JSONObject().put("type", "rtc:offer").put("to", App.I.user.getInt("uid")).put("roomId", 1)
        .put("sdp", new JSONObject().put("type", "offer").put("sdp", offer)));
    crowd.get(0).expect("rtc:answer");
    // Answering made a mic track, which stays disabled for this listener.
    assertFalse(((AudioTrack) field(party, "micTrack")).enabled());
    for (Support.Peer p : crowd) p.close();
  }
}
