/*
 * Lets the user pick a recharge preset from a two-column grid and submit it as a payment order.
 * The payment config cached in App.I.payment is shown at once, then replaced by the /pay/config
 * response, which is also written back to that cache. The adapter reads the "presets" array from
 * the current payment object on every call, so swapping payment and calling notifyDataSetChanged
 * redraws the grid. Submitting posts the selected preset index to /wallet/recharge, and the
 * returned order is shown in a dialog with the configured QR image.
 */
package asia.sytv14.app.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeActivity extends AppCompatActivity {
    private TextView balance, note, pay;
    private RecyclerView grid;
    /**
     * Starts as an empty object so the adapter reports zero presets and the texts fall back to
     * their defaults until a config arrives.
     */
    private JSONObject payment = new JSONObject();
    /**
     * Index into the presets array, sent to the server as "index"; 0 picks the first preset by
     * default.
     */
    private int selected = 0;
    /**
     * True while a recharge request is in flight, so repeated taps on pay send only one request
     * until ok or err clears it.
     */
    private boolean busy = false;
    private Adapter adapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_recharge);
        balance = findViewById(R.id.balance);
        note = findViewById(R.id.note);
        pay = findViewById(R.id.pay);
        grid = findViewById(R.id.grid);
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        // With the item animator removed, the full rebind on each selection tap redraws the cells
        // without change animations.
        adapter = new Adapter(); grid.setAdapter(adapter); grid.setItemAnimator(null);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        pay.setOnClickListener(v -> submit());
        loadConfig();
    }

    private void loadConfig() {
        // A cached config is shown immediately, but the request still runs, so applyConfig can run
        // twice: once from the cache, once from the server.
        if (App.I.payment != null) { payment = App.I.payment; applyConfig(); }
        App.I.api.get("/pay/config", new Api.Cb() {
            public void ok(JSONObject j) {
                JSONObject p = j.optJSONObject("payment");
                // The current config is replaced only when the response carries a "payment"
                // object; otherwise the earlier one stays.
                if (p != null) { payment = p; App.I.payment = p; applyConfig(); }
            }
            public void err(String m) { Ui.toast(RechargeActivity.this, m); }
        });
    }

    private void applyConfig() {
        // Balance comes from the cached App.I.user and shows "0" when there is no user or no
        // diamonds field.
        balance.setText("余额 " + (App.I.user != null ? App.I.user.optString("diamonds", "0") : "0") + " 钻");
        note.setText(payment.optString("note", "扫码支付后等待管理员审核到账"));
        adapter.notifyDataSetChanged();
    }

    private void submit() {
        if (busy) return;
        JSONArray presets = payment.optJSONArray("presets");
        // Blocks submission before presets load or when the selection is past the end, e.g. an
        // empty array with selected 0.
        if (presets == null || presets.length() <= selected) { Ui.toast(this, "充值档位加载中，请稍后"); return; }
        busy = true; pay.setText("提交中…");
        JSONObject body = new JSONObject();
        // put can declare JSONException, which is why it sits in a try; an int index is stored as
        // given.
        try { body.put("index", selected); } catch (Exception ignore) {}
        App.I.api.post("/wallet/recharge", body, new Api.Cb() {
            // Both callbacks clear busy and restore the button label before anything else, so a
            // failed request can be retried.
            public void ok(JSONObject j) { busy = false; pay.setText("立即充值"); showQr(j); }
            public void err(String m) { busy = false; pay.setText("立即充值"); Ui.toast(RechargeActivity.this, m); }
        });
    }

    private void showQr(JSONObject order) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        box.setPadding(pad, pad, pad, pad);

        TextView info = new TextView(this);
        // optInt yields 0 for a missing amount or diamonds field, so a bare response shows "¥0"
        // and "0".
        info.setText("订单金额 ¥" + order.optInt("amount") + " · 到账 " + order.optInt("diamonds") + " 钻石");
        info.setTextColor(0xFFF7F3FF);
        info.setTextSize(13);
        box.addView(info);

        String qrUrl = payment.optString("qrUrl", "");
        // The QR image view is added only when the config has a non-empty qrUrl, which is passed
        // through App.I.siteUrl before Glide loads it.
        if (!qrUrl.isEmpty()) {
            ImageView iv = new ImageView(this);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Ui.dp(this, 210), Ui.dp(this, 210));
            ip.topMargin = Ui.dp(this, 14); ip.gravity = Gravity.CENTER_HORIZONTAL;
            iv.setLayoutParams(ip);
            Glide.with(this).load(App.I.siteUrl(qrUrl)).into(iv);
            box.addView(iv);
        }
        TextView tip = new TextView(this);
        tip.setText(payment.optString("note", "扫码支付后点击「我已支付」，管理员核对到账后自动发放钻石。"));
        tip.setTextColor(0xFFA9A3B8);
        tip.setTextSize(11);
        tip.setPadding(0, Ui.dp(this, 14), 0, 0);
        box.addView(tip);

        // Title defaults to a generic scan-to-pay label when the config has no methodName; the
        // confirm button shows only a toast.
        new AlertDialog.Builder(this)
                .setTitle(payment.optString("methodName", "扫码支付"))
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("我已支付", (d, w) -> Ui.toast(this, "已提交，等待管理员审核到账"))
                .show();
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView diamonds, amount;
        Holder(View v) { super(v); diamonds = v.findViewById(R.id.diamonds); amount = v.findViewById(R.id.amount); }
    }
    private class Adapter extends RecyclerView.Adapter<Holder> {
        public Holder onCreateViewHolder(ViewGroup p, int t) {
            return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_preset, p, false));
        }
        /**
         * Counted from payment on each call, so a newly loaded config with more or fewer presets
         * changes the grid size.
         */
        public int getItemCount() {
            JSONArray a = payment.optJSONArray("presets");
            return a == null ? 0 : a.length();
        }
        public void onBindViewHolder(Holder h, int pos) {
            JSONArray a = payment.optJSONArray("presets");
            JSONObject p = a == null ? null : a.optJSONObject(pos);
            if (p == null) return;
            int bonus = p.optInt("bonus", 0);
            // Diamonds shown include the bonus: diamonds 100, bonus 20 and amount 10 give "120 钻石"
            // and "¥10 · 送20"; with no bonus the suffix is dropped.
            h.diamonds.setText((p.optInt("diamonds") + bonus) + " 钻石");
            h.amount.setText("¥" + p.optInt("amount") + (bonus > 0 ? " · 送" + bonus : ""));
            boolean sel = pos == selected;
            h.itemView.setBackgroundResource(sel ? R.drawable.bg_banner : R.drawable.bg_card);
            h.itemView.setAlpha(sel ? 1f : 0.82f);
            // A tap stores this position and rebinds every cell, so the old choice loses its
            // highlight and alpha in the same pass.
            h.itemView.setOnClickListener(v -> { selected = pos; notifyDataSetChanged(); });
        }
    }
}
