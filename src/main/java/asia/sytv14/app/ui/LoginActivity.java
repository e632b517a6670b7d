/*
 * Signs the user in either with a phone number plus a texted code or as a guest, then loads
 * startup data and opens MainActivity. Both routes end in onAuthed, which stores the token,
 * connects the socket and requests /bootstrap. The busy flag set through setBusy keeps a second
 * login or guest request from starting while one is in flight.
 */
package asia.sytv14.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import asia.sytv14.app.Api;
import asia.sytv14.app.App;
import asia.sytv14.app.R;
import asia.sytv14.app.Ui;

import org.json.JSONObject;

/**
 * 登录页：手机号 + 验证码 / 一键游客体验。
 */
public class LoginActivity extends AppCompatActivity {
    private EditText phone, code;
    private TextView loginBtn, sendCode, guestBtn;
    private CheckBox agree;
    /**
     * True while a login or guest request is pending; every failure path clears it, and on success
     * the activity finishes instead.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_login);

        phone = findViewById(R.id.phone);
        code = findViewById(R.id.code);
        loginBtn = findViewById(R.id.login_btn);
        sendCode = findViewById(R.id.send_code);
        guestBtn = findViewById(R.id.guest_btn);
        agree = findViewById(R.id.agree);

        sendCode.setOnClickListener(v -> requestCode());
        loginBtn.setOnClickListener(v -> login());
        guestBtn.setOnClickListener(v -> guestLogin());
    }

    private void requestCode() {
        String p = phone.getText().toString().trim();
        // Accepts exactly eleven digits starting with 1 after trimming, so a number written with a
        // leading plus sign is rejected.
        if (!p.matches("1\\d{10}")) { Ui.toast(this, "请输入正确的手机号"); return; }
        JSONObject body = new JSONObject();
        try { body.put("phone", p); } catch (Exception ignored) {}
        sendCode.setText("发送中…");
        App.I.api.post("/auth/send-code", body, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                sendCode.setText("重新获取");
                // The code from the reply, or 8888 when the field is absent, is put into the code
                // field and shown in the toast.
                String demo = d.optString("demoCode", "8888");
                code.setText(demo);
                Ui.toast(LoginActivity.this, "验证码已发送：" + demo);
            }
            @Override public void err(String message) {
                sendCode.setText("获取验证码");
                Ui.toast(LoginActivity.this, message);
            }
        });
    }

    private void login() {
        if (busy) return;
        String p = phone.getText().toString().trim();
        String c = code.getText().toString().trim();
        if (!p.matches("1\\d{10}")) { Ui.toast(this, "请输入正确的手机号"); return; }
        if (TextUtils.isEmpty(c)) { Ui.toast(this, "请输入验证码"); return; }
        // Agreement is checked last, only after both fields pass.
        if (!agree.isChecked()) { Ui.toast(this, "请先同意用户协议"); return; }
        JSONObject body = new JSONObject();
        try { body.put("phone", p); body.put("code", c); } catch (Exception ignored) {}
        setBusy(true, "登录中…");
        App.I.api.post("/auth/login", body, new Api.Cb() {
            @Override public void ok(JSONObject d) { onAuthed(d); }
            @Override public void err(String message) { setBusy(false, "登 录"); Ui.toast(LoginActivity.this, message); }
        });
    }

    private void guestLogin() {
        if (busy) return;
        setBusy(true, "进入中…");
        App.I.api.post("/auth/guest", new JSONObject(), new Api.Cb() {
            @Override public void ok(JSONObject d) { onAuthed(d); }
            @Override public void err(String message) { setBusy(false, "登 录"); Ui.toast(LoginActivity.this, message); }
        });
    }

    private void onAuthed(JSONObject d) {
        String token = d.optString("token", "");
        // A reply without a token counts as a failure and restores the login button.
        if (token.isEmpty()) { setBusy(false, "登 录"); Ui.toast(this, "登录失败，请重试"); return; }
        // The token is stored before the socket connects and before /bootstrap is requested.
        App.I.setToken(token);
        App.I.ws.connect();
        App.I.api.get("/bootstrap", new Api.Cb() {
            @Override public void ok(JSONObject d) {
                App.I.applyBootstrap(d);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
            @Override public void err(String message) {
                // On a bootstrap failure the token from the login reply is set again and
                // MainActivity still opens; it calls reload itself when App.I.bootstrap is null.
                App.I.setToken(d.optString("token", ""));
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Enables or disables both the login and guest buttons but writes the label only on the login
     * button.
     */
    private void setBusy(boolean b, String t) {
        busy = b; loginBtn.setEnabled(!b); guestBtn.setEnabled(!b);
        loginBtn.setText(t); loginBtn.setAlpha(b ? 0.6f : 1f);
    }
}
