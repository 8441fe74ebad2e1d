package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.widget.TextView;

import app.res2.ResIdsC;

/**
 * Font size mapping from a 0..10 level to sp, plus a screen size tier from the display metrics.
 */
public abstract class FontSizeHelper {

    // ── Yazı boyutu düzeyleri ──
    // 18sp'ye karşılık gelen orta seviye
    private static final int midLevel = AppUtils.INSTANCE.getDefaultFontLevel();

    // ── Yazı boyutu hesaplama ──

    public static void setFontSize(TextView tv, Context ctx, int level) {
        float sp = sizeForLevel(level);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    // Seviye 0..10: 0 → 12sp, orta seviye → 18sp, 10 → 32sp
    public static float sizeForLevel(int level) {
        // Out-of-range levels are clamped first, so -3 acts as 0 and 15 acts as 10.
        int max = Math.max(0, // 0 en küçük seviye
                Math.min(10, // 10 en büyük seviye
                        level));
        int mid = midLevel;
        if (max < mid) {
            float ratio = (float) max / mid;
            return 12f + ratio * (18f - 12f);
        } else if (max > mid) {
            float ratio = (float) (max - mid) / (10 - mid);
            return 18f + ratio * (32f - 18f);
        }
        return 18f;
    }

    // ── Ayar kaydetme ──

    public static void saveFontLevel(SharedPreferences.Editor e, int level) {
        // Stored with the same 0..10 clamp that sizeForLevel uses; apply() writes asynchronously.
        e.putInt("fontLevel", Math.max(0,
                Math.min(10, level))).apply();
        // Cache'leri temizle — değişiklik anında uygulansın
        AppUtils.INSTANCE.resetScaleCache();
        AppUtils.INSTANCE.clearFontLevel();
    }

    /**
     * Level is not clamped here: values below 0 get the tiny label and values above 10 the huge
     * one. Bands are 0–2, 3–4, 5–6, 7–8 and 9+.
     */
    public static String levelLabel(Context ctx, int level) {
        // 10 seviyeli ölçek için etiketler
        if (level <= 2)
            return ctx.getString(ResIdsC.fontSizeTiny);
        if (level <= 4)
            return ctx.getString(ResIdsC.fontSizeSmall);
        if (level <= 6)
            return ctx.getString(ResIdsC.fontSizeMedium);
        if (level <= 8)
            return ctx.getString(ResIdsC.fontSizeLarge);
        return ctx.getString(ResIdsC.fontSizeHuge);
    }

    // ── Ekran boyutu algısı ──
    /**
     * Ekran köşegenine (inç) göre boyut kategorisi.
     * @return 3 (&lt; 4.5"), 4 (&lt; 5.5"), 5 (&lt; 7"), 6 (diğer)
     */
    public static int screenSizeTier(Context ctx) {
        float dp = ctx.getResources().getDisplayMetrics().density;
        int widthPx = ctx.getResources().getDisplayMetrics().widthPixels;
        int heightPx = ctx.getResources().getDisplayMetrics().heightPixels;
        // Köşegen uzunluğunu inç olarak hesapla
        float diagonalPx = (float) Math.sqrt(
                widthPx * widthPx + heightPx * heightPx);
        // density × 160 is the bucket dpi, so the inch value is approximate. Example: 1080×1920 at
        // density 3 gives about 2203 / 480 ≈ 4.59 in, which is tier 4.
        float diagonalIn = diagonalPx / (dp * 160);

        if (diagonalIn < 4.5f) return 3;
        if (diagonalIn < 5.5f) return 4;
        if (diagonalIn < 7f) return 5;
        return 6;
    }
}
