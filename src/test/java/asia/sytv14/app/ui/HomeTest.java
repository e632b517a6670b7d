/*
 * Checks Main's home tab for a fresh session. Setup waits until the header view exists. One test
 * walks the greeting, hero carousel, live row, search, notices bell, host grid paging and
 * pull-to-refresh. The other empties rooms and notices and checks the placeholder texts.
 * Navigation is checked through the intents Main starts, taken one at a time in the order they
 * were started.
 */
package asia.sytv14.app.ui;

import static asia.sytv14.app.Support.await;
import static asia.sytv14.app.Support.dialogText;
import static asia.sytv14.app.Support.text;
import static asia.sytv14.app.Support.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Support;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home tab's greeting, hero carousel, live row, notices and host grid. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
  private MainActivity main;
  private RecyclerView list;

  @Before public void open() throws Exception {
    Support.backend();
    Support.session();
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    list = main.findViewById(R.id.list);
    // The hello view may not exist right after setup, so setup waits until it can be found.
    await("the header", () -> main.findViewById(R.id.hello) != null);
  }

  /**
   * Each call removes the intent it returns, so successive clicks are checked in order.
   */
  private Intent started() { return shadowOf(main).getNextStartedActivity(); }

  @Test public void homeShowsRoomsNoticesAndHosts() throws Exception {
    assertEquals(App.I.userName() + "，晚上好", text(main, R.id.hello));
    JSONArray rooms = App.I.liveRooms;
    assertEquals(rooms.getJSONObject(0).getString("title"), text(main, R.id.hero_title));
    assertEquals(rooms.length(), ((LinearLayout) main.findViewById(R.id.hero_dots)).getChildCount());
    // 4.5 s of clock moves the carousel from room 0 to room 1, and the hero button then opens the
    // room now shown.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
    assertEquals(rooms.getJSONObject(1).getString("title"), text(main, R.id.hero_title));
    main.findViewById(R.id.hero_btn).performClick();
    assertEquals(rooms.getJSONObject(1).getInt("id"), started().getIntExtra("roomId", -1));

    LinearLayout row = main.findViewById(R.id.live_row);
    assertEquals(rooms.length(), row.getChildCount());
    row.getChildAt(2).performClick();
    // peek reads without removing, so started() below returns this same intent.
    assertEquals(LiveActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
    assertEquals(rooms.getJSONObject(2).getInt("id"), started().getIntExtra("roomId", -1));
    main.findViewById(R.id.live_more).performClick();
    // The more button opens room 0, not the carousel's current room.
    assertEquals(rooms.getJSONObject(0).getInt("id"), started().getIntExtra("roomId", -1));

    main.findViewById(R.id.search).performClick();
    assertEquals("搜索功能即将上线", toast());
    main.findViewById(R.id.bell).performClick();
    assertTrue(dialogText().contains(App.I.notices.getJSONObject(0).getString("text")));

    // The grid starts with 21 items and loads the rest on a long scroll, reaching 1 + anchors;
    // position 5 therefore holds anchor 4.
    assertEquals(21, list.getAdapter().getItemCount());
    list.scrollBy(0, 20000);
    assertEquals(1 + App.I.anchors.length(), list.getAdapter().getItemCount());
    Support.item(list, 5).performClick();
    Intent host = started();
    assertEquals(HostActivity.class.getName(), host.getComponent().getClassName());
    assertEquals(App.I.anchors.getJSONObject(4).getString("hostKey"), host.getStringExtra("hostKey"));

    JSONObject before = App.I.bootstrap;
    SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
    Support.pull(refresh);
    // The reload replaces App.I.bootstrap with a new object, so a change of identity shows that it
    // ran.
    await("the reload", () -> App.I.bootstrap != before && !refresh.isRefreshing());
    assertNotSame(before, App.I.bootstrap);
  }

  @Test public void emptyListsShowTheirTexts() {
    App.I.liveRooms = new JSONArray();
    App.I.notices = new JSONArray();
    // refresh redraws from the emptied App.I fields, and the idle below runs what it posts.
    HomeFragment home = (HomeFragment) MainScreenTest.shown(main);
    home.refresh();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("暂时没有直播，去和主播 1V1 聊聊吧", ((TextView) ((LinearLayout) main.findViewById(R.id.live_row)).getChildAt(0)).getText().toString());
    // With no rooms, the hero falls back to a fixed title.
    assertEquals("今晚，和 TA 聊到深夜", text(main, R.id.hero_title));
    main.findViewById(R.id.live_more).performClick();
    assertEquals("暂时没有正在直播的主播", toast());
    main.findViewById(R.id.bell).performClick();
    assertEquals("暂无新通知", toast());
  }
}
