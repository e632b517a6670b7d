/*
 * Opens HostActivity for a hostKey under a fresh session and checks its content, follow toggling,
 * share and chat intents, and online state while a Peer for the host is connected. It also covers
 * the gift sheet with its luxury effect and the call intents for simulated and signalled calls.
 * The failure paths are an unknown host, too few diamonds for a gift, and too few for a call. Each
 * test signs in a new user, whose balance the sheet shows as 1888.
 */
package asia.sytv14.app.ui;

import static asia.sytv14.app.Support.await;
import static asia.sytv14.app.Support.awaitStep;
import static asia.sytv14.app.Support.dialog;
import static asia.sytv14.app.Support.text;
import static asia.sytv14.app.Support.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Support;
import asia.sytv14.app.view.LuxuryFxView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host page, the gift sheet and starting a call, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class HostPageTest {
  private String token;

  @Before public void signIn() throws Exception {
    Support.backend();
    // The token is kept for direct REST calls made as this same user.
    token = Support.session();
  }

  private HostActivity open(String hostKey) {
    return Robolectric.buildActivity(HostActivity.class, new Intent().putExtra("hostKey", hostKey)).setup().get();
  }

  @Test public void hostPageShowsTheHostAndFollows() throws Exception {
    HostActivity page = open("h05");
    JSONObject anchor = App.I.findAnchor("h05");
    assertEquals(anchor.getString("name"), text(page, R.id.name));
    assertEquals(anchor.getInt("price") + " 钻石 / 分钟", text(page, R.id.price));
    assertEquals("Lv." + anchor.getInt("level"), text(page, R.id.stat_level));
    // With no Peer connected, h05 shows as away and offers a message rather than a call.
    assertEquals("暂离", text(page, R.id.online_tag));
    assertEquals("留言", text(page, R.id.stat_state));

    page.findViewById(R.id.follow).performClick();
    // Follow goes through the server, so the label is awaited; a second press reverses it.
    await("followed", () -> text(page, R.id.follow).equals("已关注"));
    assertEquals("关注成功", toast());
    page.findViewById(R.id.follow).performClick();
    await("unfollowed", () -> text(page, R.id.follow).equals("+ 关注"));
    assertEquals("已取消关注", toast());

    page.findViewById(R.id.share).performClick();
    Intent chooser = Support.startedBy(page);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // Share wraps a send intent in a chooser, and the inner text names the host.
    assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains(anchor.getString("name")));
    page.findViewById(R.id.chat_btn).performClick();
    assertEquals("h05", Support.startedBy(page).getStringExtra("hostId"));
  }

  @Test public void onlineHostShowsOnline() throws Exception {
    Support.Peer host = new Support.Peer(Support.login("13900000006"));
    // The bootstrap is reloaded after the Peer connects, and the page opened after that shows h06
    // online.
    App.I.applyBootstrap(Support.call("GET", "/bootstrap", token, null));
    HostActivity page = open("h06");
    assertEquals("在线", text(page, R.id.online_tag));
    assertEquals("可通话", text(page, R.id.stat_state));
    host.close();
  }

  @Test public void giftSheetSendsAndPlaysLuxuryEffect() throws Exception {
    HostActivity page = open("h03");
    page.findViewById(R.id.gift_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Dialog sheet = dialog();
    TextView q2 = sheet.findViewById(R.id.q2);
    // The second quantity option reads ×10 on the default tab and ×5 on the luxury tab.
    assertEquals("×10", q2.getText().toString());
    assertEquals("1888", ((TextView) sheet.findViewById(R.id.balance)).getText().toString());
    sheet.findViewById(R.id.tab_lux).performClick();
    assertEquals("×5", q2.getText().toString());
    RecyclerView grid = sheet.findViewById(R.id.grid);
    shadowOf(Looper.getMainLooper()).idle();
    // Support.item binds a fresh view each time, so selection is read from newly bound views:
    // alpha 1 for the chosen gift and 0.72 for the others.
    Support.item(grid, 1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1f, Support.item(grid, 1).getAlpha(), 0f);
    assertEquals(0.72f, Support.item(grid, 0).getAlpha(), 0f);
    sheet.findViewById(R.id.send).performClick();
    // awaitStep runs one task at a time, so the effect is seen while still playing instead of
    // being run to its end by an idle.
    awaitStep("the gift sent", () -> "已送出 皇冠 ×1".equals(toast()));
    assertTrue(((LuxuryFxView) page.findViewById(R.id.fx)).isPlaying());
    // 1888 − 1222 = 666 is what one crown took from the balance.
    assertEquals("1222", App.I.user.getString("diamonds"));
    await("the sheet closed", () -> !sheet.isShowing());
  }

  @Test public void callButtonsStartCalls() throws Exception {
    HostActivity page = open("h08");
    page.findViewById(R.id.call_video).performClick();
    Intent call = Support.startedBy(page);
    assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
    // With no Peer for h08 the call is simulated; with a Peer for h09 connected, the next call is
    // real and rings that socket.
    assertTrue(call.getBooleanExtra("simulated", false));
    assertTrue(call.getIntExtra("callId", 0) > 0);
    assertEquals(App.I.findAnchor("h08").getInt("price"), call.getIntExtra("price", 0));

    Support.Peer host = new Support.Peer(Support.login("13900000009"));
    HostActivity online = open("h09");
    online.findViewById(R.id.call_voice).performClick();
    Intent real = Support.startedBy(online);
    assertFalse(real.getBooleanExtra("simulated", true));
    JSONObject incoming = host.expect("call:incoming");
    // The incoming message carries the intent's callId, the voice mode and the caller's display
    // name.
    assertEquals(real.getIntExtra("callId", 0), incoming.getInt("callId"));
    assertEquals("voice", incoming.getString("mode"));
    assertEquals(App.I.userName(), incoming.getJSONObject("from").getString("name"));
    host.close();
  }

  @Test public void unknownHostAndTooFewDiamonds() throws Exception {
    // An unknown key fails to load, so the page toasts and finishes.
    HostActivity missing = open("nobody");
    assertEquals("主播资料加载失败", toast());
    assertTrue(missing.isFinishing());

    HostActivity page = open("h10");
    page.findViewById(R.id.gift_btn).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Dialog sheet = dialog();
    sheet.findViewById(R.id.tab_lux).performClick();
    RecyclerView grid = sheet.findViewById(R.id.grid);
    shadowOf(Looper.getMainLooper()).idle();
    // The last luxury gift is chosen; when it is refused the sheet stays open.
    Support.item(grid, grid.getAdapter().getItemCount() - 1).performClick();
    sheet.findViewById(R.id.send).performClick();
    await("the refusal", () -> "钻石不足，请先充值".equals(toast()));
    assertTrue(sheet.isShowing());

    // Sending g8 directly as this same user spends diamonds, so the video call below is expected
    // to open Recharge with a diamonds toast.
    Support.call("POST", "/gifts/send", token, new JSONObject().put("hostKey", "h10").put("giftId", "g8").put("qty", 1));
    page.findViewById(R.id.call_video).performClick();
    Intent recharge = Support.startedBy(page);
    assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
    assertTrue(toast().contains("钻石"));
  }
}
