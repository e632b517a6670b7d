/*
 * Shows the moments feed held in the shared App.I.moments array and lets the user like entries.
 * The list draws from that cache when the view is built and whenever refresh is called; only a
 * pull-to-refresh calls load, which fetches /moments and replaces the cache. Tapping a heart posts
 * a like and writes the server's answer back into the same cached entry before redrawing.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

/** 动态（朋友圈）：列表 + 点赞。 */
public class MomentsFragment extends Fragment implements Refreshable {

    private RecyclerView list;
    private SwipeRefreshLayout refresh;
    private Adapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_moments, container, false);
        refresh = v.findViewById(R.id.refresh);
        list = v.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setItemAnimator(null);
        refresh.setColorSchemeColors(0xFFFF4D8D, 0xFFA855F7);
        refresh.setOnRefreshListener(this::load);
        return v;
    }

    private void load() {
        App.I.api.get("/moments", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // The spinner is stopped on both success and error so the pull gesture can be
                // repeated.
                refresh.setRefreshing(false);
                JSONArray arr = d.optJSONArray("moments");
                // A response without a moments array keeps the previous cache rather than emptying
                // the list.
                if (arr != null) App.I.moments = arr;
                adapter.notifyDataSetChanged();
            }
            @Override public void err(String m) { refresh.setRefreshing(false); Ui.toast(getContext(), m); }
        });
    }

    /**
     * Redraws from the cache without a network call; before onCreateView sets the adapter it does
     * nothing.
     */
    @Override public void refresh() { if (adapter != null) adapter.notifyDataSetChanged(); }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup p, int t) {
            return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_moment, p, false));
        }
        @Override public int getItemCount() { return App.I.moments.length(); }
        @Override public void onBindViewHolder(@NonNull Holder h, int i) {
            final JSONObject m = App.I.moments.optJSONObject(i);
            if (m == null) return;
            JSONObject peer = m.optJSONObject("peer") == null ? new JSONObject() : m.optJSONObject("peer");
            h.name.setText(peer.optString("name", "闪猫用户"));
            h.time.setText(m.optString("time", ""));
            h.text.setText(m.optString("text", ""));
            h.likes.setText(String.valueOf(m.optInt("likes", 0)));
            JSONArray cs = m.optJSONArray("comments");
            // A missing comments array counts as zero, giving "评论 0".
            h.comments.setText("评论 " + (cs == null ? 0 : cs.length()));
            Glide.with(getContext()).load(App.I.siteUrl(peer.optString("avatar", "assets/avatar.jpg")))
                    .centerCrop().placeholder(R.color.panel).into(h.avatar);
            boolean liked = m.optBoolean("liked", false);
            h.likeIcon.setImageResource(liked ? R.drawable.ic_heart_fill : R.drawable.ic_heart);
            // 配图
            JSONArray imgs = m.optJSONArray("imgs");
            // Only the first image is shown; visibility is set in both branches because recycled
            // holders would otherwise keep the previous row's image state.
            if (imgs != null && imgs.length() > 0) {
                h.image.setVisibility(View.VISIBLE);
                Glide.with(getContext()).load(App.I.siteUrl(imgs.optString(0))).centerCrop().into(h.image);
            } else h.image.setVisibility(View.GONE);

            final String id = m.optString("id");
            // The like request sends an empty body and takes the new state from the server, so the
            // client does not compute the toggle itself.
            h.likeIcon.setOnClickListener(v -> App.I.api.post("/moments/" + id + "/like", new JSONObject(), new Api.Cb() {
                @Override public void ok(JSONObject r) {
                    // The server's values overwrite the fields of m, which is the object inside
                    // App.I.moments, so later binds show them; for example a reply of liked true
                    // and likes 5 redraws a filled heart and "5". Errors from put are discarded.
                    try { m.put("liked", r.optBoolean("liked")); m.put("likes", r.optInt("likes")); } catch (Exception ignored) {}
                    adapter.notifyDataSetChanged();
                }
                @Override public void err(String em) { Ui.toast(getContext(), em); }
            }));
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView avatar, image, likeIcon;
        TextView name, time, text, likes, comments;
        Holder(@NonNull View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            image = v.findViewById(R.id.image);
            likeIcon = v.findViewById(R.id.like_icon);
            name = v.findViewById(R.id.name);
            time = v.findViewById(R.id.time);
            text = v.findViewById(R.id.text);
            likes = v.findViewById(R.id.likes);
            comments = v.findViewById(R.id.comments);
        }
    }
}
