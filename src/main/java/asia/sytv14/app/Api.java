/*
 * Sends requests through one OkHttp client: JSON GET and POST calls to the app's API base carrying
 * an optional bearer token, and plain-text POSTs to any URL. Replies arrive on OkHttp's background
 * thread, and every callback is reposted to the main looper through one shared Handler. A JSON
 * reply counts as success only when its "ok" field is true, and all other outcomes reach the
 * callback's err method as a user-facing message.
 */
package asia.sytv14.app;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class Api {
  /**
   * Content type for every body built by send.
   */
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  private final OkHttpClient client = new OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .writeTimeout(30, TimeUnit.SECONDS)
      .build();
  /**
   * Bound to the main looper, so cb methods run on the UI thread and may touch views.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  public interface Cb {
    void ok(JSONObject data);
    void err(String msg);
  }

  public void get(String path, Cb cb) {
    send("GET", path, null, cb);
  }

  public void post(String path, JSONObject body, Cb cb) {
    // A null body is replaced with an empty object, so the server always receives "{}" at least.
    send("POST", path, body == null ? new JSONObject() : body, cb);
  }

  public interface TextCb {
    void ok(String text);
    void err(String msg);
  }

  public void postText(String url, String contentType, String body, TextCb cb) {
    Request request = new Request.Builder()
        .url(url)
        .post(RequestBody.create(MediaType.parse(contentType), body == null ? "" : body))
        .build();
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) { textFail(cb, "推流通道连接失败"); }
      @Override public void onResponse(Call call, Response response) {
        String out;
        // The body is read before the status check, so an unreadable body reports the read error
        // even for a non-2xx reply.
        try { out = response.body() == null ? "" : response.body().string(); } catch (Exception e) { textFail(cb, "推流响应读取失败"); return; }
        // Any non-2xx reply reports its HTTP code, e.g. a 502 ends the message with 502.
        if (!response.isSuccessful()) { textFail(cb, "推流失败：" + response.code()); return; }
        main.post(new Runnable() { @Override public void run() { if (cb != null) cb.ok(out); } });
      }
    });
  }

  /**
   * Unlike fail, the null check on cb runs inside the Runnable on the main thread.
   */
  private void textFail(TextCb cb, String msg) {
    main.post(new Runnable() { @Override public void run() { if (cb != null) cb.err(msg); } });
  }

  private void send(String method, String path, JSONObject body, Cb cb) {
    Request.Builder b = new Request.Builder().url(App.API_BASE + path);
    String token = App.I.token();
    // token() returns "" when nothing is stored, so anonymous calls send no Authorization header.
    if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
    // Any method other than "POST" falls back to GET.
    if ("POST".equals(method)) b.post(RequestBody.create(JSON, body == null ? "{}" : body.toString()));
    else b.get();
    client.newCall(b.build()).enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException e) {
        fail(cb, "网络开小差了，请检查网络");
      }
      @Override public void onResponse(Call call, Response response) {
        String text;
        try { text = response.body() == null ? "" : response.body().string(); } catch (Exception e) { fail(cb, "读取数据失败"); return; }
        try {
          JSONObject json = new JSONObject(text);
          // A missing "ok" field reads as false. Example: {"ok":false,"error":"x"} calls err("x"),
          // and without "error" the default message is used.
          if (json.optBoolean("ok")) success(cb, json);
          else fail(cb, json.optString("error", "请求失败"));
        } catch (Exception e) {
          // Reached when the text is not a JSON object, such as an HTML error page or an empty
          // body.
          fail(cb, "数据解析失败");
        }
      }
    });
  }

  /**
   * Hands the whole reply object to cb.ok, including the "ok" flag itself.
   */
  private void success(Cb cb, JSONObject json) {
    if (cb == null) return;
    main.post(new Runnable() { @Override public void run() { cb.ok(json); } });
  }

  private void fail(Cb cb, String msg) {
    if (cb == null) return;
    main.post(new Runnable() { @Override public void run() { cb.err(msg); } });
  }
}
