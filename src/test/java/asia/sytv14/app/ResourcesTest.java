/*
 * Compares the resource table with the generated R classes of the app and RecyclerView. Each
 * static int field whose name resolves in the app's package must map back through getResourceName
 * to that type and name, and more than 200 must match. A second test inflates each of the 26
 * layouts under the app theme.
 */
package asia.sytv14.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped R classes keep their ids: each resource the app ships sits at its R.java id. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

  @Test public void shippedIdsNameTheirResources() throws Exception {
    Resources res = RuntimeEnvironment.getApplication().getResources();
    int shipped = 0;
    for (Class<?> r : new Class<?>[]{R.class, androidx.recyclerview.R.class}) {
      for (Class<?> type : r.getDeclaredClasses()) {
        // styleable holds attribute indices and arrays, not resource ids, so it is left out.
        if (type.getSimpleName().equals("styleable")) continue;
        for (Field f : type.getDeclaredFields()) {
          if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
          // Style fields use underscores where resource names use dots, e.g. Theme_Sytv is looked
          // up as Theme.Sytv.
          String name = type.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
          // A name with no resource in the app's package gets identifier 0 and is skipped without
          // counting.
          if (res.getIdentifier(name, type.getSimpleName(), "asia.sytv14.app") == 0) continue;
          assertEquals("asia.sytv14.app:" + type.getSimpleName() + "/" + name, res.getResourceName(f.getInt(null)));
          shipped++;
        }
      }
    }
    assertTrue("the app ships its resources: " + shipped, shipped > 200);
  }

  @Test public void everyLayoutInflates() throws Exception {
    // Layouts may use theme attributes, so inflation uses a context that carries the app theme.
    ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Sytv);
    LayoutInflater inflater = LayoutInflater.from(themed);
    FrameLayout parent = new FrameLayout(themed);
    Field[] layouts = R.layout.class.getDeclaredFields();
    // The count pins the number of layouts: adding or removing one fails here until this number
    // changes.
    assertEquals(26, layouts.length);
    for (Field f : layouts) assertNotNull(f.getName(), inflater.inflate(f.getInt(null), parent, false));
  }
}
