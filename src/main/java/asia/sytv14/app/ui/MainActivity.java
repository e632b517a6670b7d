/*
 * Hosts the four bottom tabs, each a fragment created on first selection and afterwards only
 * hidden or shown, and listens on the socket for incoming call invitations. onCreate sends users
 * who are not logged in to LoginActivity, restores fragments by tag, selects the first tab and
 * registers callListener, which onDestroy removes. Startup data comes from App.I.bootstrap or,
 * when that is absent, from reload. onResume reconnects the socket and refreshes the visible tab.
 * An accepted invitation opens CallActivity, and a declined one sends a call:decline message with
 * the call id.
 */
package asia.sytv14.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;
import asia.sytv14.app.Ws;

import org.json.JSONObject;

/**
 * 主界面：底部自定义 4 Tab（首页 / 发现 / 消息 / 我的），四个 Fragment 单例复用。
 * 同时负责监听来电信令（call:incoming）弹窗接听。
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The index matches tags and the nav arrays: 0 home, 1 moments, 2 messages, 3 profile. Each
     * entry stays null until its tab is first shown or restored.
     */
    private final Fragment[] frags = new Fragment[4];
    private final String[] tags = {"f_home", "f_discover", "f_message", "f_me"};
    /**
     * Starts at -1 so the first select(0) is not skipped by the same-tab check, and so
     * refreshCurrent does nothing before a tab exists.
     */
    private int tab = -1;

    private View[] navItems;
    private ImageView[] navIcons;
    private TextView[] navTexts;

    private final Ws.Listener callListener = new Ws.Listener() {
        @Override public void on(JSONObject data) { showIncoming(data); }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Returns before setContentView, so the nav arrays stay null and no call listener is
        // registered.
        if (!App.I.loggedIn()) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        setContentView(R.layout.activity_main);

        navItems = new View[]{ findViewById(R.id.nav_home), findViewById(R.id.nav_discover),
                findViewById(R.id.nav_message), findViewById(R.id.nav_me) };
        navIcons = new ImageView[]{ findViewById(R.id.nav_home_icon), findViewById(R.id.nav_discover_icon),
                findViewById(R.id.nav_message_icon), findViewById(R.id.nav_me_icon) };
        navTexts = new TextView[]{ findViewById(R.id.nav_home_text), findViewById(R.id.nav_discover_text),
                findViewById(R.id.nav_message_text), findViewById(R.id.nav_me_text) };

        for (int i = 0; i < navItems.length; i++) {
            final int idx = i;
            navItems[i].setOnClickListener(v -> select(idx));
        }
        // Fragments that a recreated activity gets back are found by their tags, so that select
        // shows them and adds no second copy.
        for (int i = 0; i < 4; i++) frags[i] = getSupportFragmentManager().findFragmentByTag(tags[i]);
        select(0);

        App.I.ws.on("call:incoming", callListener);

        // When bootstrap data already exists the socket is just connected; otherwise reload
        // connects it once the data arrives.
        if (App.I.bootstrap == null) reload();
        else App.I.ws.connect();
    }

    @Override protected void onResume() {
        super.onResume();
        App.I.ws.connect();
        // Refreshes only once bootstrap data exists; before that, reload refreshes the tab when it
        // completes.
        if (App.I.bootstrap != null) refreshCurrent();
        updateNav();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        App.I.ws.off("call:incoming", callListener);
    }

    /** 拉取最新数据并刷新当前页 */
    public void reload() {
        App.I.api.get("/bootstrap", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                App.I.applyBootstrap(d);
                App.I.ws.connect();
                refreshCurrent();
                updateNav();
            }
            @Override public void err(String message) {
                Ui.toast(MainActivity.this, message);
                // Errors whose message contains the words for login or account log the user out
                // and return to the login screen; any other error only shows a toast.
                if (message.contains("登录") || message.contains("账号")) {
                    App.I.logout();
                    startActivity(new Intent(MainActivity.this, LoginActivity.class));
                    finish();
                }
            }
        });
    }

    private void refreshCurrent() {
        if (tab < 0) return;
        Fragment f = frags[tab];
        // Only a fragment that is attached and implements Refreshable is refreshed, and any
        // exception from its refresh is swallowed.
        if (f instanceof Refreshable && f.isAdded()) { try { ((Refreshable) f).refresh(); } catch (Exception ignored) {} }
    }

    /**
     * Hides every other created fragment, then adds the target under its tag the first time or
     * shows it later. For example, going from tab 0 to tab 2 for the first time hides home and
     * adds messages.
     */
    private void select(int idx) {
        if (idx == tab) return;
        FragmentTransaction t = getSupportFragmentManager().beginTransaction().setReorderingAllowed(true);
        for (int i = 0; i < 4; i++) if (frags[i] != null && i != idx) t.hide(frags[i]);
        if (frags[idx] == null) {
            frags[idx] = create(idx);
            t.add(R.id.container, frags[idx], tags[idx]);
        } else {
            t.show(frags[idx]);
        }
        // Lets the commit run even after state is saved, at the cost that the change can be lost
        // if the activity is recreated.
        t.commitAllowingStateLoss();
        tab = idx;
        updateNav();
    }

    private Fragment create(int idx) {
        switch (idx) {
            case 1: return new MomentsFragment();
            case 2: return new MessagesFragment();
            case 3: return new ProfileFragment();
            default: return new HomeFragment();
        }
    }

    private void updateNav() {
        int active = Color.parseColor("#FF4D8D");
        int inactive = Color.parseColor("#6F6A7D");
        for (int i = 0; i < navItems.length; i++) {
            boolean on = (i == tab);
            navIcons[i].setColorFilter(on ? active : inactive);
            navTexts[i].setTextColor(on ? active : inactive);
            navItems[i].setAlpha(on ? 1f : 0.85f);
        }
    }

    /* ---------- 来电弹窗 ---------- */
    private void showIncoming(JSONObject d) {
        // No dialog is built once the activity is finishing.
        if (isFinishing()) return;
        int callId = d.optInt("callId");
        String mode = d.optString("mode", "video");
        JSONObject from = d.optJSONObject("from");
        // A missing from object gives a default name and an empty avatar, host key and uid.
        String fromName = from != null ? from.optString("name", "闪猫用户") : "闪猫用户";
        String fromAv = from == null ? "" : from.optString("avatar", "");
        String peerHostKey = from == null ? "" : from.optString("hostKey", "");
        String fromUid = from == null ? "" : from.optString("uid", "");

        new AlertDialog.Builder(this)
                .setTitle(fromName + " 邀请你" + ("voice".equals(mode) ? "语音" : "视频") + "通话")
                .setMessage("接听后开始计费，请确认环境安全")
                .setCancelable(false)
                .setPositiveButton("接听", (dlg, w) ->
                        CallActivity.start(MainActivity.this, callId, mode, fromName, fromAv,
                                peerHostKey, fromUid, 0, false, true))
                .setNegativeButton("拒绝", (dlg, w) -> {
                    // The decline goes over the socket rather than the HTTP api and carries only
                    // the type and callId.
                    JSONObject body = new JSONObject();
                    try { body.put("type", "call:decline"); body.put("callId", callId); } catch (Exception ignored) {}
                    App.I.ws.send(body);
                })
                .show();
    }
}
