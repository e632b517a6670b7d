/*
 * Walks the app from its launcher screen through at most five screens under Robolectric, with the
 * backend replacement started first. For each screen, start runs the main looper for one second.
 * It then has show render the decor view to a PNG under target/screens and print the visible
 * texts. After six more seconds it builds and sets up whatever activity that screen started, and
 * the walk ends as soon as a screen starts none. collect walks the view tree depth first, so texts
 * print in layout order.
 */
package asia.sytv14.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: the host (Robolectric) creates App from the manifest, starts the manifest's
 * launcher activity and runs the main looper, with the backend replacement up; each screen reached is saved as
 * target/screens/N-Name.png and its visible texts are printed. Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

  @Test public void start() throws Exception {
    Support.backend();
    Activity screen = StartTest.launch();
    for (int n = 1; screen != null && n <= 5; n++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      show(n, screen);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
      Intent next = shadowOf(screen).getNextStartedActivity();
      // The next screen is built from the started intent's component class name and gets that same
      // intent; a null intent makes screen null and ends the loop.
      screen = next == null ? null : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }
  }

  private static void show(int n, Activity activity) throws Exception {
    View root = activity.getWindow().getDecorView();
    // A view that has not been laid out reports a 0 by 0 size, and Bitmap.createBitmap rejects
    // zero sizes, so each side is at least 1 pixel.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File out = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
    out.getParentFile().mkdirs();
    try (FileOutputStream f = new FileOutputStream(out)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, f); }
    List<String> texts = new ArrayList<>();
    collect(root, texts);
    System.out.println("[" + activity.getClass().getSimpleName() + "] " + out + "\n  " + String.join(" | ", texts));
  }

  private static void collect(View v, List<String> texts) {
    // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees are
    // skipped.
    if (!v.isShown()) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
  }
}
