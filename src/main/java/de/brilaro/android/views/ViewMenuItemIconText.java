package de.brilaro.android.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IOnClickRunnable;

/**
 * A menu entry: an icon and a text in a row; a click runs the entry's action.
 */
public class ViewMenuItemIconText extends LinearLayout {

    /** The data of a menu entry. */
    public static class MenuItemIconText implements IOnClickRunnable {
        /** A disabled entry does nothing when clicked. */
        public boolean enabled = true;

        private final int      mIconRes;
        private int            mIconEndRes;
        private final int      mTextRes;
        private final String   mText;
        private final Runnable mAction;

        public MenuItemIconText(int iconRes, int textRes, Runnable action) {
            mIconRes = iconRes;
            mTextRes = textRes;
            mText = null;
            mAction = action;
        }

        /** An entry with a second icon at its end (e.g. "opens outside the app"). */
        public MenuItemIconText(int iconRes, int iconEndRes, int textRes, Runnable action) {
            this(iconRes, textRes, action);
            mIconEndRes = iconEndRes;
        }

        public MenuItemIconText(int iconRes, String text, Runnable action) {
            mIconRes = iconRes;
            mTextRes = 0;
            mText = text;
            mAction = action;
        }

        public MenuItemIconText(int iconRes, String text) {
            this(iconRes, text, null);
        }

        public int getIconRes() {
            return mIconRes;
        }

        /** The icon at the end, 0 for none. */
        public int getIconEndRes() {
            return mIconEndRes;
        }

        public CharSequence getText(Context context) {
            return mText != null ? mText : context.getText(mTextRes);
        }

        @Override
        public void onClick() {
            if (enabled && mAction != null) {
                mAction.run();
            }
        }
    }

    public ViewMenuItemIconText(Context context, MenuItemIconText item) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = UIProperties.GetPadding();
        setPadding(pad, pad, pad, pad);
        ImageView icon = new ImageView(context);
        icon.setImageResource(item.getIconRes());
        addView(icon, new LayoutParams(UIProperties.dipToPix(24), UIProperties.dipToPix(24)));
        TextView text = new TextView(context);
        text.setText(item.getText(context));
        text.setPadding(pad, 0, 0, 0);
        addView(text);
        if (item.getIconEndRes() != 0) {
            ImageView end = new ImageView(context);
            end.setImageResource(item.getIconEndRes());
            addView(end, new LayoutParams(UIProperties.dipToPix(16), UIProperties.dipToPix(16)));
        }
        setEnabled(item.enabled);
        setAlpha(item.enabled ? 1f : 0.5f);
        setOnClickListener(v -> item.onClick());
    }
}
