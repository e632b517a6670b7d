/*
 * Plays a one-shot full-view gift broadcast animation. play() stores the icon, name and level,
 * shows the view and runs a linear ValueAnimator that drives t from 0 to 1 over 2.6 to 3.4 s, then
 * hides the view. onDraw derives every layer from t alone: a white flash, corner glows, rotating
 * rays, expanding rings, a particle burst, falling sparkles, the popping icon, a title and the
 * name. Particles and sparkles are randomised once in init and reused on each play. One shared
 * Paint is reused for all layers, so each layer resets shader, style, colour and alpha before
 * drawing.
 */
package asia.sytv14.app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LuxuryFxView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final List<Particle> parts = new ArrayList<>();
    /**
     * Each entry is {x fraction of width, start offset 0 to 0.45, size factor 0.5 to 1.5}.
     */
    private final List<float[]> stars = new ArrayList<>();
    private ValueAnimator animator;
    /**
     * Animation progress from 0 to 1, written by the update listener and read by onDraw.
     */
    private float t = 0;
    private String icon = "💎";
    private String name = "豪华礼物";
    private int level = 1;

    public LuxuryFxView(Context c) { super(c); init(); }
    public LuxuryFxView(Context c, AttributeSet s) { super(c, s); init(); }
    public LuxuryFxView(Context c, AttributeSet s, int d) { super(c, s, d); init(); }

    private void init() {
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        for (int i = 0; i < 34; i++) {
            Particle pp = new Particle();
            pp.angle = (float) (random.nextFloat() * Math.PI * 2);
            pp.speed = .35f + random.nextFloat() * .95f;
            pp.size = 2f + random.nextFloat() * 4.5f;
            pp.color = new int[]{0xFFFFCE6B, 0xFFFF4D8D, 0xFF38D9FF, 0xFFFFFFFF, 0xFFA855F7}[random.nextInt(5)];
            parts.add(pp);
        }
        for (int i = 0; i < 14; i++) stars.add(new float[]{random.nextFloat(), random.nextFloat() * .45f, .5f + random.nextFloat()});
    }

    public void play(String icon, String name, int level) {
        this.icon = icon != null && !icon.isEmpty() ? icon : "💎";
        this.name = name != null ? name : "豪华礼物";
        // Clamped to 1 to 3; for example 5 becomes 3 and 0 becomes 1.
        this.level = Math.max(1, Math.min(3, level));
        setVisibility(VISIBLE);
        // 取消旧动画前先摘掉其结束监听，避免它把刚显示的视图又隐藏
        if (animator != null) { animator.removeAllListeners(); animator.cancel(); }
        t = 0;
        animator = ValueAnimator.ofFloat(0, 1);
        // Level 3 runs 3400 ms, level 2 runs 3000 ms, level 1 runs 2600 ms.
        animator.setDuration(this.level >= 3 ? 3400 : (this.level == 2 ? 3000 : 2600));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(v -> { t = (float) v.getAnimatedValue(); invalidate(); });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) { setVisibility(GONE); }
        });
        animator.start();
        invalidate();
    }

    /**
     * True only while the view is shown and its animator is still running.
     */
    public boolean isPlaying() { return getVisibility() == VISIBLE && animator != null && animator.isRunning(); }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        // Rises linearly to 0.8 by t = 0.16, then falls to 0 at t = 0.51; for example t = 0.08
        // gives 0.4.
        float alpha = t < .16f ? t / .16f * .8f : Math.max(0f, .8f - ((t - .16f) / .35f) * .8f);

        // 白幕闪光：更轻，避免把图形盖死
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha((int) (alpha * 255));
        c.drawRect(0, 0, w, h, paint);

        // 主辉光底：左上紫光 + 右下粉/蓝光
        int glowAlpha = (int)(Math.sin(Math.min(1f, t*1.6f)*Math.PI) * 90);
        if (glowAlpha > 0) {
            // A null positions array spreads the two colour stops evenly from the centre to the
            // radius.
            paint.setShader(new RadialGradient(w*.20f,h*.18f,w*.80f,new int[]{0xFF7C3AED,0x007C3AED},null,Shader.TileMode.CLAMP));
            paint.setAlpha(glowAlpha); c.drawRect(0,0,w,h,paint);
            paint.setShader(new RadialGradient(w*.85f,h*.65f,w*.75f,new int[]{level>=2?0xFFFF4D8D:0xFF38BDF8,0x00000000},null,Shader.TileMode.CLAMP));
            paint.setAlpha(glowAlpha); c.drawRect(0,0,w,h,paint);
        }

        float cx = w / 2f, cy = h * .42f;
        // 旋转光轮
        c.save();
        c.translate(cx, cy);
        // The wheel turns 150 degrees over the whole animation; ten 36-degree steps below spread
        // the rays around the full circle.
        c.rotate(t * 150f);
        for (int i = 0; i < 10; i++) {
            c.rotate(36f);
            paint.setShader(new LinearGradient(0,0,w*.62f,0,new int[]{level>=3?0xAAFFCE6B:0x8838D9FF,0x00000000},null,Shader.TileMode.CLAMP));
            // Ray alpha peaks at 120 when t = 0.25 and is 0 from t = 0.5 onward.
            paint.setAlpha((int)(Math.sin(Math.min(1f,t*2f)*Math.PI)*120));
            c.drawRect(0,-3,w*.62f,3,paint);
        }
        c.restore();

        // 冲击环：金色或青色描边，依次扩散
        for (int i = 0; i < 3; i++) {
            // Rings start at t = 0, 0.11 and 0.22 and finish 1/1.15 ≈ 0.87 later; at t = 0.5, ring
            // 1 has ringT = 0.39 × 1.15 ≈ 0.45.
            float ringT = (t - i * .11f) * 1.15f;
            if (ringT <= 0 || ringT > 1) continue;
            float rr = w * ringT * (level>=3 ? .78f : .62f);
            // The stroke thins from 6.5 px to 2.5 px as the ring grows.
            paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2.5f + (1f-ringT) * 4f);
            paint.setColor(level>=2?0xFFFFCE6B:0xFF38D9FF);
            paint.setAlpha((int)((1f-ringT) * 210));
            c.drawCircle(cx, cy, rr, paint);
        }
        paint.setStyle(Paint.Style.FILL);

        for (Particle pp : parts) {
            float dist = pp.speed * t;
            float x = cx + (float) Math.cos(pp.angle) * dist * w * .55f;
            // The t² term adds a downward drift that reaches 0.12 of the height at t = 1.
            float y = cy + (float) Math.sin(pp.angle) * dist * h * .42f + t * t * h * .12f;
            paint.setColor(pp.color);
            paint.setAlpha((int)((1f - t) * 255));
            // The dot shrinks to 55% of its size by the end.
            c.drawCircle(x, y, pp.size * (1f - t * .45f), paint);
        }

        for (float[] st : stars) {
            float x = st[0] * w + (float) Math.sin(t * 6 + st[1] * 10) * 26;
            // Sparkles fall from an offset start near the top; those past the bottom edge are
            // skipped.
            float y = (t * 1.25f + st[1]) * h * .95f - 40;
            if (y > h) continue;
            // setColor also resets alpha, so the fade must be applied after it.
            paint.setColor(0xFFFFE6A8); paint.setAlpha((int)((1f - t * .7f) * 240));
            c.drawCircle(x, y, 1.2f + st[2] * 1.4f, paint);
            paint.setStrokeWidth(1f); paint.setStyle(Paint.Style.STROKE);
            c.drawLine(x-5, y-8, x, y, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        float pop = Math.min(1f, t * 4.2f);
        // pop reaches 1 at t ≈ 0.24; scale grows from 0.35 to 1.155 at pop 0.7, then settles to
        // about 0.99. After t = 0.9 it is multiplied down, to 0.2 at t = 1.
        float scale = pop < .7f ? .35f + pop * 1.15f : 1.16f - (pop - .7f) * .55f;
        if (t > .9f) scale *= Math.max(0f, 1f - (t - .9f) * 8f);

        // 中心光晕：只画淡淡的圆形光点，不做大面积白色遮罩
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShader(null);
        paint.setColor(0x66FFCE6B);
        paint.setAlpha((int)((1f-t) * 100));
        // The halo radius grows from 0.168 to 0.288 of the width as t goes from 0 to 1.
        c.drawCircle(cx, cy, w*.24f*(.7f+t*.5f), paint);

        // 居中图标：先弹出放大，结尾缩小消失
        c.save();
        c.translate(cx, cy);
        c.scale(scale, scale);
        paint.setShader(null);
        paint.setTextSize(w * .20f);
        paint.setAlpha(255);
        // The baseline sits 0.07 × width below the centre, so the glyph is drawn about the wheel's
        // centre.
        c.drawText(icon, 0, w*.07f, paint);
        c.restore();

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShader(null);
        paint.setTextSize(w * .052f);
        paint.setColor(0xFFFFCE6B);
        // The shadow applies to both the title and the name.
        paint.setShadowLayer(12, 0, 2, 0xCCFF4D8D);
        // The title fades in over the first fifth of the animation.
        paint.setAlpha((int)(Math.min(1f, t*5f) * 255));
        c.drawText(level>=3 ? "神话播报 · 星河之门" : (level==2 ? "典藏播报 · 全场瞩目" : "全服豪华播报"), cx, h*.19f, paint);
        paint.setTextSize(w * .043f); paint.setColor(0xFFFFFFFF);
        float nameY = cy + w*.24f;
        c.drawText(name, cx, nameY, paint);

        // Cleared because the Paint is shared, so the next frame's flash and shapes are drawn
        // without the shadow.
        paint.clearShadowLayer();
    }

    private static class Particle { float angle, speed, size; int color; }
}
