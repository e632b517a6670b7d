/*
 * Shows the signed-in user's profile card and routes to live streaming, party rooms, wallet,
 * recharge, logout and an about dialog. Stats come from App.I.user each time refresh runs,
 * starting in onCreateView. Going live runs a dialog that collects a title and mode, then
 * startLive posts /live/start and hands the returned room id, WHIP address and stream key to
 * LiveActivity as anchor. openParty prefers the cached App.I.rooms and fetches /rooms only when
 * that cache is empty.
 */
package asia.sytv14.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

/** “我的”：顶部资料卡 + 开始直播 + 功能列表。 */
public class ProfileFragment extends Fragment implements Refreshable {

    private ImageView avatar;
    private TextView name, uid, level, diamonds, charm, earnings;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        avatar = v.findViewById(R.id.avatar);
        name = v.findViewById(R.id.name);
        uid = v.findViewById(R.id.uid);
        level = v.findViewById(R.id.level);
        diamonds = v.findViewById(R.id.diamonds);
        charm = v.findViewById(R.id.charm);
        earnings = v.findViewById(R.id.earnings);

        v.findViewById(R.id.row_golive).setOnClickListener(x -> startLiveDialog());
        v.findViewById(R.id.row_party).setOnClickListener(x -> openParty());
        v.findViewById(R.id.row_wallet).setOnClickListener(x -> startActivity(new Intent(getContext(), WalletActivity.class)));
        v.findViewById(R.id.row_recharge).setOnClickListener(x -> startActivity(new Intent(getContext(), RechargeActivity.class)));
        v.findViewById(R.id.row_settings).setOnClickListener(x -> showAbout());
        v.findViewById(R.id.settings).setOnClickListener(x -> showAbout());
        v.findViewById(R.id.logout).setOnClickListener(x -> new AlertDialog.Builder(getContext())
                .setTitle("退出登录")
                .setMessage("确定要退出当前账号吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (dialog, which) -> {
                    // After logout the login screen is started and the host activity finished, so
                    // back does not return to the signed-in screens.
                    App.I.logout();
                    startActivity(new Intent(getContext(), LoginActivity.class));
                    if (getActivity() != null) getActivity().finish();
                })
                .show());
        refresh();
        return v;
    }

    @Override public void refresh() {
        // Returns early while the fragment has no context, which Glide.with needs.
        if (getContext() == null) return;
        Glide.with(getContext()).load(App.I.userAvatar()).centerCrop().placeholder(R.color.panel).into(avatar);
        name.setText(App.I.userName());
        JSONObject me = App.I.user;
        // When no user is cached, the stat views keep whatever text the layout gives them.
        if (me != null) {
            uid.setText("ID " + me.optString("uid", "") + " · " + (me.optBoolean("isHost") ? "认证主播" : "闪猫用户"));
            level.setText("Lv." + me.optInt("level", 1));
            diamonds.setText(me.optString("diamonds", "0"));
            charm.setText(me.optString("charm", "0"));
            earnings.setText(me.optString("earnings", "0"));
        }
    }

    /** 发起开播：输入标题 -> 让主播选语音房/视频房 -> 服务器返回 WHIP 推流地址。 */
    private void startLiveDialog() {
        final EditText et = new EditText(getContext());
        et.setHint("给直播间起个标题");
        et.setText("今晚，只想和你聊聊天");
        et.setTextColor(0xFFF7F3FF);
        et.setHintTextColor(0xFF6F6A7D);
        int pad = Ui.dp(getContext(), 18f);
        et.setPadding(pad, pad, pad, pad);
        // The room cover is the user's avatar value, or a bundled default when no user is cached
        // or the avatar key is missing.
        final String cover = App.I.user != null ? App.I.user.optString("avatar", "assets/host1b.jpg") : "assets/host1b.jpg";
        // The neutral button starts a voice room and the positive one a video room; both pass the
        // trimmed title.
        new AlertDialog.Builder(getContext())
                .setTitle("开始直播")
                .setMessage("开播后观众可进入直播间观看，礼物收益自动结算")
                .setView(et)
                .setNegativeButton("取消", null)
                .setNeutralButton("语音开播", (d, w) -> startLive(et.getText().toString().trim(), cover, "voice"))
                .setPositiveButton("视频开播", (d, w) -> startLive(et.getText().toString().trim(), cover, "video"))
                .show();
    }

    private void startLive(String title, String cover, String mode) {
        JSONObject body = new JSONObject();
        // A title left blank after trimming is replaced with the same default the field is
        // prefilled with; put failures are discarded.
        try { body.put("title", title.isEmpty() ? "今晚，只想和你聊聊天" : title); body.put("cover", cover); body.put("mode", mode); } catch (Exception ignored) {}
        Ui.toast(getContext(), "正在创建直播间…");
        App.I.api.post("/live/start", body, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                // Passes the stored App.I.bootstrap back through applyBootstrap before opening the
                // anchor screen; the mode passed on is the one the user picked, while title and
                // cover come from the server's reply.
                App.I.applyBootstrap(App.I.bootstrap);
                LiveActivity.startAnchor(getContext(), d.optInt("roomId"), d.optString("whip"),
                        d.optString("streamKey"), mode, d.optString("title"), d.optString("cover"));
            }
            @Override public void err(String m) { Ui.toast(getContext(), m); }
        });
    }

    /** 进派对房：取第一个房间。 */
    private void openParty() {
        JSONArray rooms = App.I.rooms;
        // App.I.rooms is read without a null check, so it must already hold an array; a non-empty
        // cache opens its first room with no request.
        if (rooms.length() > 0) {
            JSONObject r = rooms.optJSONObject(0);
            PartyActivity.start(getContext(), r.optInt("id"), r.optString("name"));
            return;
        }
        App.I.api.get("/rooms", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                JSONArray arr = d.optJSONArray("rooms");
                // An absent or empty rooms list only shows a toast; otherwise the fetched list is
                // cached so the next tap skips the request.
                if (arr == null || arr.length() == 0) { Ui.toast(getContext(), "暂时没有派对房"); return; }
                App.I.rooms = arr;
                JSONObject r = arr.optJSONObject(0);
                PartyActivity.start(getContext(), r.optInt("id"), r.optString("name"));
            }
            @Override public void err(String m) { Ui.toast(getContext(), m); }
        });
    }

    private void showAbout() {
        // Static information dialog; both settings entries open it.
        new AlertDialog.Builder(getContext())
                .setTitle("关于闪猫直播")
                .setMessage("版本：2.3.0 原生安卓版\n\n"
                        + "1V1 视频语聊 · 主播开播推流 · 派对语音房\n"
                        + "轮播推荐 · 贡献榜 · 连击特效 · 麦位光效 · 房主管理 · 背景音乐")
                .setPositiveButton("知道了", null)
                .show();
    }
}
