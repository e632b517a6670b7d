/*
 * Shows one private message thread. The thread is identified by the `hostId` intent extra. On
 * creation it registers a socket listener for `chat:new` events and fetches the thread's history
 * over REST. Server history, incoming socket messages and locally echoed sends all go into one
 * shared `data` list, which the adapter renders as left or right aligned bubbles. The listener is
 * removed in `onDestroy`, paired with its registration in `onCreate`.
 */
package asia.sytv14.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;
import asia.sytv14.app.Ws;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 私信会话 —— 通过 REST + Socket chat:new。 */
public class ChatActivity extends AppCompatActivity {

    /**
     * Each entry is one message JSON object. Its `from` field equal to "me" puts the bubble on the
     * right; any other value puts it on the left. `load()` replaces the list, while the socket
     * listener and `send()` append to it.
     */
    private final List<JSONObject> data = new ArrayList<>();
    private Adapter adapter;
    private RecyclerView list; private EditText input;
    /**
     * Thread key used in both REST paths and to filter incoming socket events.
     */
    private String hostId;

    /**
     * The host key is stored under the "hostId" extra, which is the key `onCreate` reads back.
     */
    public static void start(Context c, String hostKey, String name, String avatar) {
        Intent i = new Intent(c, ChatActivity.class); i.putExtra("hostId", hostKey);
        i.putExtra("name", name); i.putExtra("avatar", avatar);
        c.startActivity(i);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_chat);
        hostId = getIntent().getStringExtra("hostId");
        String name = getIntent().getStringExtra("name"), avatar = getIntent().getStringExtra("avatar");
        ((TextView) findViewById(R.id.name)).setText(name == null ? "闪猫用户" : name);
        Glide.with(this).load(App.I.siteUrl(avatar)).centerCrop().placeholder(R.color.panel).into((ImageView) findViewById(R.id.avatar));
        list = findViewById(R.id.list); input = findViewById(R.id.input);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter(); list.setAdapter(adapter); list.setItemAnimator(null);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.send).setOnClickListener(v -> send());
        // The listener is a field, so the same instance passed here is the one `onDestroy` hands
        // to `off`.
        App.I.ws.on("chat:new", chatListener);
        load();
    }
    @Override protected void onDestroy() { super.onDestroy(); App.I.ws.off("chat:new", chatListener); }

    /**
     * An event is accepted only if the peer's `hostKey` or `uid` equals `hostId`. A missing peer
     * yields empty strings, so it is dropped whenever `hostId` is non-empty. Accepted messages are
     * tagged "them" so the adapter aligns them to the start.
     */
    private final Ws.Listener chatListener = e -> {
        JSONObject peer = e.optJSONObject("peer"); String ph = peer == null ? "" : peer.optString("hostKey"); String pu = peer == null ? "" : peer.optString("uid");
        if (hostId == null || (!hostId.equals(ph) && !hostId.equals(pu))) return;
        JSONObject m = e.optJSONObject("message");
        if (m != null) { try { m.put("from", "them"); } catch (Exception ignored) {} data.add(m); adapter.notifyItemInserted(data.size() - 1); list.scrollToPosition(data.size() - 1); }
    };

    private void load() {
        App.I.api.get("/threads/" + hostId + "/messages", new Api.Cb() {
            @Override public void ok(JSONObject j) {
                JSONArray arr = j.optJSONArray("messages");
                // The list is cleared only once the response arrives, so on error the previous
                // messages stay visible and just a toast is shown.
                data.clear();
                if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject m = arr.optJSONObject(i); if (m != null) data.add(m); }
                adapter.notifyDataSetChanged();
                if (data.size() > 0) list.scrollToPosition(data.size() - 1);
            }
            @Override public void err(String m) { Ui.toast(ChatActivity.this, m); }
        });
    }

    /**
     * Blank or whitespace-only input is ignored. The field is cleared at once; on success a local
     * copy is appended instead of the server's response, and on failure the typed text is put
     * back.
     */
    private void send() {
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) return;
        input.setText("");
        JSONObject b = new JSONObject(); try { b.put("text", text); } catch (Exception ignored) {}
        App.I.api.post("/threads/" + hostId + "/messages", b, new Api.Cb() {
            @Override public void ok(JSONObject j) {
                JSONObject m = new JSONObject();
                // The local copy uses "刚刚" as its time and "me" as sender, so it renders on the
                // right.
                try { m.put("from", "me"); m.put("text", text); m.put("time", "刚刚"); } catch (Exception ignored) {}
                data.add(m); adapter.notifyItemInserted(data.size() - 1); list.scrollToPosition(data.size() - 1);
            }
            @Override public void err(String m) { Ui.toast(ChatActivity.this, m); input.setText(text); }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView bubble; LinearLayout row;
        Holder(@NonNull View v) { super(v); bubble = v.findViewById(R.id.bubble); row = v.findViewById(R.id.row); }
    }
    private class Adapter extends RecyclerView.Adapter<Holder> {
        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_msg, p, false));
        }
        @Override public int getItemCount() { return data.size(); }
        @Override public void onBindViewHolder(@NonNull Holder h, int i) {
            // Only the sender decides alignment, bubble drawable and text colour.
            JSONObject m = data.get(i); boolean me = "me".equals(m.optString("from"));
            h.row.setGravity(me ? Gravity.END : Gravity.START);
            h.bubble.setBackgroundResource(me ? R.drawable.bg_bubble_me : R.drawable.bg_bubble_them);
            h.bubble.setTextColor(me ? 0xFFFFFFFF : 0xFFF7F3FF);
            // A gift message named "皇冠" with `qty` 3 renders as "🎁 皇冠 ×3". A missing gift object
            // shows "礼物", and a missing `qty` defaults to 1.
            if ("gift".equals(m.optString("type"))) {
                JSONObject g = m.optJSONObject("gift");
                h.bubble.setText("🎁 " + (g == null ? "礼物" : g.optString("name")) + " ×" + m.optInt("qty", 1));
            } else h.bubble.setText(m.optString("text", ""));
        }
    }
}
