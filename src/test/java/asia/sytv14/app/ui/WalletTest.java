/*
 * Robolectric tests for the profile tab of MainActivity, its party row, WalletActivity and
 * RechargeActivity, each starting from a fresh backend session made in signIn(). Some tests first
 * change the account through direct API calls with the saved token, then check what the screens
 * show. One test reads the wallet back from the backend afterwards to confirm that an order
 * credited nothing.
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

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Support;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The profile, the way into party rooms, the wallet and recharge, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
  /**
   * Bearer token of the session, for the direct call() requests that set up gifts and orders.
   */
  private String token;

  @Before public void signIn() throws Exception {
    Support.backend();
    token = Support.session();
  }

  /**
   * Searches the view tree depth-first and returns the first visible ImageView, or null if there
   * is none; it finds the QR image inside the order dialog.
   */
  private static ImageView shownImage(View v) {
    if (v instanceof ImageView && v.isShown()) return (ImageView) v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      ImageView found = shownImage(((ViewGroup) v).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Declaring a text method here hides every statically imported Support.text overload in this
   * class, so reading a view of an activity below needs Support.text spelled out.
   */
  private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

  @Test public void profileShowsTheUserAndLogsOut() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.nav_me).performClick();
    // Waits for the socket, so the logout below has an open socket to close.
    await("the socket", () -> App.I.ws.isOpen());
    View me = MainScreenTest.shown(main).getView();
    assertEquals(App.I.userName(), text(me, R.id.name));
    assertEquals("ID " + App.I.user.getInt("uid") + " · 闪猫用户", text(me, R.id.uid));
    assertEquals("Lv.1", text(me, R.id.level));
    // New users start with the seed's newUserDiamonds, which is 1888 here.
    assertEquals("1888", text(me, R.id.diamonds));
    assertEquals("0", text(me, R.id.charm));
    assertEquals("0", text(me, R.id.earnings));
    // The gear and the settings row both open the same about dialog.
    me.findViewById(R.id.settings).performClick();
    assertTrue(dialogText().contains("关于闪猫直播"));
    dialog().dismiss();
    me.findViewById(R.id.row_settings).performClick();
    assertTrue(dialogText().contains("关于闪猫直播"));
    dialog().dismiss();

    me.findViewById(R.id.logout).performClick();
    assertTrue(dialogText().contains("确定要退出当前账号吗？"));
    ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("", App.I.token());
    assertFalse(App.I.ws.isOpen());
    assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    assertTrue(main.isFinishing());
  }

  @Test public void partyRowOpensTheFirstRoom() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.nav_me).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    View me = MainScreenTest.shown(main).getView();
    JSONObject first = App.I.rooms.getJSONObject(0);
    me.findViewById(R.id.row_party).performClick();
    Intent party = shadowOf(main).getNextStartedActivity();
    assertEquals(PartyActivity.class.getName(), party.getComponent().getClassName());
    assertEquals(first.getInt("id"), party.getIntExtra("roomId", 0));

    // With the list emptied, the row still opens the same first room, and App.I.rooms is filled
    // again before the test reads it.
    App.I.rooms = new JSONArray();
    me.findViewById(R.id.row_party).performClick();
    assertEquals(first.getString("name"), Support.startedBy(main).getStringExtra("name"));
    assertEquals(first.getInt("id"), App.I.rooms.getJSONObject(0).getInt("id"));
  }

  @Test public void walletShowsBalanceAndRecords() throws Exception {
    // Gift g2 to host h14 costs 66, as the -66 record below shows. The order for preset 1 adds a
    // +330 record but no diamonds, so the balance is 1888 - 66 = 1822.
    call("POST", "/gifts/send", token, new JSONObject().put("hostKey", "h14").put("giftId", "g2").put("qty", 1));
    call("POST", "/wallet/recharge", token, new JSONObject().put("index", 1));
    ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
    WalletActivity wallet = controller.get();
    RecyclerView list = wallet.findViewById(R.id.list);
    await("the wallet", () -> list.getAdapter().getItemCount() == 2);
    assertEquals("1822", Support.text(wallet, R.id.balance));
    assertEquals("0", Support.text(wallet, R.id.earnings));
    assertEquals("0", Support.text(wallet, R.id.recharge_total));
    // Records are newest first, because the backend inserts each one at index 0: the order (+330)
    // is row 0 and the gift (-66) is row 1.
    TextView income = Support.item(list, 0).findViewById(R.id.amount), spent = Support.item(list, 1).findViewById(R.id.amount);
    assertEquals("+330", income.getText().toString());
    assertEquals(0xFF3EE6A5, income.getCurrentTextColor());
    assertEquals("-66", spent.getText().toString());
    assertEquals(0xFFFF7AB3, spent.getCurrentTextColor());

    wallet.findViewById(R.id.recharge).performClick();
    assertEquals(RechargeActivity.class.getName(), shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    call("POST", "/gifts/send", token, new JSONObject().put("hostKey", "h14").put("giftId", "g1").put("qty", 1));
    // Taking the activity back through restart to resume reloads the wallet; the g1 gift adds a
    // third record, and 1822 - 1812 shows that it cost 10.
    controller.pause().stop().restart().start().resume();
    await("the reload", () -> list.getAdapter().getItemCount() == 3);
    assertEquals("1812", Support.text(wallet, R.id.balance));
  }

  @Test public void rechargeOrdersAPreset() throws Exception {
    RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
    RecyclerView grid = recharge.findViewById(R.id.grid);
    assertEquals("余额 1888 钻", Support.text(recharge, R.id.balance));
    assertEquals(6, grid.getAdapter().getItemCount());
    assertEquals("330 钻石", text(Support.item(grid, 1), R.id.diamonds));
    assertEquals("¥30 · 送30", text(Support.item(grid, 1), R.id.amount));
    assertEquals("¥6", text(Support.item(grid, 0), R.id.amount));
    // The chosen preset is drawn fully opaque and the others are dimmed to 0.82.
    Support.item(grid, 2).performClick();
    assertEquals(1f, Support.item(grid, 2).getAlpha(), 0f);
    assertEquals(0.82f, Support.item(grid, 0).getAlpha(), 0f);

    recharge.findViewById(R.id.pay).performClick();
    // The button shows a busy label while the order request is out, and returns to its normal text
    // once the dialog is up.
    assertEquals("提交中…", Support.text(recharge, R.id.pay));
    await("the order", () -> dialog() != null && dialog().isShowing());
    // Preset 2 is ¥98 for 1100 diamonds, bonus included, since the backend adds the diamonds and
    // the bonus together.
    assertTrue(dialogText().contains("订单金额 ¥98 · 到账 1100 钻石"));
    assertTrue(dialogText().contains("微信支付"));
    ImageView qr = shownImage(dialog().getWindow().getDecorView());
    await("the QR image", () -> qr.getDrawable() != null);
    assertEquals("立即充值", Support.text(recharge, R.id.pay));
    ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("已提交，等待管理员审核到账", toast());
    // The backend keeps orders unpaid, so the account still has the starting 1888.
    assertEquals(1888, call("GET", "/wallet", token, null).getJSONObject("user").getInt("diamonds"));
  }

  @Test public void payWithoutPresetsToasts() {
    // With no cached payment config and a token the backend does not know, /pay/config answers
    // 请先登录 and the presets never load.
    App.I.payment = null;
    App.I.setToken("t-expired-token");
    RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
    await("the refused config", () -> "请先登录".equals(toast()));
    recharge.findViewById(R.id.pay).performClick();
    assertEquals("充值档位加载中，请稍后", toast());
    assertEquals(null, dialog());
  }
}
