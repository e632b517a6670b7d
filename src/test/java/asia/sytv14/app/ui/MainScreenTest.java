/*
 * Checks MainActivity's four tabs and its start-up paths: a stored valid token loads bootstrap
 * data and greets the user, while a refused token is cleared and the user is sent back to
 * LoginActivity. shown is shared with other tests to find the fragment the current tab displays.
 */
package asia.sytv14.app.ui;

import static asia.sytv14.app.Support.await;
import static asia.sytv14.app.Support.next;
import static asia.sytv14.app.Support.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Support;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The main screen's tabs, its bootstrap on a fresh start, and logging out a refused token. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  @Before public void backend() { Support.backend(); }

  /**
   * Returns the first fragment that is not hidden, or null if all are; the tabs are kept as hidden
   * fragments, so this yields the current tab.
   */
  static Fragment shown(FragmentActivity a) {
    for (Fragment f : a.getSupportFragmentManager().getFragments()) if (!f.isHidden()) return f;
    return null;
  }

  @Test public void storedTokenLoadsBootstrapAndTabsSwitch() throws Exception {
    String phone = Support.newPhone();
    App.I.setToken(Support.login(phone));
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = screen.get();
    await("bootstrap", () -> App.I.bootstrap != null);
    await("the greeting", () -> text(main, R.id.hello).startsWith("闪猫用户" + phone.substring(7)));
    assertTrue(shown(main) instanceof HomeFragment);
    int[] nav = {R.id.nav_discover, R.id.nav_message, R.id.nav_me, R.id.nav_home};
    int[] labels = {R.id.nav_discover_text, R.id.nav_message_text, R.id.nav_me_text, R.id.nav_home_text};
    Class<?>[] tabs = {MomentsFragment.class, MessagesFragment.class, ProfileFragment.class, HomeFragment.class};
    // Each click must show that tab's fragment and colour its label 0xFFFF4D8D, while the label at
    // (i + 1) % 4 stays 0xFF6F6A7D; for i = 3 that wraps to the discover label.
    for (int i = 0; i < nav.length; i++) {
      main.findViewById(nav[i]).performClick();
      await("tab " + i, () -> true);
      assertEquals(tabs[i], shown(main).getClass());
      assertEquals(0xFFFF4D8D, ((TextView) main.findViewById(labels[i])).getCurrentTextColor());
      assertEquals(0xFF6F6A7D, ((TextView) main.findViewById(labels[(i + 1) % 4])).getCurrentTextColor());
    }

    // Recreated, as on a rotation: the restored tabs are reused, not stacked under new ones.
    MainActivity again = screen.recreate().get();
    // Four fragments, one per tab, show the restored ones were reused; stacking a new set would
    // double the count.
    assertEquals(4, again.getSupportFragmentManager().getFragments().size());
    assertTrue(shown(again) instanceof HomeFragment);
  }

  @Test public void refusedTokenLogsOut() {
    // The server refuses this token at start-up, so the screen clears it to an empty string,
    // starts LoginActivity and finishes.
    App.I.setToken("t-not-a-real-token");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(LoginActivity.class, next(main).getClass());
    assertEquals("", App.I.token());
    assertTrue(main.isFinishing());
  }
}
