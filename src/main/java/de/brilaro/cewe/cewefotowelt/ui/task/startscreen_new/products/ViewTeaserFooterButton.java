/*
 * Builds a footer with an HTML description and a row of text buttons, inflating its layout through
 * UIController.asyncViewInit and adding it to the frame on the main thread. After the child views
 * are looked up, mLoaded is signalled, and every public setter calls isLoaded first, which blocks
 * until that signal so callers may use the view before inflation finishes. Buttons are plain
 * TextViews stored under an action string; the setters look them up by that key and silently skip
 * unknown keys. Each layout pass hides the description when it does not fit.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.IAsyncLoader;
import de.brilaro.core.concurrent.SimpleCondition;

import java.util.HashMap;
import java.util.Map;

public class ViewTeaserFooterButton extends FrameLayout implements IAsyncLoader{

    /**
     * Signalled once, as soon as the inflated child views are found, which can be before they are
     * added to this frame.
     */
    SimpleCondition mLoaded = new SimpleCondition();
    AppCompatTextView mHtmlText;
    LinearLayout mButtonLayout;
    ViewGroup mMainLayout;
    /**
     * Adding a second button with the same action replaces the map entry, but the earlier TextView
     * stays in the layout and can no longer be reached.
     */
    Map<String, TextView> mButtonMap = new HashMap<>();

    public ViewTeaserFooterButton(@NonNull Context context) {
        this(context, null);
    }
    public ViewTeaserFooterButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewTeaserFooterButton(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyle) {
        super(context, attrs, defStyle);
        UIController.asyncViewInit(() -> {
            mMainLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_teaser_footer_button, null);
            mHtmlText = (AppCompatTextView) mMainLayout.findViewById(R.id.footer_description);
            mButtonLayout = (LinearLayout) mMainLayout.findViewById(R.id.footer_button_layout);
            // The signal comes before addView is posted, so setters may change the views while
            // they are still detached from this frame.
            mLoaded.signal();
            main.run(() -> addView(mMainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
        });
    }

    @Override
    public void isLoaded() {
        // Blocks the calling thread, the main thread included, until inflation has signalled,
        // ignoring interrupts.
        mLoaded.awaitUninterruptibly();
    }

    public void setText(String htmlText) {
        isLoaded();
        // Null or empty text hides the description; setting non-empty text makes it visible again
        // until the next layout check.
        if (htmlText == null || htmlText.isEmpty()) {
            mHtmlText.setVisibility(GONE);
        } else {
            mHtmlText.setVisibility(VISIBLE);
        }
        mHtmlText.setText(htmlText);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        checkTextVisibility();
    }

    // hides the text when it does not fit completely into its view
    private void checkTextVisibility(){
        // Layout can run before the async inflation has filled these fields, so the check is
        // skipped until then.
        if(mMainLayout != null && mHtmlText != null) {
            Layout layout = mHtmlText.getLayout();
            if (layout != null) {
                // Finds the line at the bottom edge of the visible area; with a height of 100 px
                // and 40 px lines, y = 100 falls in the third line, whose bottom at 120 px exceeds
                // 100, so the text is hidden.
                int lastVisibleLine = layout.getLineForVertical(mHtmlText.getHeight() + mHtmlText.getScrollY());
                if (mHtmlText.getHeight() < layout.getLineBottom(lastVisibleLine)) {
                    mHtmlText.setVisibility(GONE);
                } else {
                    mHtmlText.setVisibility(VISIBLE);
                }
            }
        }
    }

    public void addButton(String buttonAction){
        isLoaded();
        // 18 dp of horizontal padding on each side of every button.
        int minHorizontalMargin = UIProperties.dipToPix(18);
        TextView textButton = new TextView(getContext());
        textButton.setGravity(Gravity.CENTER);
        textButton.setTextColor(getResources().getColor(R.color.href));
        textButton.setTextSize(18);
        textButton.setPadding(minHorizontalMargin, 0, minHorizontalMargin, 0);
        // Ensures each button is at least the minClickSize dimension tall.
        textButton.setMinimumHeight(getContext().getResources().getDimensionPixelSize(R.dimen.minClickSize));
        mButtonLayout.addView(textButton);

        // The new button has no text or listener yet; setButtonText and setButtonClickListener
        // fill them in under the same action key.
        mButtonMap.put(buttonAction, textButton);
    }

    public void setButtonText(String buttonAction, String text){
        isLoaded();
        TextView textView = mButtonMap.get(buttonAction);
        if(textView != null){
            textView.setText(text);
        }
    }

    public void setButtonEnabled(String buttonAction, boolean enabled){
        isLoaded();
        TextView textView = mButtonMap.get(buttonAction);
        if(textView != null){
            textView.setEnabled(enabled);
        }
    }

    public void setButtonClickListener(String buttonAction, View.OnClickListener listener){
        isLoaded();
        TextView textView = mButtonMap.get(buttonAction);
        if(textView != null)
            textView.setOnClickListener(listener);
    }

}
