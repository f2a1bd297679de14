package de.brilaro.android.core.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * Screen metrics of the device: dp/px conversion, paddings and margins scaled to the screen class
 * (smartphone, tablet, big tablet). Created once by the application through {@link #create(Builder)};
 * before that the system metrics are used.
 */
public class UIProperties {

    private static volatile UIProperties sInstance;

    private final DisplayMetrics mMetrics;
    private final ColorStateList mActionTextColor;
    private final float          mSmallestWidthDp;

    public static class Builder {
        final Context        mContext;
        ColorStateList       mActionTextColor;
        Typeface             mBtnActionTypeface = Typeface.DEFAULT;

        public Builder(Context context, ColorStateList actionTextColor) {
            mContext = context;
            mActionTextColor = actionTextColor;
        }

        /** The typeface of action buttons. */
        public Builder setBtnActionTypeface(Typeface typeface) {
            mBtnActionTypeface = typeface;
            return this;
        }

        /** The text colors of action buttons. */
        public Builder setBtnActionTextColor(ColorStateList colors) {
            mActionTextColor = colors;
            return this;
        }
    }

    private UIProperties(DisplayMetrics metrics, ColorStateList actionTextColor) {
        mMetrics = metrics;
        mActionTextColor = actionTextColor;
        mSmallestWidthDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
    }

    public static UIProperties create(Builder builder) {
        sInstance = new UIProperties(builder.mContext.getResources().getDisplayMetrics(), builder.mActionTextColor);
        return sInstance;
    }

    private static UIProperties get() {
        UIProperties p = sInstance;
        if (p == null) {
            p = new UIProperties(Resources.getSystem().getDisplayMetrics(), null);
        }
        return p;
    }

    public static int dipToPix(float dip) {
        return Math.round(dip * get().mMetrics.density);
    }

    /** Pixels of the dp value for the screen class: tablet, then smartphone. */
    public static int dipToPix(float tablet, float phone) {
        return dipToPix(pt(tablet, phone));
    }

    /** Pixels of the dp value for the screen class: big tablet, tablet, smartphone. */
    public static int dipToPix(float bigTablet, float tablet, float phone) {
        return dipToPix(pt(bigTablet, tablet, phone));
    }

    /** Pixels of the dp value for the screen class: big tablet, tablet, big smartphone, smartphone. */
    public static int dipToPix(float bigTablet, float tablet, float bigPhone, float phone) {
        return dipToPix(pt(bigTablet, tablet, bigPhone, phone));
    }

    public static float dipToSubPix(float dip) {
        return dip * get().mMetrics.density;
    }

    public static int pixToDip(float pix) {
        return Math.round(pix / get().mMetrics.density);
    }

    public static boolean IsScreenTablet() {
        return get().mSmallestWidthDp >= 600;
    }

    public static boolean IsScreenTabletBig() {
        return get().mSmallestWidthDp >= 720;
    }

    public static boolean IsScreenSmarphone() {
        return !IsScreenTablet();
    }

    public static int GetPadding() {
        return dipToPix(IsScreenTablet() ? 12 : 8);
    }

    public static int GetMargin() {
        return dipToPix(IsScreenTablet() ? 16 : 10);
    }

    public static int GetMarginMin() {
        return dipToPix(4);
    }

    /** Minimum touch size (48 dp). */
    public static int GetMinSize() {
        return dipToPix(48);
    }

    public static long GetAnimationDuration() {
        return 300;
    }

    /** Gives an animation the default duration and a decelerating interpolator. */
    public static void SetDefaultSettingsAnimation(Animation anim) {
        anim.setDuration(GetAnimationDuration());
        anim.setInterpolator(new DecelerateInterpolator());
    }

    /** Value by screen class: tablet, then smartphone. */
    public static float pt(float tablet, float phone) {
        return IsScreenTablet() ? tablet : phone;
    }

    /** Value by screen class: big tablet, tablet, smartphone. */
    public static float pt(float bigTablet, float tablet, float phone) {
        return IsScreenTabletBig() ? bigTablet : IsScreenTablet() ? tablet : phone;
    }

    /** Value by screen class: big tablet, tablet, big smartphone (>= 400 dp), smartphone. */
    public static float pt(float bigTablet, float tablet, float bigPhone, float phone) {
        if (IsScreenTablet()) {
            return pt(bigTablet, tablet, tablet);
        }
        return get().mSmallestWidthDp >= 400 ? bigPhone : phone;
    }

    /** Pixel size by screen class: tablet, then smartphone. */
    public static int pix(int tablet, int phone) {
        return IsScreenTablet() ? tablet : phone;
    }

    /** The size of the context's screen, as {@link #GetDebugScreenSize()}, with the context's configuration. */
    public static String GetDebugScreenSize(Context context) {
        android.content.res.Configuration c = context.getResources().getConfiguration();
        return GetDebugScreenSize() + ", " + c.screenWidthDp + "x" + c.screenHeightDp + " dp now";
    }

    public static String GetDebugScreenSize() {
        DisplayMetrics m = get().mMetrics;
        return m.widthPixels + "x" + m.heightPixels + " px, density " + m.density + ", smallest width "
                + Math.round(get().mSmallestWidthDp) + " dp, " + (IsScreenTabletBig() ? "big tablet"
                : IsScreenTablet() ? "tablet" : "smartphone");
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void postIfNeeded(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
