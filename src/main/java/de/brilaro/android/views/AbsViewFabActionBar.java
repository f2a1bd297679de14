package de.brilaro.android.views;

import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIController;

/**
 * Base for a bottom bar made of a text strip and a floating action menu. A translucent layer sits
 * behind the open menu. Subclasses lay out and measure the text and menu; this class only handles
 * the fade layer.
 */
public abstract class AbsViewFabActionBar extends ViewGroup {
    protected UIController mController;

    /**
     * Layouts the action bar
     **/
    protected abstract void onFabActionBarLayout(boolean changed, int l, int t, int r, int b);

    /**
     * Measures the action bar
     **/
    protected abstract void onFabActionBarMeasure(int widthMeasureSpec, int heightMeasureSpec);

    /**
     * returns the height of the bottom bar
     *
     * @return height of bar
     */
    public abstract int getBottomBarHeight();

    protected TextView mViewBottomText;

    /**
     * -1 means unset. Only setColorActionButton(int, int) sets these, and they hold color resource
     * ids, not color values.
     */
    private int mColorEnabled = -1;
    private int mColorDisabled = -1;

    private View mViewFadeBackground;
    /**
     * Drawable resource shown while the menu is open. -1 keeps the current icon.
     */
    private int mOpenMenuResource = -1;

    /**
     * Icon restored on close. It is null until one of the setIconActionButton methods runs.
     */
    private Drawable mClosedMenuDrawable;

    /**
     * Line count for subclasses to use when sizing the text.
     */
    protected int mNrOfTextLines;

    protected FloatingActionMenu mFloatingActionMenu;

    /**
     * Creates a AbsViewFabActionBar
     *
     * @param controller the controller for this class
     * @param nrLines    the number of lines in the bottom text
     */
    public AbsViewFabActionBar(UIController controller, int nrLines) {
        super(controller.getContext());
        mController = controller;

        mNrOfTextLines = nrLines;
        mViewFadeBackground = new View(mController.getContext()) {
            // While the menu is open, the first touch on the fade layer closes it and is consumed,
            // so the tap never reaches views behind. Otherwise the touch passes through normally.
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {

                if (getVisibility() == View.VISIBLE && ev.getAction() == MotionEvent.ACTION_DOWN && mFloatingActionMenu.isOpened()) {
                    closeMenu(true);
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        mViewFadeBackground.setVisibility(View.GONE);
        mViewFadeBackground.setBackgroundColor(0x55ffffff);


        mViewBottomText = new TextView(mController.getContext());
        mViewBottomText.setText("test");
        mViewBottomText.setBackgroundColor(0xea1f1f1f);
        mViewBottomText.setTextColor(0xffffffff);
        mViewBottomText.setTextSize(22);
        mViewBottomText.setGravity(Gravity.CENTER_VERTICAL);
        mViewBottomText.setPadding(UIProperties.dipToPix(10), 0, UIProperties.dipToPix(10), 0);

        ViewCompat.setElevation(mViewBottomText, UIProperties.dipToPix(2));
        mViewBottomText.setVisibility(View.GONE);

        // Add order is text, fade layer, menu, so later views draw on top. The 2, 3 and 4 dp
        // elevations below keep the same stacking where elevation applies.
        addView(mViewBottomText);
        addView(mViewFadeBackground);

        mFloatingActionMenu = (FloatingActionMenu) LayoutInflater.from(mController.getContext()).inflate(R.layout.fab_menu, null, false);
        addView(mFloatingActionMenu);
        // The menu starts hidden without animation, so the first show() can animate it in.
        mFloatingActionMenu.hideMenu(false);
        mFloatingActionMenu.setIconAnimated(false);

        ViewCompat.setElevation(mFloatingActionMenu, UIProperties.dipToPix(4));
        ViewCompat.setElevation(mViewFadeBackground, UIProperties.dipToPix(3));

    }

    /**
     * Creates a AbsViewFabActionBar with 1 text line
     *
     * @param controller the controller for this class
     */
    public AbsViewFabActionBar(UIController controller) {
        this(controller, 1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The fade layer spans from the origin to the right and bottom edges, covering the whole
        // bar.
        mViewFadeBackground.layout(0, 0, r, b);

        onFabActionBarLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The fade layer is sized exactly to the controller, not to the incoming specs.
        mViewFadeBackground.measure(MeasureSpec.makeMeasureSpec(mController.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mController.getHeight(), MeasureSpec.EXACTLY));

        onFabActionBarMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * shows the Action bar on the Screen
     */
    public void show() {
        // Already visible: returning here avoids restarting the slide animation.
        if (mViewBottomText.getVisibility() == View.VISIBLE)
            return;
        // Slides the text up from one measured height below its place to its final position.
        TranslateAnimation anim = new TranslateAnimation(0, 0, mViewBottomText.getMeasuredHeight(), 0);
        UIProperties.SetDefaultSettingsAnimation(anim);
        mViewBottomText.startAnimation(anim);
        mViewBottomText.setVisibility(VISIBLE);

        mFloatingActionMenu.showMenu(true);
    }

    /**
     * Adds a OnClickListener to the text of the bar
     *
     * @param onClickListener the listener
     */
    public void setOnClickListenerForText(OnClickListener onClickListener) {
        mViewBottomText.setOnClickListener(onClickListener);
    }

    /**
     * hides the action bar
     */
    public void hide() {
        if (mViewBottomText.getVisibility() == GONE)
            return;
        // Slides the text down by its own measured height as it goes.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, mViewBottomText.getMeasuredHeight());
        UIProperties.SetDefaultSettingsAnimation(anim);
        mViewBottomText.startAnimation(anim);
        mViewBottomText.setVisibility(GONE);

        mFloatingActionMenu.hideMenu(true);
    }

    /**
     * returns if the action bar is being shown
     */
    @Override
    public boolean isShown() {
        // True only when both the text and the menu are visible.
        return mViewBottomText.getVisibility() == VISIBLE && mFloatingActionMenu.getVisibility() == VISIBLE;
    }

    /**
     * Sets the the action button enabled
     *
     * @param enabled true if button should be enabled
     */
    public void setActionButtonEnabled(boolean enabled) {
        // Button colors change only if both colors were set earlier; otherwise just the enabled
        // state changes.
        mFloatingActionMenu.setEnabled(enabled);
        if (!enabled && mColorDisabled != -1)
            setColorActionButton(mColorDisabled);
        else if (enabled && mColorEnabled != -1) {
            setColorActionButton(mColorEnabled);
        }
    }

    /**
     * Sets the text of the bar
     */
    public void setText(String text) {
        mViewBottomText.setText(text);
    }

    /**
     * Sets the text of the bar using Spannables
     */
    public void setText(Spanned text) {
        mViewBottomText.setText(text);
    }

    /**
     * Sets the text size of the bar
     */
    public void setTextSize(int unit, float size) {
        mViewBottomText.setTextSize(unit, size);
    }

    /**
     * sets the background color of the text fab bar
     *
     * @param backgroundColor color resource
     */
    public void setColorBarBackground(int backgroundColor) {
        // Takes a color resource id, unlike setTextColor, which takes a color value.
        mViewBottomText.setBackgroundColor(ContextCompat.getColor(mController.getContext(), backgroundColor));
    }

    /**
     * sets the background drawable of the text fab bar
     *
     * @param backgroundColor drawable
     */
    public void setBarBackground(Drawable backgroundColor) {
        mViewBottomText.setBackgroundDrawable(backgroundColor);
    }

    /**
     * sets the padding of the bar
     */
    public void setBarPadding(int left, int top, int right, int bottom) {
        mViewBottomText.setPadding(left, top, right, bottom);
    }

    /**
     * Sets the color of the text bar
     */
    public void setTextColor(int color) {
        mViewBottomText.setTextColor(color);
    }

    /**
     * Sets the color of the action button (fab)
     */
    public void setColorActionButton(int color) {
        // The argument is resolved as a color resource id.
        mFloatingActionMenu.setMenuButtonColorNormal(ContextCompat.getColor(mController.getContext(), color));
    }

    public void setColorActionButton(int colorEnabled, int colorDisabled) {
        mColorEnabled = colorEnabled;
        mColorDisabled = colorDisabled;
        mFloatingActionMenu.setMenuButtonColorNormal(ContextCompat.getColor(mController.getContext(), colorEnabled));
        // Pressed and ripple use the disabled color.
        mFloatingActionMenu.setMenuButtonColorPressed(ContextCompat.getColor(mController.getContext(), colorDisabled));
        mFloatingActionMenu.setMenuButtonColorRipple(ContextCompat.getColor(mController.getContext(), colorDisabled));
    }

    /**
     * Adds a FAB to the FabMenu which is shown if the larger fab is clicked
     */
    public void addFabToFabMenu(FloatingActionButton fab) {
        if (mColorEnabled != -1)
            fab.setColorNormal(ContextCompat.getColor(mController.getContext(), mColorEnabled));
        if (mColorDisabled != -1) {
            fab.setColorPressed(ContextCompat.getColor(mController.getContext(), mColorDisabled));
            fab.setColorRipple(ContextCompat.getColor(mController.getContext(), mColorDisabled));
        }
        fab.setButtonSize(FloatingActionButton.SIZE_MINI);
        mFloatingActionMenu.addMenuButton(fab);
        mFloatingActionMenu.setClosedOnTouchOutside(true);
    }

    /**
     * Sets the image for the fab of the bar
     */
    public void setIconActionButton(@DrawableRes int icon) {
        mClosedMenuDrawable = ContextCompat.getDrawable(mController.getContext(), icon);
        mFloatingActionMenu.getMenuIconView().setImageDrawable(mClosedMenuDrawable);
    }

    /**
     * Sets the tinted image for the fab of the bar
     */
    public void setIconActionButtonWithTint(@DrawableRes int icon, @ColorRes int color) {
        mClosedMenuDrawable = ContextCompat.getDrawable(mController.getContext(), icon);
        // Wrapping before tinting lets DrawableCompat apply the tint list on all API levels.
        mClosedMenuDrawable = DrawableCompat.wrap(mClosedMenuDrawable);
        DrawableCompat.setTintList(mClosedMenuDrawable, AppCompatResources.getColorStateList(mController.getContext(), color));
        mFloatingActionMenu.getMenuIconView().setImageDrawable(mClosedMenuDrawable);
    }

    public void setPaddingActionButton(int left, int top, int right, int bottom) {
        mFloatingActionMenu.getMenuIconView().setPadding(left, top, right, bottom);
    }

    public void setMenuButtonLabelText(String text) {
        mFloatingActionMenu.setMenuButtonLabelText(text);
    }

    /**
     * Sets the image to show if the fabmenu is opened
     */
    public void setIconForOpenMenu(int resource) {
        mOpenMenuResource = resource;
    }

    /**
     * Opens the menu for the bottom fab button
     */
    public void openMenu(boolean animate) {
        // A disabled menu never opens, and the fade layer stays hidden.
        if (!mFloatingActionMenu.isEnabled()) {
            return;
        }
        mFloatingActionMenu.open(animate);
        mViewFadeBackground.setVisibility(View.VISIBLE);

        if (mOpenMenuResource != -1) {
            Drawable d = ContextCompat.getDrawable(mController.getContext(), mOpenMenuResource);
            mFloatingActionMenu.getMenuIconView().setImageDrawable(d);
        }
    }

    /**
     * Closes the menu for the bottom fab button
     */
    public void closeMenu(boolean animate) {
        // The icon is restored only if one was set by setIconActionButton or
        // setIconActionButtonWithTint.
        mFloatingActionMenu.close(animate);
        mViewFadeBackground.setVisibility(View.GONE);

        if (mClosedMenuDrawable != null)
            mFloatingActionMenu.getMenuIconView().setImageDrawable(mClosedMenuDrawable);
    }

    /**
     * Returns if the fabmenu for the bottom fab is open
     */
    public boolean isMenuOpen() {
        return mFloatingActionMenu.isOpened();
    }


    /**
     * Adds a OnClickListener to the action button (fab)
     */
    public void setOnClickActionButton(OnClickListener l) {
        mFloatingActionMenu.setOnMenuButtonClickListener(l);
    }

    /**
     * Returns a floating action button with standard graphics
     *
     * @return the new fab
     */
    public FloatingActionButton createDefaultFab() {
        FloatingActionButton fab = (FloatingActionButton) LayoutInflater.from(mController.getContext())
                .inflate(R.layout.fab_button_with_label, null, false);
        return fab;
    }
}
