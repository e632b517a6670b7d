/*
 * Checks the launch path. launch resolves the manifest's MAIN/LAUNCHER activity in the app's
 * package, then builds it through create, start and resume; Launch reuses this helper. One test
 * steps the clock a second at a time through the splash countdown and expects Login when no token
 * is stored. The other stores a token, presses skip and expects Main.
 */
package asia.sytv14.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import asia.sytv14.app.ui.LoginActivity;
import asia.sytv14.app.ui.MainActivity;
import asia.sytv14.app.ui.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host creates App from the manifest and starts its launcher activity, the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  static Activity launch() throws Exception {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // resolveActivity gives null when nothing matches, which the assertion below reports.
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
    assertNotNull("the manifest names a launcher activity", info);
    Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    // The activity receives the launcher intent with its component set to the resolved class.
    return Robolectric.buildActivity(cls, main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
  }

  @Test public void splashCountsDownThenOpensLoginWithoutToken() throws Exception {
    // State set on App.I is therefore state on the application the host created.
    assertSame(App.I, RuntimeEnvironment.getApplication());
    Activity splash = launch();
    assertEquals(SplashActivity.class, splash.getClass());
    // Each one-second step shows the next value: after 1 s both labels show 5, and after 5 s they
    // show 1.
    for (int left = 5; left >= 1; left--) {
      shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertEquals(String.valueOf(left), ((TextView) splash.findViewById(R.id.count)).getText().toString());
      assertEquals("跳过 " + left + "s", ((TextView) splash.findViewById(R.id.skip)).getText().toString());
    }
    // The sixth second ends the countdown; with no token the splash starts Login and finishes
    // itself.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(true, splash.isFinishing());
  }

  @Test public void skipOpensMainWithStoredToken() throws Exception {
    // With a token stored before launch, skip is expected to open Main rather than Login.
    App.I.setToken("t-0123456789abcdef");
    Activity splash = launch();
    splash.findViewById(R.id.skip).performClick();
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
  }
}
