package asia.sytv14.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import asia.sytv14.backend.Backend;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: the backend replacement, waiting on the main looper, and a second client. */
public final class Support {
  public static final OkHttpClient HTTP = new OkHttpClient();

  private Support() {}

  public static void backend() { Backend.start(); }

  /**
   * Set while frames wait for the clock (a frame delay): each step then also moves the clock on
   * by a frame, so the frames, and the messages that a pending traversal holds back, run.
   */
  private static boolean framesWaitForClock;

  /** Makes frames wait for the clock (a 16 ms frame delay), or run whenever the looper idles. */
  public static void waitFramesForClock(boolean wait) {
    ShadowChoreographer.setPostFrameCallbackDelay(wait ? 16 : 0);
    framesWaitForClock = wait;
  }

  public static void idle() {
    if (framesWaitForClock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    else shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds (network replies arrive on other threads). */
  public static void await(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      idle();
      if (condition.getAsBoolean()) return;
      try { Thread.sleep(15); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** Waits until the app's REST requests have all answered, and runs the replies they posted. */
  public static void awaitReplies() throws Exception {
    Field client = Api.class.getDeclaredField("client");
    client.setAccessible(true);
    Dispatcher calls = ((OkHttpClient) client.get(App.I.api)).dispatcher();
    await("the app's replies", () -> calls.runningCallsCount() == 0);
    idle();
  }

  /**
   * Like await, but runs the main looper's tasks one at a time, so a condition that holds right
   * after a reply is seen before idling would run the animations it starts to their end.
   */
  public static void awaitStep(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
      else try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
      if (condition.getAsBoolean()) return;
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** A list item at that position, as the list's adapter creates and binds it. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static View item(RecyclerView list, int position) {
    RecyclerView.Adapter adapter = list.getAdapter();
    RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
    adapter.bindViewHolder(holder, position);
    return holder.itemView;
  }

  public static String toast() { return ShadowToast.getTextOfLatestToast(); }

  public static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

  /** Waits for the activity to start another one, and gives its intent. */
  public static Intent startedBy(Activity from) {
    Intent[] next = new Intent[1];
    await("an activity started by " + from.getClass().getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
    return next[0];
  }

  /** Waits for the activity to start another one, and starts that one. */
  public static Activity next(Activity from) {
    Intent next = startedBy(from);
    try {
      return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    } catch (ClassNotFoundException e) { throw new AssertionError(e); }
  }

  /** Pulls the list down, as a swipe does: the layout shows its spinner and tells its listener. */
  public static void pull(SwipeRefreshLayout refresh) throws Exception {
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    refresh.setRefreshing(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
  }

  /** Calls the backend as another client would. */
  public static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
    Request.Builder b = new Request.Builder().url(App.API_BASE + path);
    if (token != null) b.header("Authorization", "Bearer " + token);
    if (method.equals("POST")) b.post(RequestBody.create(body == null ? "{}" : body.toString(), MediaType.parse("application/json")));
    try (Response r = HTTP.newCall(b.build()).execute()) { return new JSONObject(r.body().string()); }
  }

  /** Logs a phone in through the auth endpoints and returns its token. */
  public static String login(String phone) throws Exception {
    String code = call("POST", "/auth/send-code", null, new JSONObject().put("phone", phone)).getString("demoCode");
    return call("POST", "/auth/login", null, new JSONObject().put("phone", phone).put("code", code)).getString("token");
  }

  /** A phone number no test has used yet in this JVM, so each test starts with a new user. */
  public static String newPhone() { return String.format("13%09d", (System.nanoTime() / 1000) % 1000000000L); }

  /** Logs a new user in and gives the app its token and bootstrap, as LoginActivity does. */
  public static String session() throws Exception { return session(newPhone()); }

  public static String session(String phone) throws Exception {
    String token = login(phone);
    App.I.setToken(token);
    App.I.applyBootstrap(call("GET", "/bootstrap", token, null));
    return token;
  }

  /** As session, with the app's socket open too, as LoginActivity leaves it. */
  public static String sessionWithSocket(String phone) throws Exception {
    String token = session(phone);
    App.I.ws.connect();
    await("the app's socket", () -> App.I.ws.isOpen());
    return token;
  }

  /** The dialog shown last, and the texts it shows. */
  public static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

  public static String dialogText() {
    StringBuilder out = new StringBuilder();
    texts(dialog().getWindow().getDecorView(), out);
    return out.toString();
  }

  private static void texts(View v, StringBuilder out) {
    if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('\n');
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
  }

  /** A second client's socket, collecting what the backend sends it. */
  public static final class Peer extends WebSocketListener {
    public final String token;
    private final List<JSONObject> received = new ArrayList<>();
    final WebSocket socket;
    private volatile boolean open;

    public Peer(String token) {
      this.token = token;
      socket = HTTP.newWebSocket(new Request.Builder().url(App.WS_URL + "?token=" + token).build(), this);
      long end = System.currentTimeMillis() + 10000;
      while (!open && System.currentTimeMillis() < end) try { Thread.sleep(10); } catch (InterruptedException e) { break; }
      assertTrue("peer socket open", open);
    }

    @Override public void onOpen(WebSocket ws, Response response) { open = true; }
    @Override public void onMessage(WebSocket ws, String text) {
      try { JSONObject m = new JSONObject(text); synchronized (received) { received.add(m); } } catch (Exception ignored) {}
    }

    public void send(JSONObject msg) { socket.send(msg.toString()); }

    /** The first message of that type not yet taken, waiting up to 10 s; others stay. */
    public JSONObject expect(String type) {
      JSONObject[] found = new JSONObject[1];
      await("a " + type + " for the peer", () -> {
        synchronized (received) {
          for (JSONObject m : received) if (m.optString("type").equals(type)) { found[0] = m; received.remove(m); return true; }
        }
        return false;
      });
      return found[0];
    }

    /** The types of the messages not yet taken, in the order they came. */
    public List<String> types() {
      List<String> types = new ArrayList<>();
      synchronized (received) { for (JSONObject m : received) types.add(m.optString("type")); }
      return types;
    }

    public void close() { socket.close(1000, "bye"); }
  }
}
