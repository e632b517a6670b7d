/*
 * Shows the wallet: diamond balance, earnings, recharge total and a list of records, all from GET
 * /wallet. load runs in onCreate and again in every onResume, so opening the screen makes two
 * requests and returning from RechargeActivity fetches fresh data. Each response replaces the
 * records array, and the adapter reads that array directly for its count and rows.
 */
package asia.sytv14.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {
    private TextView balance, rechargeTotal, earnings;
    private RecyclerView list;
    /**
     * Empty until the first response, so the list shows no rows; it is replaced as a whole, never
     * appended to.
     */
    private JSONArray records = new JSONArray();
    private Adapter adapter;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_wallet);
        balance = findViewById(R.id.balance);
        rechargeTotal = findViewById(R.id.recharge_total);
        earnings = findViewById(R.id.earnings);
        list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter(); list.setAdapter(adapter); list.setItemAnimator(null);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.recharge).setOnClickListener(v -> startActivity(new Intent(this, RechargeActivity.class)));
        load();
    }
    @Override protected void onResume() { super.onResume(); load(); }

    private void load() {
        App.I.api.get("/wallet", new Api.Cb() {
            public void ok(JSONObject j) {
                JSONObject u = j.optJSONObject("user");
                // The three totals stay as they were when the response has no "user" object;
                // missing fields show "0".
                if (u != null) {
                    balance.setText(u.optString("diamonds", "0"));
                    earnings.setText(u.optString("earnings", "0"));
                    rechargeTotal.setText(u.optString("rechargeTotal", "0"));
                }
                JSONArray r = j.optJSONArray("records");
                // Previous records are kept if the response lacks the array, but the list is
                // rebound either way.
                if (r != null) records = r;
                adapter.notifyDataSetChanged();
            }
            public void err(String m) { Ui.toast(WalletActivity.this, m); }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        TextView title, sub, amount, time;
        Holder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            sub = v.findViewById(R.id.sub);
            amount = v.findViewById(R.id.amount);
            time = v.findViewById(R.id.time);
        }
    }
    private class Adapter extends RecyclerView.Adapter<Holder> {
        public Holder onCreateViewHolder(ViewGroup p, int t) {
            return new Holder(LayoutInflater.from(p.getContext()).inflate(R.layout.item_record, p, false));
        }
        public int getItemCount() { return records.length(); }
        public void onBindViewHolder(Holder h, int pos) {
            // A non-object entry leaves the recycled row unbound, so it may still show an earlier
            // row's texts.
            JSONObject r = records.optJSONObject(pos);
            if (r == null) return;
            h.title.setText(r.optString("title"));
            h.sub.setText(r.optString("sub"));
            h.time.setText(r.optString("time"));
            String amt = r.optString("amount");
            h.amount.setText(amt);
            // Color depends only on a leading "+": "+100" is green, while "-50" or an unsigned
            // "50" is pink; the text is shown exactly as sent.
            h.amount.setTextColor(amt.startsWith("+") ? 0xFF3EE6A5 : 0xFFFF7AB3);
        }
    }
}
