/*
 * Static helpers for building views in code and for formatting numbers and durations for display;
 * they keep no state.
 */
package asia.sytv14.app;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 通用小工具：dp 换算、Toast、数字格式化（含「万」规则）。
 */
public class Ui {

    /**
     * Multiplies by the screen density and rounds, so 16 dp at density 2.75 gives 44 px.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public static void toast(Context c, String s) {
        if (c == null || s == null) return;
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }

    /** 从字符串提取整数（兼容 "320，000"、"1图"、9999 等） */
    public static int parseNum(String s) {
        // Every ASCII digit is kept wherever it sits and everything else is dropped, so "a1b2"
        // gives 12 and "-5" gives 5. No digits, or a value past Integer.MAX_VALUE, gives 0.
        if (s == null) return 0;
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') d.append(c);
        }
        if (d.length() == 0) return 0;
        try { return Integer.parseInt(d.toString()); } catch (Exception e) { return 0; }
    }

    /** 大数字缩写：≥10000 展示「x万」，如 32万、1.9万 */
    public static String num(int n) {
        // For 19000, 19000 / 10000.0 is 1.9, giving "1.9万". For 320000 the "32.0" loses its ".0",
        // giving "32万". 9999 and any negative value are printed unchanged.
        if (n >= 10000) {
            String v = String.format(java.util.Locale.CHINA, "%.1f", n / 10000.0);
            if (v.endsWith(".0")) v = v.substring(0, v.length() - 2);
            return v + "万";
        }
        return String.valueOf(n);
    }

    /** 直接展示 API 返回的余额原始字符串 */
    public static String money(String s) {
        return (s == null || s.isEmpty()) ? "0" : s;
    }

    /** 秒 -> mm:ss，满一小时为 hh:mm:ss */
    public static String dur(int s) {
        // For 3725 s, m is 62 and r is 5; since m reaches 60 it splits into 1 h 2 min, giving
        // "01:02:05".
        int m = s / 60, r = s % 60;
        if (m >= 60) {
            int h = m / 60; m = m % 60;
            return String.format(java.util.Locale.CHINA, "%02d:%02d:%02d", h, m, r);
        }
        return String.format(java.util.Locale.CHINA, "%02d:%02d", m, r);
    }

    /** 透明占位条 —— 高度单位 dp */
    public static android.view.View bar(Context c, int hDp) {
        android.view.View v = new android.view.View(c);
        int h = dp(c, hDp);
        v.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, h));
        return v;
    }

    /** 快捷 TextView 构造 */
    public static TextView text(Context c, String s, int sp, int color) {
        TextView t = new TextView(c);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        return t;
    }

    /** 快捷：居中 LayoutParams */
    public static android.widget.FrameLayout.LayoutParams center(int w, int h) {
        android.widget.FrameLayout.LayoutParams p = new android.widget.FrameLayout.LayoutParams(w, h);
        p.gravity = android.view.Gravity.CENTER;
        return p;
    }
}
