/*
 * Builds the home screen as a two-column grid: a full-width header row followed by anchor cards
 * from App.I.anchors, revealed 20 at a time as the user scrolls down. The header lists up to eight
 * live-room cards from App.I.liveRooms and a hero banner. A main-thread Handler advances the
 * banner through those rooms every 4.5 seconds and updates dot indicators. Pull-to-refresh fetches
 * /bootstrap, passes it to App.I.applyBootstrap, then resets paging and rebinds everything;
 * refresh() rebinds the same way without a request. Binding, the rotation runnable and click
 * handlers share header, heroRooms and heroIndex, and onDestroyView stops the rotation and drops
 * the header.
 */
package asia.sytv14.app.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements Refreshable {
    private SwipeRefreshLayout refresh;
    private Adapter adapter;
    private HeaderHolder header;
    /**
     * Bound to the main looper so heroTick runs on the UI thread and may touch views;
     * onDestroyView clears every callback on it.
     */
    private final Handler heroHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by setupHero to App.I.liveRooms, or to an empty array when that is null.
     */
    private JSONArray heroRooms = new JSONArray();
    /**
     * Index of the slide on screen; openHero uses it to pick which room to open.
     */
    private int heroIndex = 0;

    // 分批渲染主播列表：滚动接近底部时每次追加 20 个
    private int visibleHosts = 20;

    @Override public View onCreateView(LayoutInflater inf, ViewGroup c, Bundle b) {
        View root = inf.inflate(R.layout.fragment_home, c, false);
        refresh = root.findViewById(R.id.refresh);
        RecyclerView list = root.findViewById(R.id.list);
        // Position 0 (the header) spans both columns and every host card spans one, so hosts sit
        // two per row below the header.
        final GridLayoutManager lm = new GridLayoutManager(getContext(), 2);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) { return position == 0 ? 2 : 1; }
        });
        list.setLayoutManager(lm);
        list.setAdapter(adapter = new Adapter());
        list.setItemAnimator(null);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (positive dy) can reveal more hosts.
                if (dy <= 0 || adapter == null) return;
                int last = lm.findLastVisibleItemPosition();
                // Example: visibleHosts 20 gives 21 items, so once the last visible position
                // reaches 17 with 33 anchors, visibleHosts becomes min(40, 33) = 33.
                if (last >= adapter.getItemCount() - 4 && visibleHosts < App.I.anchors.length()) {
                    // Read before visibleHosts changes, because getItemCount derives from it; in
                    // the example 34 minus 21 announces 13 rows inserted at position 21.
                    int oldCount = adapter.getItemCount();
                    visibleHosts = Math.min(visibleHosts + 20, App.I.anchors.length());
                    adapter.notifyItemRangeInserted(oldCount, adapter.getItemCount() - oldCount);
                }
            }
        });
        refresh.setColorSchemeColors(0xFFFF4D8D, 0xFFA855F7, 0xFF38B9F8);
        refresh.setProgressBackgroundColorSchemeColor(0xFF120D20);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() { reload(); }
        });
        return root;
    }

    @Override public void onDestroyView() {
        // Drops the pending heroTick so the rotation stops; clearing header makes heroTick and
        // showHeroSlide return at their null checks.
        heroHandler.removeCallbacksAndMessages(null);
        header = null;
        super.onDestroyView();
    }

    private void reload() {
        App.I.api.get("/bootstrap", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // Applied before rebinding so the adapter and header read the new anchors and
                // rooms.
                App.I.applyBootstrap(d);
                refresh.setRefreshing(false);
                // Paging restarts at the first 20 hosts; notifyDataSetChanged also rebinds the
                // header, which restarts the hero via setupHero.
                visibleHosts = 20;
                adapter.notifyDataSetChanged(); preloadCovers();
            }
            @Override public void err(String m) {
                refresh.setRefreshing(false);
                Ui.toast(getContext(), m);
            }
        });
    }

    /**
     * Same reset as a successful reload but with no request; adapter is null until onCreateView
     * has run.
     */
    @Override public void refresh() { visibleHosts = 20; if (adapter != null) adapter.notifyDataSetChanged(); preloadCovers(); }

    /** 预热首页需要的直播封面和主播头像。 */
    private void preloadCovers() {
        // Skips warming when the fragment is not attached.
        if (!isAdded()) return;
        // Any failure while warming images is swallowed so it never interrupts a refresh.
        try {
            // Only the first six rooms and the first ten anchors are warmed; null entries are
            // skipped.
            for (int i = 0; i < Math.min(6, App.I.liveRooms.length()); i++) {
                JSONObject r = App.I.liveRooms.optJSONObject(i);
                if (r == null) continue;
                // Falls back to anchorAvatar when the room has no cover key, the same choice the
                // live cards make.
                String url = App.I.siteUrl(r.optString("cover", r.optString("anchorAvatar")));
                Glide.with(this).load(url).preload();
            }
            for (int i = 0; i < Math.min(10, App.I.anchors.length()); i++) {
                JSONObject m = App.I.anchors.optJSONObject(i);
                if (m == null) continue;
                String avatar = App.I.siteUrl(m.optString("avatar"));
                Glide.with(this).load(avatar).preload();
            }
        } catch (Throwable ignored) {}
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One header plus the visible hosts, capped by the real anchor count: visibleHosts 20 with
         * 7 anchors gives 8.
         */
        @Override public int getItemCount() { return 1 + Math.min(visibleHosts, App.I.anchors.length()); }
        /**
         * Type 0 is the header and type 1 a host card; onCreateViewHolder branches on this value.
         */
        @Override public int getItemViewType(int pos) { return pos == 0 ? 0 : 1; }
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int t) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            if (t == 0) return new HeaderHolder(inf.inflate(R.layout.item_home_header, parent, false));
            return new HostHolder(inf.inflate(R.layout.item_host, parent, false));
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
            if (h instanceof HeaderHolder) { bindHeader((HeaderHolder) h); return; }
            // Shifted by one because position 0 is the header.
            bindHost((HostHolder) h, App.I.anchors.optJSONObject(pos - 1));
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView hello, heroBtn, liveMore, heroTitle, heroSub;
        View hero, search, bell;
        LinearLayout liveRow, heroDots;
        ImageView heroImg;
        HeaderHolder(View v) {
            super(v);
            hello = v.findViewById(R.id.hello);
            hero = v.findViewById(R.id.hero);
            heroBtn = v.findViewById(R.id.hero_btn);
            search = v.findViewById(R.id.search);
            bell = v.findViewById(R.id.bell);
            liveRow = v.findViewById(R.id.live_row);
            liveMore = v.findViewById(R.id.live_more);
            heroImg = v.findViewById(R.id.hero_img);
            heroTitle = v.findViewById(R.id.hero_title);
            heroSub = v.findViewById(R.id.hero_sub);
            heroDots = v.findViewById(R.id.hero_dots);
        }
    }

    private void bindHeader(HeaderHolder h) {
        // Kept so the hero methods can update this holder later; onDestroyView clears it.
        header = h;
        h.hello.setText(App.I.userName() + "，晚上好");
        h.hero.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openHero(); } });
        h.heroBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { openHero(); } });
        // Every header bind restarts the rotation from the first room.
        setupHero(h);
        h.search.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { Ui.toast(getContext(), "搜索功能即将上线"); }
        });
        h.bell.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showNotice(); } });

        // Cleared first, otherwise each rebind would append another set of cards.
        h.liveRow.removeAllViews();
        JSONArray rooms = App.I.liveRooms;
        if (rooms.length() == 0) {
            TextView empty = new TextView(getContext());
            empty.setText("暂时没有直播，去和主播 1V1 聊聊吧");
            empty.setTextColor(0xFF6F6A7D);
            empty.setTextSize(11);
            h.liveRow.addView(empty);
        } else {
            // At most eight cards; skipped null entries can make it fewer.
            for (int i = 0; i < Math.min(rooms.length(), 8); i++) {
                final JSONObject room = rooms.optJSONObject(i);
                if (room == null) continue;
                View card = LayoutInflater.from(getContext()).inflate(R.layout.item_live, h.liveRow, false);
                ImageView cover = card.findViewById(R.id.cover);
                TextView name = card.findViewById(R.id.name);
                TextView viewers = card.findViewById(R.id.viewers);
                Glide.with(getContext())
                     .load(App.I.siteUrl(room.optString("cover", room.optString("anchorAvatar"))))
                     .centerCrop().into(cover);
                name.setText(room.optString("anchorName", "闪猫主播"));
                viewers.setText(Ui.num(room.optInt("viewers", 0)) + " 人在看");
                card.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { LiveActivity.start(getContext(), room.optInt("id")); }
                });
                h.liveRow.addView(card);
            }
        }
        h.liveMore.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the first live room, or shows a toast when none exist.
                if (App.I.liveRooms.length() == 0) { Ui.toast(getContext(), "暂时没有正在直播的主播"); return; }
                LiveActivity.start(getContext(), App.I.liveRooms.optJSONObject(0).optInt("id"));
            }
        });
    }

    private void setupHero(HeaderHolder h) {
        // Index resets to 0 because the room list may differ from the previous bind.
        heroRooms = App.I.liveRooms == null ? new JSONArray() : App.I.liveRooms;
        heroIndex = 0;
        buildDots(h.heroDots, heroRooms.length(), 0);
        if (heroRooms.length() > 0) showHeroSlide(0, false);
        else {
            h.heroTitle.setText("今晚，和 TA 聊到深夜");
            h.heroSub.setText("1V1 真人视频语聊 · 心动礼物实时互动");
            h.heroImg.setImageDrawable(null);
        }
        // Removing before posting keeps repeated binds from stacking several ticks, which would
        // make the banner advance more often than every 4.5 seconds.
        heroHandler.removeCallbacks(heroTick);
        heroHandler.postDelayed(heroTick, 4500);
    }

    private final Runnable heroTick = new Runnable() {
        @Override public void run() {
            // Returning here ends the loop for good; only setupHero starts it again.
            if (header == null || !isAdded()) return;
            // With zero or one room the slide stays put, but the tick keeps rescheduling.
            if (heroRooms.length() > 1) {
                // Wraps around: with three rooms the index runs 0, 1, 2, 0.
                heroIndex = (heroIndex + 1) % heroRooms.length();
                showHeroSlide(heroIndex, true);
            }
            heroHandler.postDelayed(this, 4500);
        }
    };

    private void showHeroSlide(int index, boolean animate) {
        if (header == null) return;
        // The modulo keeps an index past the end in range, and Math.max(1, …) avoids dividing by
        // zero on an empty list.
        JSONObject room = heroRooms.optJSONObject(index % Math.max(1, heroRooms.length()));
        if (room == null) return;
        final String img = App.I.siteUrl(room.optString("cover", room.optString("anchorAvatar", "")));
        String title = room.optString("title", "");
        String sub = room.optString("anchorName", "闪猫主播") + " · " + Ui.num(room.optInt("viewers", 0)) + " 人在看";
        header.heroTitle.setText(title.isEmpty() ? "正在直播" : title);
        header.heroSub.setText(sub);
        buildDots(header.heroDots, heroRooms.length(), index);
        // Animated path fades the image to 0 over 200 ms, swaps the image at the end, then fades
        // to 0.62 over 420 ms; a detached view is set directly instead.
        if (animate && header.heroImg.isAttachedToWindow()) {
            header.heroImg.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
                @Override public void run() {
                    // The end action runs later, so the header and attachment are checked again
                    // before touching views.
                    if (header == null || !isAdded()) return;
                    try { Glide.with(HomeFragment.this).load(img).centerCrop().into(header.heroImg); } catch (Throwable ignored) {}
                    header.heroImg.animate().alpha(0.62f).setDuration(420).start();
                }
            }).start();
        } else {
            try { Glide.with(this).load(img).centerCrop().into(header.heroImg); } catch (Throwable ignored) {}
            // Matches the animated end alpha so both paths leave the banner looking the same.
            header.heroImg.setAlpha(0.62f);
        }
    }

    /**
     * Rebuilds every dot on each call: the active dot is 14dp wide and pink, the others 6dp and
     * translucent white, all 6dp tall with a 3dp left margin.
     */
    private void buildDots(LinearLayout box, int count, int active) {
        if (box == null) return;
        box.removeAllViews();
        for (int i = 0; i < count; i++) {
            View dot = new View(box.getContext());
            GradientDrawable dd = new GradientDrawable();
            dd.setCornerRadius(Ui.dp(box.getContext(), 3));
            dd.setColor(i == active ? 0xFFFF4D8D : 0x66FFFFFF);
            dot.setBackground(dd);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(box.getContext(), i == active ? 14 : 6), Ui.dp(box.getContext(), 6));
            lp.setMargins(Ui.dp(box.getContext(), 3), 0, 0, 0);
            box.addView(dot, lp);
        }
    }

    private void openHero() {
        // optJSONObject yields null for an out-of-range index such as 0 on an empty list, which
        // falls through to the first host.
        JSONObject room = heroRooms.optJSONObject(heroIndex);
        if (room != null) { LiveActivity.start(getContext(), room.optInt("id")); return; }
        openFirstHost();
    }

    private void openFirstHost() {
        JSONObject target = null;
        // Picks the first non-null anchor entry, skipping any null slots before it.
        for (int i = 0; i < App.I.anchors.length(); i++) {
            JSONObject m = App.I.anchors.optJSONObject(i);
            if (m != null) { target = m; break; }
        }
        if (target == null) { Ui.toast(getContext(), "主播列表加载中，请稍后"); return; }
        HostActivity.start(getContext(), target.optString("hostKey"));
    }

    private void showNotice() {
        // Only the first notice is shown, in a dialog with a single dismiss button.
        if (App.I.notices.length() == 0) { Ui.toast(getContext(), "暂无新通知"); return; }
        JSONObject n = App.I.notices.optJSONObject(0);
        new AlertDialog.Builder(getContext())
                .setTitle(n.optString("title", "通知"))
                .setMessage(n.optString("text", ""))
                .setPositiveButton("知道了", null).show();
    }

    static class HostHolder extends RecyclerView.ViewHolder {
        ImageView cover, verified; TextView name, price, charm, onlineTag;
        HostHolder(View v) {
            super(v);
            cover = v.findViewById(R.id.cover);
            name = v.findViewById(R.id.name);
            price = v.findViewById(R.id.price);
            charm = v.findViewById(R.id.charm);
            onlineTag = v.findViewById(R.id.online_tag);
            verified = v.findViewById(R.id.verified);
        }
    }

    private void bindHost(HostHolder h, final JSONObject c) {
        if (c == null) return;
        Glide.with(getContext()).load(App.I.siteUrl(c.optString("avatar"))).centerCrop().placeholder(R.color.panel).into(h.cover);
        h.name.setText(c.optString("name", "闪猫主播"));
        h.price.setText(c.optInt("price", 0) + " 钻/分");
        h.charm.setText("魅力 " + Ui.money(c.optString("charm")));
        // Both outcomes are set explicitly because holders are recycled and would otherwise keep
        // the previous host's state.
        h.onlineTag.setVisibility(c.optBoolean("online", false) ? View.VISIBLE : View.GONE);
        h.verified.setVisibility(c.optInt("vip", 0) > 0 ? View.VISIBLE : View.GONE);
        // Read once at bind time so the click opens the host this holder showed when bound.
        final String key = c.optString("hostKey");
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { HostActivity.start(getContext(), key); }
        });
    }
}
