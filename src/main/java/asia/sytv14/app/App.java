/*
 * Application subclass that creates the shared Api and Ws at startup, exposes itself through the
 * static I, and keeps the auth token in SharedPreferences. applyBootstrap caches a server
 * bootstrap payload into public JSON fields, and helper methods derive the user's name, avatar URL
 * and diamond count from the cached user.
 */
package asia.sytv14.app;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class App extends Application {
  public static final String SITE = "https://site.example";
  public static final String API_BASE = SITE + "/api";
  public static final String WS_URL = "wss://site.example/ws";
  /**
   * Set in onCreate and null before it. Api.send reads App.I.token(), so requests depend on
   * onCreate having run.
   */
  public static App I;

  public SharedPreferences sp;
  public Api api;
  public Ws ws;
  public JSONObject bootstrap;
  public JSONObject user;
  public JSONArray anchors = new JSONArray();
  public JSONArray liveRooms = new JSONArray();
  public JSONArray gifts = new JSONArray();
  public JSONArray threads = new JSONArray();
  public JSONArray moments = new JSONArray();
  public JSONArray records = new JSONArray();
  public JSONArray notices = new JSONArray();
  public JSONArray rooms = new JSONArray();
  public JSONArray ice = new JSONArray();
  public JSONObject payment;

  @Override public void onCreate() {
    super.onCreate();
    I = this;
    sp = getSharedPreferences("sytv14", MODE_PRIVATE);
    api = new Api();
    ws = new Ws();
  }

  public String token() { return sp.getString("token", ""); }
  public void setToken(String token) { sp.edit().putString("token", token == null ? "" : token).apply(); }
  /**
   * Only a stored token longer than 10 characters counts as logged in, so "" or a short value
   * means logged out.
   */
  public boolean loggedIn() { return token().length() > 10; }
  /**
   * Clears the token, bootstrap and user, but leaves the cached arrays and payment as they were.
   */
  public void logout() { setToken(""); bootstrap = null; user = null; ws.disconnect(); }

  /**
   * A null payload leaves all state unchanged. Otherwise each array field becomes the payload's
   * array or a fresh empty one, so none is null afterwards, while user and payment may become
   * null.
   */
  public void applyBootstrap(JSONObject data) {
    if (data == null) return;
    bootstrap = data;
    user = data.optJSONObject("user");
    if ((anchors = data.optJSONArray("anchors")) == null) anchors = new JSONArray();
    if ((liveRooms = data.optJSONArray("liveRooms")) == null) liveRooms = new JSONArray();
    if ((gifts = data.optJSONArray("gifts")) == null) gifts = new JSONArray();
    if ((threads = data.optJSONArray("threads")) == null) threads = new JSONArray();
    if ((moments = data.optJSONArray("moments")) == null) moments = new JSONArray();
    if ((records = data.optJSONArray("records")) == null) records = new JSONArray();
    if ((notices = data.optJSONArray("notices")) == null) notices = new JSONArray();
    if ((rooms = data.optJSONArray("rooms")) == null) rooms = new JSONArray();
    if ((ice = data.optJSONArray("ice")) == null) ice = new JSONArray();
    payment = data.optJSONObject("payment");
  }

  /**
   * Linear scan that returns the first match. A null hostKey always yields null.
   */
  public JSONObject findAnchor(String hostKey) {
    for (int i = 0; i < anchors.length(); i++) {
      JSONObject a = anchors.optJSONObject(i);
      if (a != null && hostKey != null && hostKey.equals(a.optString("hostKey"))) return a;
    }
    return null;
  }

  /**
   * Examples: "img/a.png" and "/img/a.png" both become SITE + "/img/a.png", absolute URLs return
   * unchanged, and null or "" gives the default avatar.
   */
  public String siteUrl(String path) {
    if (path == null || path.isEmpty()) return SITE + "/assets/avatar.jpg";
    if (path.startsWith("http://") || path.startsWith("https://")) return path;
    if (path.startsWith("/")) return SITE + path;
    return SITE + "/" + path;
  }

  public int diamonds() {
    if (user == null) return 0;
    // Reads the field as a string, defaulting to "0", and converts it with Ui.parseNum.
    return Ui.parseNum(user.optString("diamonds", "0"));
  }

  public String userName() {
    if (user == null) return "闪猫用户";
    // Prefers "name", then "nickname", then the default label.
    return user.optString("name", user.optString("nickname", "闪猫用户"));
  }

  public String userAvatar() {
    if (user == null) return siteUrl("assets/avatar.jpg");
    return siteUrl(user.optString("avatar", "assets/avatar.jpg"));
  }
}
