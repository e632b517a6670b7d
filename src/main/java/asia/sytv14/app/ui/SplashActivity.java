/*
 * Opening screen that plays a bundled video while counting down, then moves on. A main-looper
 * Handler ticks once per second, updating the count and skip labels. Both the countdown reaching
 * zero and a tap on skip call finishSplash, which the done flag lets run once; it opens
 * MainActivity or LoginActivity depending on App.I.loggedIn() and closes this screen.
 */
package asia.sytv14.app.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import asia.sytv14.app.App;
import asia.sytv14.app.R;

/* 开屏：全屏循环播放静音视频，6 秒后或点跳过进入主页（未登录则进入登录页） */
public class SplashActivity extends AppCompatActivity {
    private static final int SECONDS = 6;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds remaining; it is decremented before display, so the first tick shows 5 and the sixth
     * tick navigates.
     */
    private int left = SECONDS;
    private TextView countView, skipView;
    /**
     * Set once by finishSplash, it stops later ticks and a second navigation from skip.
     */
    private boolean done = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);
        countView = findViewById(R.id.count);
        skipView = findViewById(R.id.skip);
        FrameLayout box = findViewById(R.id.video_box);
        final VideoView video = new VideoView(this);
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash_dance));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer player) {
                player.setVolume(0f, 0f); // 强制静音
                player.setLooping(true);
                // 视频裁切铺满：VideoView 按父布局尺寸等比放大，多余部分被父布局裁掉（不留黑边）
                ViewGroup parent = (ViewGroup) video.getParent();
                int pw = parent.getWidth(), ph = parent.getHeight();
                int vw = player.getVideoWidth(), vh = player.getVideoHeight();
                // Resizing is skipped if either the parent or the video reports a zero size; the
                // view then keeps its MATCH_PARENT params from addView.
                if (pw > 0 && ph > 0 && vw > 0 && vh > 0) {
                    // The larger ratio fills both axes: parent 1080x2400 with video 1080x1920
                    // gives max(1.0, 1.25) = 1.25, so the view becomes 1350x2400 and 135 px are
                    // cropped on each side.
                    float scale = Math.max(pw / (float) vw, ph / (float) vh);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            Math.round(vw * scale), Math.round(vh * scale));
                    lp.gravity = Gravity.CENTER;
                    video.setLayoutParams(lp);
                }
                video.start();
            }
        });
        box.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishSplash(); }
        });
        // The first tick runs one second after creation; each tick reposts itself until the count
        // reaches zero.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (done) return;
                left -= 1;
                if (left <= 0) {
                    finishSplash();
                } else {
                    countView.setText(String.valueOf(left));
                    skipView.setText("跳过 " + left + "s");
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    private void finishSplash() {
        if (done) return;
        done = true;
        // Removes the pending tick so no callback runs after navigation has started.
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(this, App.I.loggedIn() ? MainActivity.class : LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Clears pending ticks if the screen is destroyed before the countdown ends.
     */
    @Override protected void onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null); }
}
