/*
 * Bottom-sheet dialog for sending a gift to a host. A tab splits the catalogue at price 520, and a
 * four-column grid lets the user pick one gift. Three preset chips set the quantity, and the
 * presets differ per tab. `switchTab` resets quantity, grid contents and selection together, while
 * `doSend` posts the current choice. On success it updates the cached user's diamonds and charm,
 * dismisses the sheet and reports the gift and quantity to the callback.
 */
package asia.sytv14.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 底部抽屉送礼弹窗：小额/豪华礼物切换 + 四列礼物网格 + 快捷数量 + 余额 + 送出。
 *  送礼请求 POST /gifts/send，成功后回调。 */
public class GiftSheetDialog extends BottomSheetDialog {

    /**
     * Called only after a successful send, with the selected gift object and chosen quantity.
     */
    public interface OnGiftSent { void onSent(JSONObject gift, int qty); }

    /**
     * `scene` is always sent with the request; `roomId` is added only when it is positive.
     */
    private final String hostKey, hostName, scene;
    private final int roomId;
    private final OnGiftSent callback;

    private boolean lux = false;          // false=小额礼物  true=豪华礼物（价格 ≥ 520）
    /**
     * Always one of the three preset values of the current tab, set through `setQty`.
     */
    private int qty = 1;
    /**
     * Shared with the adapter, which highlights the grid cell whose `id` matches and replaces this
     * on tap.
     */
    private JSONObject selected;
    /**
     * Blocks repeated taps while a request is pending; both callbacks reset it.
     */
    private boolean sending = false;

    private TextView balance, tabSmall, tabLux, q1, q2, q3, send;
    private RecyclerView grid;
    private Adapter adapter;

    public GiftSheetDialog(@NonNull Context ctx, String hostKey, String hostName, String scene, int roomId, OnGiftSent cb) {
        super(ctx);
        this.hostKey = hostKey; this.hostName = hostName; this.scene = scene; this.roomId = roomId; this.callback = cb;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_gift, null);
        setContentView(root);
        // Clears the window background so only the inflated layout's own background shows.
        if (getWindow() != null) getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ((TextView) root.findViewById(R.id.title)).setText("送礼物给 " + hostName);
        balance = root.findViewById(R.id.balance);
        tabSmall = root.findViewById(R.id.tab_small); tabLux = root.findViewById(R.id.tab_lux);
        q1 = root.findViewById(R.id.q1); q2 = root.findViewById(R.id.q2); q3 = root.findViewById(R.id.q3);
        send = root.findViewById(R.id.send);
        grid = root.findViewById(R.id.grid);
        grid.setLayoutManager(new GridLayoutManager(getContext(), 4));
        adapter = new Adapter(); grid.setAdapter(adapter); grid.setItemAnimator(null);

        tabSmall.setOnClickListener(v -> switchTab(false));
        tabLux.setOnClickListener(v -> switchTab(true));
        q1.setOnClickListener(v -> setQty(0));
        q2.setOnClickListener(v -> setQty(1));
        q3.setOnClickListener(v -> setQty(2));
        send.setOnClickListener(v -> doSend());

        // Must run after the adapter exists, because it fills the grid and picks the default gift.
        switchTab(false);
        updateBalance();
    }

    private void updateBalance() {
        // Read once when the dialog is created; a missing user or field shows "0".
        balance.setText(App.I.user != null ? App.I.user.optString("diamonds", "0") : "0");
    }

    private void switchTab(boolean l) {
        lux = l;
        tabSmall.setBackground(l ? null : getContext().getDrawable(R.drawable.bg_chip_on));
        tabSmall.setTextColor(l ? 0xFFB8B3C4 : 0xFFFFFFFF);
        tabSmall.setTypeface(null, l ? Typeface.NORMAL : Typeface.BOLD);
        tabLux.setBackground(l ? getContext().getDrawable(R.drawable.bg_chip_on) : null);
        tabLux.setTextColor(l ? 0xFFFFFFFF : 0xFFFFCE6B);
        tabLux.setTypeface(null, l ? Typeface.BOLD : Typeface.NORMAL);
        // Small tab offers ×1/×10/×66 and luxury tab offers ×1/×5/×20. `setQty` holds the same
        // table.
        int[] qvals = l ? new int[]{1, 5, 20} : new int[]{1, 10, 66};
        q1.setText("×" + qvals[0]); q2.setText("×" + qvals[1]); q3.setText("×" + qvals[2]);
        // `setQty(0)` both styles the first chip and sets `qty` to 1, since `lux` was already
        // updated above.
        qty = qvals[0]; setQty(0);
        List<JSONObject> list = giftsOf(l);
        adapter.setData(list);
        // Defaults to the first gift of the tab.
        selected = list.isEmpty() ? null : list.get(0);
    }

    /** 价格 520 以下为小额区，520 及以上为豪华区。优先用 App.I.gifts，为空时用内置兜底。 */
    private List<JSONObject> giftsOf(boolean lux) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray src = App.I.gifts;
        // Partitions the server catalogue by price: 199 goes to the small tab and 520 to the
        // luxury tab. Entries without a price count as 0 and go to the small tab.
        if (src != null && src.length() > 0) {
            for (int i = 0; i < src.length(); i++) {
                JSONObject g = src.optJSONObject(i); if (g == null) continue;
                int price = g.optInt("price", 0);
                boolean isLux = price >= 520;
                if (isLux == lux) out.add(g);
            }
        }
        // The built-in list is used per tab whenever the catalogue gives that tab nothing. For
        // example, a catalogue with only cheap gifts still gets built-in luxury gifts on the
        // luxury tab.
        if (out.isEmpty()) {
            // 内置兜底礼物列表
            String[][] def = {
                {"g1", "小心心", "💗", "10"}, {"g6", "甜梦棒棒糖", "🍭", "29"}, {"g5", "深夜咖啡", "☕", "52"},
                {"g2", "猫爪印", "🐾", "66"}, {"g3", "星河玫瑰", "🌹", "99"}, {"g4", "音符麦克", "🎤", "199"},
                {"g12", "钻石猫", "🐱", "520"}, {"g11", "皇冠", "👑", "666"}, {"g7", "月光摩天轮", "🎡", "888"},
                {"g8", "心动城堡", "🏰", "1888"}, {"g9", "极光之翼", "🦋", "2999"}, {"g10", "星海之约", "🌌", "9999"}
            };
            for (String[] d : def) {
                int price = Integer.parseInt(d[3]);
                // Same 520 split as the catalogue path; the built-in set has six gifts on each
                // side.
                if ((price >= 520) == lux) {
                    try {
                        JSONObject g = new JSONObject(); g.put("id", d[0]); g.put("name", d[1]);
                        g.put("icon", d[2]); g.put("price", price); out.add(g);
                    } catch (Exception ignored) {}
                }
            }
        }
        return out;
    }

    /**
     * Index `i` picks one of the three chips: it highlights that chip, dims the others, and maps
     * the index through the current tab's table.
     */
    private void setQty(int i) {
        TextView[] arr = new TextView[]{q1, q2, q3};
        for (int j = 0; j < 3; j++) {
            boolean on = (j == i);
            arr[j].setBackgroundResource(on ? R.drawable.bg_chip_on : R.drawable.bg_pill);
            arr[j].setTextColor(on ? 0xFFFFFFFF : 0xFFB8B3C4);
        }
        int[] qvals = lux ? new int[]{1, 5, 20} : new int[]{1, 10, 66};
        // The index is clamped to 0..2. On the luxury tab, `i` = 2 gives a quantity of 20.
        qty = qvals[Math.max(0, Math.min(2, i))];
    }

    private void doSend() {
        // Ignored while a request is pending or when no gift is selected.
        if (sending || selected == null) return;
        sending = true; send.setAlpha(0.6f);
        JSONObject body = new JSONObject();
        try {
            body.put("hostKey", hostKey);
            body.put("giftId", selected.optString("id"));
            body.put("qty", qty);
            body.put("scene", scene);
            if (roomId > 0) body.put("roomId", roomId);
        } catch (Exception ignored) {}
        App.I.api.post("/gifts/send", body, new Api.Cb() {
            @Override public void ok(JSONObject j) {
                // The alpha reset re-enables the visual state before any other work.
                sending = false; send.setAlpha(1f);
                // 用返回的 user 同步本地钻石/魅力
                if (App.I.user != null) {
                    JSONObject u = j.optJSONObject("user");
                    if (u != null) {
                        try {
                            // A field missing from the response keeps the current cached value.
                            App.I.user.put("diamonds", u.optString("diamonds", App.I.user.optString("diamonds")));
                            App.I.user.put("charm", u.optString("charm", App.I.user.optString("charm")));
                        } catch (Exception ignored) {}
                    }
                }
                // The sheet closes before the callback runs; the callback still receives the
                // `selected` gift and `qty` values.
                dismiss();
                if (callback != null) callback.onSent(selected, qty);
            }
            @Override public void err(String m) {
                sending = false; send.setAlpha(1f); Ui.toast(getContext(), m);
            }
        });
    }

    /* ===== 礼物网格适配器 ===== */
    static class Holder extends RecyclerView.ViewHolder {
        TextView icon, name, price;
        Holder(@NonNull View v) { super(v); icon = v.findViewById(R.id.icon); name = v.findViewById(R.id.name); price = v.findViewById(R.id.price); }
    }
    private class Adapter extends RecyclerView.Adapter<Holder> {
        private final List<JSONObject> data = new ArrayList<>();
        /**
         * Copies the given list into the adapter's own list and rebinds every cell.
         */
        void setData(List<JSONObject> d) { data.clear(); data.addAll(d); notifyDataSetChanged(); }
        @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup p, int vt) {
            return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_gift, p, false));
        }
        @Override public int getItemCount() { return data.size(); }
        @Override public void onBindViewHolder(@NonNull Holder h, int i) {
            JSONObject g = data.get(i);
            h.icon.setText(g.optString("icon", "🎁"));
            h.name.setText(g.optString("name", "礼物"));
            h.price.setText(g.optInt("price", 0) + "钻");
            // Selection is matched by `id` rather than by object identity.
            boolean on = selected != null && selected.optString("id").equals(g.optString("id"));
            h.itemView.setBackgroundResource(on ? R.drawable.bg_chip_on : android.R.color.transparent);
            h.itemView.setAlpha(on ? 1f : 0.72f);
            // Tapping a cell replaces `selected` and rebinds the whole grid, so the old highlight
            // is cleared and the new one drawn.
            h.itemView.setOnClickListener(v -> { selected = g; notifyDataSetChanged(); });
        }
    }
}
