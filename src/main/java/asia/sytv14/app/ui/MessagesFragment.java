/*
 * Shows the user's chat threads from the shared App.I.threads array and keeps them current.
 * onCreateView builds the list, subscribes to the "chat:new" socket event and draws from whatever
 * threads are already cached. The refresh button and every incoming chat event call load, which
 * fetches /bootstrap, hands the result to App.I.applyBootstrap and redraws. The adapter reads
 * App.I.threads directly on each bind instead of keeping its own copy, and tapping a row opens
 * ChatActivity for that thread's host.
 */
package asia.sytv14.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;
import asia.sytv14.app.Ws;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

/** 消息列表：GET /bootstrap 拿 threads，点进会话走 ChatActivity。 */
public class MessagesFragment extends Fragment implements Refreshable {

    private RecyclerView list;
    private TextView empty;
    private Adapter adapter;

    /**
     * Kept as one field so the exact instance passed to ws.on in onCreateView can be removed by
     * ws.off in onDestroyView; the event payload is ignored and a full reload runs instead.
     */
    private final Ws.Listener chatListener = new Ws.Listener() {
        @Override public void on(JSONObject j) { load(); }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_messages, container, false);
        list = v.findViewById(R.id.list);
        empty = v.findViewById(R.id.empty);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new Adapter();
        list.setAdapter(adapter);
        // With no item animator, the whole-list notifyDataSetChanged calls redraw rows without
        // change animations.
        list.setItemAnimator(null);
        v.findViewById(R.id.refresh_btn).setOnClickListener(x -> load());
        App.I.ws.on("chat:new", chatListener);
        // The empty text follows the cached threads from the first draw, as ProfileFragment does.
        refresh();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing here pairs with the subscribe in onCreateView, so a rebuilt view does not
        // leave an earlier listener still calling load.
        App.I.ws.off("chat:new", chatListener);
    }

    private void load() {
        App.I.api.get("/bootstrap", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // The whole response goes to applyBootstrap; the adapter and the empty check then
                // read App.I.threads, so they show whatever that call left there.
                App.I.applyBootstrap(d);
                adapter.notifyDataSetChanged();
                empty.setVisibility(App.I.threads.length() == 0 ? View.VISIBLE : View.GONE);
            }
            @Override public void err(String m) { Ui.toast(getContext(), m); }
        });
    }

    @Override public void refresh() {
        // adapter is only set in onCreateView, so a refresh that arrives before the view exists
        // does nothing.
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
        empty.setVisibility(App.I.threads.length() == 0 ? View.VISIBLE : View.GONE);
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_thread, p, false));
        }
        @Override public int getItemCount() { return App.I.threads.length(); }
        @Override public void onBindViewHolder(@NonNull Holder h, int i) {
            JSONObject t = App.I.threads.optJSONObject(i);
            if (t == null) return;
            // A thread without a peer object gets an empty one, so name and avatar fall back to
            // their defaults instead of failing.
            JSONObject peer = t.optJSONObject("peer") == null ? new JSONObject() : t.optJSONObject("peer");
            h.name.setText(peer.optString("name", "闪猫用户"));
            Glide.with(getContext()).load(App.I.siteUrl(peer.optString("avatar", "assets/avatar.jpg")))
                    .centerCrop().placeholder(R.color.panel).into(h.avatar);
            // 最后一条预览
            String preview = "", time = "";
            JSONArray msgs = t.optJSONArray("messages");
            if (msgs != null && msgs.length() > 0) {
                JSONObject last = msgs.optJSONObject(msgs.length() - 1);
                if (last != null) {
                    // Gift messages show the prefix plus the gift's name, or the prefix alone when
                    // the gift object is absent; any other type shows its text.
                    preview = "gift".equals(last.optString("type"))
                            ? "[礼物] " + (last.optJSONObject("gift") == null ? "" : last.optJSONObject("gift").optString("name"))
                            : last.optString("text", "");
                    time = last.optString("time", "");
                }
            }
            h.last.setText(preview);
            h.time.setText(time);
            int unread = t.optInt("unread", 0);
            h.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // The count is capped for display: 3 shows "3", 12 shows "9+", and 0 or less hides the
            // badge.
            h.unread.setText(unread > 9 ? "9+" : String.valueOf(unread));

            final String hostId = t.optString("hostId");
            final String nm = peer.optString("name", "闪猫用户");
            // Unlike the list image, the chat screen gets the raw avatar value, which is empty
            // when the peer has none.
            final String av = peer.optString("avatar", "");
            h.itemView.setOnClickListener(v -> ChatActivity.start(getContext(), hostId, nm, av));
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView avatar; TextView name, last, time, unread;
        Holder(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            name = v.findViewById(R.id.name);
            last = v.findViewById(R.id.last);
            time = v.findViewById(R.id.time);
            unread = v.findViewById(R.id.unread);
        }
    }
}
