/*
 * Shows one anchor's profile, found by the key passed in the launch intent, and offers follow,
 * share, chat, gift and call actions. onCreate fills every view from the anchor JSON that
 * App.I.findAnchor returns. When no anchor is found it closes the screen with a toast, so later
 * handlers can read anchor without a null check. Follow state lives in the follows array of
 * App.I.user; toggleFollow posts to the server, replaces that array with the reply and redraws the
 * button through updateFollow. Calls and gifts go through server requests and hand off to
 * CallActivity or the gift sheet, and gift effects play on the fx view.
 */
package asia.sytv14.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;
import asia.sytv14.app.view.LuxuryFxView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

/** 主播主页 */
public class HostActivity extends AppCompatActivity {
    /**
     * Key from the launch intent; it is sent with every server request here and matched against
     * the follows array.
     */
    private String hostKey;
    /**
     * Stays null only when the lookup fails, and in that case the activity finishes before any
     * listener is set.
     */
    private JSONObject anchor;

    private LuxuryFxView fx;
    private TextView follow;

    /**
     * Launch helper; the extra name must match the one read in onCreate.
     */
    public static void start(Context c, String hostKey) {
        Intent i = new Intent(c, HostActivity.class);
        i.putExtra("hostKey", hostKey);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_host);

        hostKey = getIntent().getStringExtra("hostKey");
        anchor = App.I.findAnchor(hostKey);
        fx = findViewById(R.id.fx);
        ImageView cover = findViewById(R.id.cover);
        TextView name = findViewById(R.id.name), price = findViewById(R.id.price),
                charmTag = findViewById(R.id.charm_tag), onlineTag = findViewById(R.id.online_tag),
                statCharm = findViewById(R.id.stat_charm), statLevel = findViewById(R.id.stat_level),
                statState = findViewById(R.id.stat_state), intro = findViewById(R.id.intro);
        follow = findViewById(R.id.follow);

        // Checked after the view lookups but before any listener is attached, so no click can
        // reach a null anchor.
        if (anchor == null) { Ui.toast(this, "主播资料加载失败"); finish(); return; }

        Glide.with(this).load(App.I.siteUrl(anchor.optString("avatar"))).centerCrop().into(cover);
        name.setText(anchor.optString("name", "闪猫主播"));
        price.setText(anchor.optInt("price", 0) + " 钻石 / 分钟");
        charmTag.setText("魅力 " + anchor.optString("charm", "0"));

        // One online flag drives the tag text, tag colour, tag background and the state stat
        // together; a missing field counts as away.
        boolean online = anchor.optBoolean("online", false);
        onlineTag.setText(online ? "在线" : "暂离");
        onlineTag.setTextColor(online ? 0xFF3EE6A5 : 0xFFA9A3B8);
        onlineTag.setBackgroundResource(online ? R.drawable.bg_tag_online : R.drawable.bg_pill);

        statCharm.setText(anchor.optString("charm", "0"));
        statLevel.setText("Lv." + anchor.optInt("level", 1));
        statState.setText(online ? "可通话" : "留言");
        statState.setTextColor(online ? 0xFF3EE6A5 : 0xFFFFCE6B);

        intro.setText("嗨，我是" + anchor.optString("name", "主播") + "。\n\n" +
                "很高兴在这里遇见你。可以点下方「视频通话」和我面对面聊天，也可以先发消息打个招呼。\n\n" +
                "直播间的每一份礼物，都会被好好记住。");

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.share).setOnClickListener(v -> {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("text/plain");
            it.putExtra(Intent.EXTRA_TEXT, "我在闪猫直播发现了主播「" + anchor.optString("name") + "」，快来一起聊天吧 https://app.example");
            startActivity(Intent.createChooser(it, "分享主播"));
        });
        findViewById(R.id.call_video).setOnClickListener(v -> startCall("video"));
        findViewById(R.id.call_voice).setOnClickListener(v -> startCall("voice"));
        findViewById(R.id.chat_btn).setOnClickListener(v -> ChatActivity.start(this, hostKey, anchor.optString("name"), anchor.optString("avatar")));
        findViewById(R.id.gift_btn).setOnClickListener(v -> openGift());

        updateFollow();
        follow.setOnClickListener(v -> toggleFollow());
    }

    /**
     * Scans the user's follows array for hostKey; with no user, no array or a null key, the button
     * shows the not-followed text.
     */
    private void updateFollow() {
        JSONArray fs = App.I.user == null ? null : App.I.user.optJSONArray("follows");
        boolean yes = false;
        if (fs != null) for (int i = 0; i < fs.length(); i++) if (hostKey != null && hostKey.equals(fs.optString(i))) { yes = true; break; }
        follow.setText(yes ? "已关注" : "+ 关注");
        follow.setTextColor(yes ? 0xFFA9A3B8 : 0xFFFF7AB3);
    }

    private void toggleFollow() {
        JSONObject body = new JSONObject();
        try { body.put("hostKey", hostKey); } catch (Exception ignored) {}
        App.I.api.post("/follow", body, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // The reply's follows array replaces the cached one on App.I.user, so updateFollow
                // draws server state; the toast follows the reply's followed flag, not the old
                // button text.
                if (App.I.user != null) { JSONArray fs = d.optJSONArray("follows"); if (fs != null) try { App.I.user.put("follows", fs); } catch (Exception ignored) {} }
                updateFollow();
                Ui.toast(HostActivity.this, d.optBoolean("followed") ? "关注成功" : "已取消关注");
            }
            @Override public void err(String message) { Ui.toast(HostActivity.this, message); }
        });
    }

    private void startCall(String mode) {
        JSONObject body = new JSONObject();
        try { body.put("hostKey", hostKey); body.put("mode", mode); } catch (Exception ignored) {}
        App.I.api.post("/calls/start", body, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                int callId = d.optInt("callId");
                // With no simulated field in the reply, the value is the inverse of hostOnline:
                // hostOnline true gives false, and with neither field present it is true.
                boolean simulated = d.optBoolean("simulated", !d.optBoolean("hostOnline", false));
                // Falls back to the profile's per-minute price, then to 0.
                int price = d.optInt("price", anchor.optInt("price", 0));
                JSONObject host = d.optJSONObject("host");
                // The peer uid is empty when the reply carries no host object.
                String peerUid = host == null ? "" : host.optString("uid");
                CallActivity.start(HostActivity.this, callId, mode,
                        anchor.optString("name"), anchor.optString("avatar"),
                        hostKey, peerUid, price, simulated, false);
            }
            @Override public void err(String message) {
                Ui.toast(HostActivity.this, message);
                // A server message that mentions diamonds also opens the recharge screen after the
                // toast.
                if (message.contains("钻石")) startActivity(new Intent(HostActivity.this, RechargeActivity.class));
            }
        });
    }

    private void openGift() {
        GiftSheetDialog sheet = new GiftSheetDialog(this, hostKey, anchor.optString("name"), "host", 0, new GiftSheetDialog.OnGiftSent() {
            @Override public void onSent(JSONObject gift, int count) {
                Ui.toast(HostActivity.this, "已送出 " + gift.optString("name") + " ×" + count);
                int p = gift.optInt("price", 0);
                // Only gifts priced 520 or more play an effect, and the level steps at 1500 and
                // 9000: a price of 2000 gives level 2, and 9000 gives 3. The price checked is that
                // of one gift, not multiplied by count.
                if (p >= 520) {
                    // 特效等级：1 普通 / 2 高级 / 3 顶级
                    int lv = p >= 1500 ? (p >= 9000 ? 3 : 2) : 1;
                    fx.play(gift.optString("icon"), gift.optString("name") + " ×" + count, lv);
                }
            }
        });
        sheet.show();
    }
}
