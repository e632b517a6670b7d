/*
 * Drives LoginActivity against the backend that Support sets up: requesting a code and logging in
 * by phone, guest login, and the client-side checks that refuse bad input before any request. A
 * successful login must start MainActivity and leave App.I logged in, with bootstrap data, a user
 * name and an open socket.
 */
package asia.sytv14.app.ui;

import static asia.sytv14.app.Support.await;
import static asia.sytv14.app.Support.next;
import static asia.sytv14.app.Support.text;
import static asia.sytv14.app.Support.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Support;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Login with phone and code, or as a guest, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  private Activity login;

  @Before public void open() {
    Support.backend();
    login = Robolectric.buildActivity(LoginActivity.class).setup().get();
  }

  private void type(int id, String s) { ((EditText) login.findViewById(id)).setText(s); }

  @Test public void phoneCodeLoginOpensMain() {
    String phone = Support.newPhone();
    type(R.id.phone, phone);
    login.findViewById(R.id.send_code).performClick();
    // The code field fills once the server's code arrives, and the toast repeats that code, so the
    // two must match.
    await("the code", () -> text(login, R.id.code).length() == 4);
    assertEquals("验证码已发送：" + text(login, R.id.code), toast());
    ((CheckBox) login.findViewById(R.id.agree)).setChecked(true);
    login.findViewById(R.id.login_btn).performClick();
    Activity main = next(login);
    assertEquals(MainActivity.class, main.getClass());
    assertTrue(App.I.loggedIn());
    assertNotNull(App.I.bootstrap);
    // The default name is the prefix plus the phone from index 7, the last four digits of an
    // 11-digit number.
    assertEquals("闪猫用户" + phone.substring(7), App.I.userName());
    await("the socket", () -> App.I.ws.isOpen());
  }

  @Test public void guestLoginOpensMain() {
    login.findViewById(R.id.guest_btn).performClick();
    assertEquals(MainActivity.class, next(login).getClass());
    assertTrue(App.I.userName().startsWith("游客"));
  }

  @Test public void badInputIsRefusedAndWrongCodeRestoresTheButton() {
    // A 10-digit number starting with 2 fails the phone check, and the code button keeps its
    // label, showing no countdown began.
    type(R.id.phone, "2351234567");
    login.findViewById(R.id.send_code).performClick();
    assertEquals("请输入正确的手机号", toast());
    assertEquals("获取验证码", text(login, R.id.send_code));

    type(R.id.phone, "13512345679");
    // Checks run in this order: missing code, then agreement not accepted; each stops the login
    // and leaves the button label unchanged.
    login.findViewById(R.id.login_btn).performClick();
    assertEquals("请输入验证码", toast());
    type(R.id.code, "0000");
    login.findViewById(R.id.login_btn).performClick();
    assertEquals("请先同意用户协议", toast());
    assertEquals("登 录", text(login, R.id.login_btn));

    ((CheckBox) login.findViewById(R.id.agree)).setChecked(true);
    // With every check passed, the button shows its in-progress label until the server refuses
    // code 0000; it is then restored and enabled, and no login state is kept.
    login.findViewById(R.id.login_btn).performClick();
    assertEquals("登录中…", text(login, R.id.login_btn));
    await("the server's refusal", () -> "验证码错误".equals(toast()));
    assertEquals("登 录", text(login, R.id.login_btn));
    assertTrue(login.findViewById(R.id.login_btn).isEnabled());
    assertTrue(!App.I.loggedIn());
  }
}
