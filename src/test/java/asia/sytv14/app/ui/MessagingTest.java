/*
 * Exercises the moments feed, the message thread list and ChatActivity against the backend that
 * Support sets up. Each test starts from a fresh session whose token sends gifts as the current
 * user, while other users act through their own logins and HTTP calls. The UI is expected to
 * follow the socket pushes and reloads those actions cause. Rows are read through Support.item,
 * which binds an adapter position, and like icons are told apart by the drawable resource
 * Robolectric recorded.
 */
package asia.sytv14.app.ui;

import static asia.sytv14.app.Support.await;
import static asia.sytv14.app.Support.call;
import static asia.sytv14.app.Support.text;
import static asia.sytv14.app.Support.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Support;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Moments, messages and chat, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
  private String token;

  @Before public void signIn() throws Exception {
    Support.backend();
    token = Support.session();
  }

  /**
   * Opens MainActivity, switches to the given tab and waits for the socket, since the updates
   * these tests expect arrive over it.
   */
  private MainActivity mainOn(int nav) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(nav).performClick();
    await("the socket", () -> App.I.ws.isOpen());
    return main;
  }

  private static View row(View root, int position) {
    return Support.item(root.findViewById(R.id.list), position);
  }

  /**
   * Returns the drawable resource id the like icon was created from, which tells ic_heart from
   * ic_heart_fill.
   */
  private static int icon(View row) {
    return shadowOf(((ImageView) row.findViewById(R.id.like_icon)).getDrawable()).getCreatedFromResId();
  }

  @Test public void momentsListAndLike() throws Exception {
    MainActivity main = mainOn(R.id.nav_discover);
    View feed = MainScreenTest.shown(main).getView();
    RecyclerView list = feed.findViewById(R.id.list);
    JSONObject first = App.I.moments.getJSONObject(0);
    // The list holds exactly the moments in App.I, and the first row's name, text, comment count
    // and image reflect the first moment.
    assertEquals(App.I.moments.length(), list.getAdapter().getItemCount());
    View row = Support.item(list, 0);
    assertEquals(first.getJSONObject("peer").getString("name"), ((TextView) row.findViewById(R.id.name)).getText().toString());
    assertEquals(first.getString("text"), ((TextView) row.findViewById(R.id.text)).getText().toString());
    assertEquals("评论 " + first.getJSONArray("comments").length(), ((TextView) row.findViewById(R.id.comments)).getText().toString());
    assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
    int likes = first.getInt("likes");
    assertEquals(R.drawable.ic_heart, icon(row));

    // A like raises the count by one and fills the heart; a second tap undoes both. Rows are
    // fetched again after each tap because rebinding can return a different view.
    row.findViewById(R.id.like_icon).performClick();
    await("liked", () -> ((TextView) Support.item(list, 0).findViewById(R.id.likes)).getText().toString().equals(String.valueOf(likes + 1)));
    assertEquals(R.drawable.ic_heart_fill, icon(Support.item(list, 0)));
    Support.item(list, 0).findViewById(R.id.like_icon).performClick();
    await("unliked", () -> ((TextView) Support.item(list, 0).findViewById(R.id.likes)).getText().toString().equals(String.valueOf(likes)));
    assertEquals(R.drawable.ic_heart, icon(Support.item(list, 0)));

    SwipeRefreshLayout refresh = (SwipeRefreshLayout) feed.findViewById(R.id.refresh);
    // Identity rather than contents proves the reload: the refresh must put a new object in
    // App.I.moments and then stop the spinner.
    Object before = App.I.moments;
    Support.pull(refresh);
    await("the reload", () -> App.I.moments != before && !refresh.isRefreshing());
  }

  @Test public void messageListFollowsTheSocket() throws Exception {
    MainActivity main = mainOn(R.id.nav_message);
    View page = MainScreenTest.shown(main).getView();
    // A fresh user has no threads, so the empty view shows.
    assertEquals(View.VISIBLE, page.findViewById(R.id.empty).getVisibility());

    // The user's own gift to h12 creates a thread whose last line is the gift's label and which
    // shows no unread badge.
    call("POST", "/gifts/send", token, new JSONObject().put("hostKey", "h12").put("giftId", "g3").put("qty", 1));
    page.findViewById(R.id.refresh_btn).performClick();
    await("the gift thread", () -> App.I.threads.length() == 1 && page.findViewById(R.id.empty).getVisibility() == View.GONE);
    assertEquals("[礼物] 星河玫瑰", ((TextView) row(page, 0).findViewById(R.id.last)).getText().toString());
    assertEquals(View.GONE, row(page, 0).findViewById(R.id.unread).getVisibility());

    // The host logs in as 13900000011, shown under h11's name, and sends ten messages; the thread
    // they create must come first with unread 10.
    String hostToken = Support.login("13900000011");
    for (int i = 1; i <= 10; i++) call("POST", "/threads/" + App.I.user.getString("uid") + "/messages", hostToken, new JSONObject().put("text", "在吗 " + i));
    await("ten unread", () -> App.I.threads.length() == 2 && App.I.threads.optJSONObject(0).optInt("unread") == 10);
    // Waits past any reload still in flight and checks again, so the row assertions read the
    // settled list.
    Thread.sleep(300);
    await("the last reload", () -> App.I.threads.optJSONObject(0).optInt("unread") == 10);
    View thread = row(page, 0);
    assertEquals(App.I.findAnchor("h11").getString("name"), ((TextView) thread.findViewById(R.id.name)).getText().toString());
    assertEquals("在吗 10", ((TextView) thread.findViewById(R.id.last)).getText().toString());
    // The badge caps ten unread as 9+.
    assertEquals("9+", ((TextView) thread.findViewById(R.id.unread)).getText().toString());
    // Tapping the row starts ChatActivity with hostId h11.
    row(page, 0).performClick();
    Intent chat = shadowOf(main).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("h11", chat.getStringExtra("hostId"));
  }

  private ChatActivity chat(String hostKey) {
    return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("hostId", hostKey).putExtra("name", "主播")).setup().get();
  }

  private static TextView bubble(ChatActivity chat, int position) {
    return (TextView) row(chat.getWindow().getDecorView(), position).findViewById(R.id.bubble);
  }

  /**
   * Only the horizontal part of the row's gravity is compared: RIGHT marks the user's own bubbles,
   * LEFT the peer's.
   */
  private static int side(ChatActivity chat, int position) {
    return ((LinearLayout) row(chat.getWindow().getDecorView(), position).findViewById(R.id.row)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
  }

  @Test public void chatSendsAndReceives() throws Exception {
    // A gift of ten g2 to h13 seeds the thread with one message, which the chat shows as a gift
    // bubble.
    call("POST", "/gifts/send", token, new JSONObject().put("hostKey", "h13").put("giftId", "g2").put("qty", 10));
    // Connects the socket before the chat opens, so the peer's later message can be pushed into
    // it.
    App.I.ws.connect();
    await("the socket", () -> App.I.ws.isOpen());
    ChatActivity chat = chat("h13");
    RecyclerView list = chat.findViewById(R.id.list);
    await("the thread", () -> list.getAdapter().getItemCount() == 1);
    assertEquals("🎁 猫爪印 ×10", bubble(chat, 0).getText().toString());

    EditText input = chat.findViewById(R.id.input);
    // Whitespace-only text is not sent, so the list stays at one item.
    input.setText("   ");
    chat.findViewById(R.id.send).performClick();
    assertEquals(1, list.getAdapter().getItemCount());
    input.setText("你好呀");
    chat.findViewById(R.id.send).performClick();
    await("my message", () -> list.getAdapter().getItemCount() == 2);
    assertEquals("你好呀", bubble(chat, 1).getText().toString());
    assertEquals(Gravity.RIGHT, side(chat, 1));

    String hostToken = Support.login("13900000013");
    // The peer's message, sent over HTTP, must reach the open chat as the third bubble, aligned
    // left.
    call("POST", "/threads/" + App.I.user.getString("uid") + "/messages", hostToken, new JSONObject().put("text", "晚上好"));
    await("the peer's message", () -> list.getAdapter().getItemCount() == 3);
    assertEquals("晚上好", bubble(chat, 2).getText().toString());
    assertEquals(Gravity.LEFT, side(chat, 2));
  }

  @Test public void refusedMessageIsPutBack() {
    // No host is named nobody, so loading the chat fails with a toast.
    ChatActivity chat = chat("nobody");
    await("the load error", () -> "用户不存在".equals(toast()));
    EditText input = chat.findViewById(R.id.input);
    input.setText("还在吗");
    // Sending clears the input at once; when the server refuses, the text is put back and nothing
    // is added to the list.
    chat.findViewById(R.id.send).performClick();
    assertEquals("", input.getText().toString());
    await("the text back", () -> input.getText().toString().equals("还在吗"));
    assertEquals(0, ((RecyclerView) chat.findViewById(R.id.list)).getAdapter().getItemCount());
  }
}
