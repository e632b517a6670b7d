/*
 * Exercises the call screen in four cases against the backend replacement. First, an incoming call
 * is declined and then answered from Main's dialog. Second, a simulated call counts time and
 * charges. Third, a signalled video call has a Peer play the host through accept, offer, ICE,
 * answer and hangup. Fourth, the host declines. open keeps the ActivityController so a test can
 * destroy the screen later. callFromHostPage starts calls through HostActivity's buttons, and
 * hangUpAndClose waits for the end summary, checks it and presses its positive button. Frames wait
 * for the clock during each test and run freely again after it.
 */
package asia.sytv14.app.ui;

import static asia.sytv14.app.Support.await;
import static asia.sytv14.app.Support.call;
import static asia.sytv14.app.Support.dialog;
import static asia.sytv14.app.Support.dialogText;
import static asia.sytv14.app.Support.text;
import static asia.sytv14.app.Support.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Support;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.AudioTrack;
import org.webrtc.SurfaceViewRenderer;

/** The incoming call, the call controls and end, and the signalled call. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

  /**
   * The avatar pulses for as long as the call screen is open, so frames wait for the clock, else
   * the host would run that endless pulse whenever its looper idles.
   */
  @Before public void backend() {
    Support.backend();
    Support.waitFramesForClock(true);
  }

  @After public void framesBack() { Support.waitFramesForClock(false); }

  /**
   * Static so a test can reach the controller of the last screen opened, e.g. to destroy it; each
   * open replaces it.
   */
  private static ActivityController<CallActivity> screen;

  static CallActivity open(Intent intent) {
    screen = Robolectric.buildActivity(CallActivity.class, intent).setup();
    return screen.get();
  }

  /** Starts a call from the host page, as the user does, and opens the call screen it starts. */
  private static CallActivity callFromHostPage(String hostKey, int button) {
    HostActivity page = Robolectric.buildActivity(HostActivity.class, new Intent().putExtra("hostKey", hostKey)).setup().get();
    page.findViewById(button).performClick();
    // The call screen gets the very intent the host page started, so its extras are the ones
    // HostActivity set.
    return open(Support.startedBy(page));
  }

  private static void hangUpAndClose(CallActivity call, String summary) {
    // The summary may follow a server round trip, so this polls until a showing dialog contains
    // the ended-call title.
    await("the summary", () -> dialog() != null && dialog().isShowing() && dialogText().contains("通话已结束"));
    assertTrue(dialogText(), dialogText().contains(summary));
    ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // One idle lets the button's handler run before the screen is checked as finishing.
    Support.idle();
    assertTrue(call.isFinishing());
  }

  @Test public void incomingCallIsAnsweredOrDeclined() throws Exception {
    Support.session("13900000015");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Incoming calls reach the app over its socket, so the caller starts only once that socket is
    // open.
    await("the socket", () -> App.I.ws.isOpen());
    String caller = Support.login(Support.newPhone());
    Support.Peer callerSocket = new Support.Peer(caller);

    // The caller starts the call over REST as a second client; the app should then show its invite
    // dialog.
    call("POST", "/calls/start", caller, new JSONObject().put("hostKey", "h15").put("mode", "video"));
    await("the incoming dialog", () -> dialog() != null && dialog().isShowing());
    assertTrue(dialogText().contains("邀请你视频通话"));
    ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Support.idle();
    callerSocket.expect("call:declined");

    // The second call is voice, and its callId is kept to match against the intent that answering
    // starts.
    int callId = call("POST", "/calls/start", caller, new JSONObject().put("hostKey", "h15").put("mode", "voice")).getInt("callId");
    await("the second dialog", () -> dialog().isShowing() && dialogText().contains("邀请你语音通话"));
    ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Support.idle();
    Intent answered = shadowOf(main).getNextStartedActivity();
    assertEquals(CallActivity.class.getName(), answered.getComponent().getClassName());
    assertTrue(answered.getBooleanExtra("callee", false));
    assertEquals(callId, answered.getIntExtra("callId", 0));
    // The caller sends a gift during the call, yet this user's summary still expects 0 spent; the
    // balance is read from App.I.user after hangup is pressed.
    call("POST", "/gifts/send", caller, new JSONObject().put("hostKey", "h15").put("giftId", "g1").put("qty", 1).put("scene", "call"));
    CallActivity call = open(answered);
    call.findViewById(R.id.hangup).performClick();
    hangUpAndClose(call, "本次消耗 0 钻石\n账户余额 " + App.I.user.getInt("diamonds") + " 钻石");
    callerSocket.close();
  }

  @Test public void simulatedCallCountsAndCharges() throws Exception {
    Support.session();
    int price = App.I.findAnchor("h16").getInt("price");
    CallActivity call = callFromHostPage("h16", R.id.call_video);
    assertEquals("正在为你接通…", text(call, R.id.status));
    // After 1.4 s the simulated host has answered and the status shows the in-call text.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
    assertEquals("通话中 · 模拟主播", text(call, R.id.status));
    // In steps, as a frame that the pulse waits for holds back a longer jump.
    for (int i = 0; i < 130; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    // With the earlier 1.4 s, 130 × 500 ms brings about 66 s, so the timer reads 01:0x.
    String counted = text(call, R.id.timer);
    assertTrue(counted, counted.startsWith("01:0"));

    ArrayList<View> word = new ArrayList<>();
    call.findViewById(R.id.mute).findViewsWithText(word, "静音", View.FIND_VIEWS_WITH_TEXT);
    assertEquals(1, word.size());
    call.findViewById(R.id.mute).performClick();
    assertEquals("已静音", toast());
    // getCreatedFromResId gives the drawable resource the icon was loaded from, so the toggle is
    // checked by resource.
    assertEquals(R.drawable.ic_mic_off, shadowOf(((ImageView) call.findViewById(R.id.mute_icon)).getDrawable()).getCreatedFromResId());
    call.findViewById(R.id.mute).performClick();
    assertEquals(R.drawable.ic_mic, shadowOf(((ImageView) call.findViewById(R.id.mute_icon)).getDrawable()).getCreatedFromResId());
    AudioManager audio = (AudioManager) call.getSystemService(AudioManager.class);
    // The speaker is on once the screen opens; one press switches to the earpiece.
    assertTrue(audio.isSpeakerphoneOn());
    call.findViewById(R.id.speaker).performClick();
    assertEquals("已切换听筒", toast());
    assertFalse(audio.isSpeakerphoneOn());
    call.findViewById(R.id.gift).performClick();
    Support.idle();
    assertTrue(dialogText().contains("送礼物给 " + App.I.findAnchor("h16").getString("name")));
    dialog().dismiss();

    call.findViewById(R.id.hangup).performClick();
    // A timer in the second minute is expected to cost 2 × price from the starting 1888, e.g. a
    // price of 60 gives 120 spent and 1768 left.
    hangUpAndClose(call, "通话时长 " + counted + "\n本次消耗 " + 2 * price + " 钻石\n账户余额 " + (1888 - 2 * price) + " 钻石");
  }

  @Test public void signalledVideoCallConnectsAndThePeerHangsUp() throws Exception {
    Support.Peer host = new Support.Peer(Support.login("13900000017"));
    // sessionWithSocket waits for the app's own socket, which carries the host's signalling back.
    Support.sessionWithSocket(Support.newPhone());
    CallActivity call = callFromHostPage("h17", R.id.call_video);
    assertEquals("正在呼叫主播…", text(call, R.id.status));
    int callId = host.expect("call:incoming").getInt("callId");

    // The host accepts while the app still asks for the camera and mic; the offer follows the grant.
    host.send(new JSONObject().put("type", "call:accept").put("callId", callId));
    await("the accept", () -> text(call, R.id.status).equals("对方已接听，正在连接…"));
    // The permissions asked for are granted, and the result callback is invoked directly with both
    // results 0, i.e. PERMISSION_GRANTED.
    String[] asked = shadowOf(call).getLastRequestedPermission().requestedPermissions;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
    call.onRequestPermissionsResult(shadowOf(call).getLastRequestedPermission().requestCode, asked, new int[]{0, 0});
    // The local preview shows once permission is granted, and only then is the offer expected.
    assertEquals(View.VISIBLE, call.findViewById(R.id.local).getVisibility());
    JSONObject offer = host.expect("call:offer").getJSONObject("sdp");
    assertEquals("offer", offer.getString("type"));
    // A video offer must carry both an audio and a video media section.
    assertTrue(offer.getString("sdp").contains("m=audio") && offer.getString("sdp").contains("m=video"));
    host.expect("call:ice");
    // A minimal answer with one audio section and one video section, mids 0 and 1.
    String answer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\n";
    // This candidate is sent before the answer, so an ICE candidate that arrives early has to be
    // handled.
    host.send(new JSONObject().put("type", "call:ice").put("callId", callId)
        .put("candidate", new JSONObject().put("candidate", "candidate:2 1 udp 1 127.0.0.1 9 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)));
    host.send(new JSONObject().put("type", "call:answer").put("callId", callId).put("sdp", new JSONObject().put("type", "answer").put("sdp", answer)));
    await("connected", () -> text(call, R.id.status).equals("通话中"));
    // Once connected, the avatar card is hidden.
    assertEquals(View.GONE, call.findViewById(R.id.avatar_card).getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    String counted = text(call, R.id.timer);
    // After 3 s the timer has moved off 00:00 but is still under ten seconds.
    assertTrue(counted, counted.startsWith("00:0") && !counted.equals("00:00"));

    // audioTrack is private; reflection lets mute be checked on the track itself rather than only
    // in the UI.
    Field track = CallActivity.class.getDeclaredField("audioTrack");
    track.setAccessible(true);
    call.findViewById(R.id.mute).performClick();
    assertFalse(((AudioTrack) track.get(call)).enabled());

    host.send(new JSONObject().put("type", "call:hangup").put("callId", callId));
    await("the hangup", () -> "对方已挂断".equals(toast()));
    hangUpAndClose(call, "通话时长 " + counted);
    // Destroying through the saved controller must release both renderers, as checked below.
    screen.destroy();
    assertFalse(((SurfaceViewRenderer) call.findViewById(R.id.remote)).isInitialized());
    assertFalse(((SurfaceViewRenderer) call.findViewById(R.id.local)).isInitialized());
    // The pulse has stopped too: no frame writes over a scale that is set now.
    View card = call.findViewById(R.id.avatar_card);
    card.setScaleX(0.5f);
    // Twenty 100 ms steps would give a running pulse two seconds of frames in which to overwrite
    // the 0.5 scale.
    for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(0.5f, card.getScaleX(), 0);
    host.close();
  }

  @Test public void declinedCallEnds() throws Exception {
    Support.Peer host = new Support.Peer(Support.login("13900000018"));
    Support.sessionWithSocket(Support.newPhone());
    // Granting before the call means the test never has to answer a permission request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    CallActivity call = callFromHostPage("h18", R.id.call_voice);
    int callId = host.expect("call:incoming").getInt("callId");
    host.send(new JSONObject().put("type", "call:decline").put("callId", callId));
    await("the decline", () -> "对方暂时无法接听".equals(toast()));
    // A declined call never connected, so the summary shows 0 spent.
    hangUpAndClose(call, "本次消耗 0 钻石");
    host.close();
  }
}
