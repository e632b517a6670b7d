/*
 * Draws an animated backdrop of a solid base colour, four soft radial colour blobs drifting along
 * sine and cosine paths, and optionally faint twinkling stars. Blob gradients are built once per
 * size change with their centre at the origin. Each frame moves them with the one shared Matrix,
 * so no shader is rebuilt per frame. Attach and visibility changes set the running flag and start
 * the loop. scheduleNext posts a delayed invalidate, and onDraw clears the scheduled flag and
 * posts the next frame, so at most one redraw is pending.
 */
package asia.sytv14.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import asia.sytv14.app.R;

import java.util.Random;

/**
 * 动态渐变背景：深色底 + 几个缓慢漂移的柔光色斑 + 少量闪烁星点。
 * <p>
 * 设计要点：
 * <ul>
 *   <li>色斑只用低 alpha 大半径径向渐变，缓慢漂移，像浮动的灯效；</li>
 *   <li>星点亮度起伏很小；</li>
 *   <li>用 canvas+Matrix 平移缩放渐变，每帧不重建 Shader。</li>
 * </ul>
 */
public class AuroraBgView extends View {
    /**
     * Delay between frames passed to scheduleNext; 40 ms gives roughly 25 frames per second.
     */
    private static final int FRAME_MS = 40; // ~25fps

    // 四个色斑的底色（低调霓虹色）
    private static final int[] BLOB_COLORS = {
            0xFFFF4D8D, // 樱桃粉
            0xFF7C3AED, // 紫晶
            0xFF14B8A6, // 青绿
            0xFF2E6BFF  // 宝蓝
    };
    // 各色斑的运动频率/相位（互不相同，避免同步成"一坨"）
    private static final float[] SPEED_X = {0.062f, 0.048f, 0.041f, 0.035f};
    /**
     * Rates are in radians per second of elapsed time t; blob 0 at 0.062 completes one horizontal
     * sweep in about 2π/0.062 ≈ 101 s.
     */
    private static final float[] SPEED_Y = {0.045f, 0.058f, 0.037f, 0.043f};
    private static final float[] PHASE = {0.0f, 1.7f, 3.4f, 5.1f};

    /**
     * Sizes the four parallel star arrays below.
     */
    private static final int STAR_COUNT = 28;

    private final Paint basePaint = new Paint();
    private final Paint blobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    /**
     * One gradient per entry of BLOB_COLORS; these stay null until the view first gets a positive
     * size, which onDraw checks through gradients[0].
     */
    private final RadialGradient[] gradients = new RadialGradient[4];
    /**
     * starX and starY are fractions of width and height (0 to 1), so the layout stretches with the
     * view.
     */
    private final float[] starX = new float[STAR_COUNT];
    private final float[] starY = new float[STAR_COUNT];
    /**
     * Radius in pixels, 0.7 to 1.8.
     */
    private final float[] starR = new float[STAR_COUNT];
    /**
     * Phase offset 0 to 6.28 radians so stars twinkle out of step.
     */
    private final float[] starPhase = new float[STAR_COUNT];

    private int baseColor = 0xFF0B0912;
    /**
     * Upper values are capped at 255 when the gradients are built.
     */
    private int blobAlpha = 38;      // 色斑中心的最大不透明度，克制的"灯效感"
    private boolean stars = true;

    /**
     * Zero means not started yet; it is set only once, so elapsed time keeps running across detach
     * and reattach.
     */
    private long startedAt = 0L;
    private boolean running = false;
    /**
     * Stops a second invalidate being posted while one is already pending.
     */
    private boolean scheduled = false;

    public AuroraBgView(Context context) {
        this(context, null);
    }

    public AuroraBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AuroraBgView);
            baseColor = a.getColor(R.styleable.AuroraBgView_auroraBaseColor, baseColor);
            blobAlpha = a.getInt(R.styleable.AuroraBgView_auroraBlobAlpha, blobAlpha);
            stars = a.getBoolean(R.styleable.AuroraBgView_auroraStars, true);
            a.recycle();
        }

        basePaint.setColor(baseColor);
        starPaint.setColor(0xFFFFFFFF);

        // 星点位置用固定种子，首屏稳定不闪
        Random rnd = new Random(20261206L);
        for (int i = 0; i < STAR_COUNT; i++) {
            starX[i] = rnd.nextFloat();
            starY[i] = rnd.nextFloat();
            starR[i] = 0.7f + rnd.nextFloat() * 1.1f;
            starPhase[i] = rnd.nextFloat() * 6.28f;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero size leaves the gradients null, so onDraw keeps polling until a real size
        // arrives.
        if (w <= 0 || h <= 0) return;
        // 色斑半径按较大边缩放，渐变中心在局部坐标原点，移动时用 Matrix 平移
        float radius = Math.max(w, h) * 0.62f;
        for (int i = 0; i < 4; i++) {
            int c = BLOB_COLORS[i];
            int hot = Color.argb(Math.min(255, blobAlpha), Color.red(c), Color.green(c), Color.blue(c));
            // The edge keeps the blob's RGB at alpha 0, so the fade changes only transparency and
            // not hue.
            int cold = Color.argb(0, Color.red(c), Color.green(c), Color.blue(c));
            gradients[i] = new RadialGradient(0f, 0f, radius, hot, cold, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        if (startedAt == 0L) startedAt = SystemClock.uptimeMillis();
        // A delay of 0 requests a draw at once, which then keeps the loop going.
        scheduleNext(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        // Cleared because a pending invalidate may never reach onDraw after detach; otherwise
        // scheduleNext would refuse to post on the next attach.
        scheduled = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        running = (visibility == VISIBLE);
        if (running) scheduleNext(0);
    }

    private void scheduleNext(long delayMs) {
        if (!running || scheduled) return;
        scheduled = true;
        postInvalidateDelayed(delayMs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cleared first so the scheduleNext call at the end of this frame can post again.
        scheduled = false;
        int w = getWidth();
        int h = getHeight();
        // Until a size and gradients exist, only the next frame is requested, FRAME_MS later.
        if (w == 0 || h == 0 || gradients[0] == null) {
            if (running) scheduleNext(FRAME_MS);
            return;
        }
        if (startedAt == 0L) startedAt = SystemClock.uptimeMillis();
        float t = (SystemClock.uptimeMillis() - startedAt) / 1000f;

        // 基准底
        canvas.drawColor(baseColor);

        // 呼吸力度：整体有轻微呼吸感（0.8 - 1.0）
        float breathe = 0.9f + 0.1f * (float) Math.sin(t * 0.18f);
        float fw = w, fh = h;

        for (int i = 0; i < 4; i++) {
            // 在非中心位置之间缓慢漂移，强制留在画面内
            float cx = fw * (0.5f + 0.38f * (float) Math.sin(SPEED_X[i] * t + PHASE[i]));
            float cy = fh * (0.45f + 0.33f * (float) Math.cos(SPEED_Y[i] * t + PHASE[i] * 1.3f));
            // translate places the gradient origin at (cx, cy), and postScale about that same
            // point shrinks the radius by breathe without shifting the centre.
            matrix.setTranslate(cx, cy);
            matrix.postScale(breathe, breathe, cx, cy);
            gradients[i].setLocalMatrix(matrix);
            blobPaint.setShader(gradients[i]);
            // The whole view is filled; with CLAMP the transparent edge colour covers everything
            // beyond the radius.
            canvas.drawRect(0, 0, fw, fh, blobPaint);
        }

        if (stars) {
            for (int i = 0; i < STAR_COUNT; i++) {
                // 极轻微闪烁：wave 在 0-1 之间波动
                float wave = 0.5f + 0.5f * (float) Math.sin(t * 0.3f + starPhase[i]);
                // Example: wave 0.5 gives alpha 12 + 15 = 27.
                int a = (int) (12 + wave * 30); // 12-42，整体很淡
                starPaint.setAlpha(a);
                canvas.drawCircle(starX[i] * w, starY[i] * h, starR[i], starPaint);
            }
        }

        // Always requested; scheduleNext drops it when the view is not running.
        scheduleNext(FRAME_MS);
    }
}
