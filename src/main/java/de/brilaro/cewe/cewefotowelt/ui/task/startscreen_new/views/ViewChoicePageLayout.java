package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.DisclaimerConfig;

/**
 * The scrolling page of a start-screen choice: an optional decor header, the teaser, the tiles of
 * the choices, the footer and the price disclaimer, one below the other.
 */
public class ViewChoicePageLayout extends FrameLayout {
    private final ScrollView mScroll;
    private final LinearLayout mContent;
    private final FrameLayout mTeaserFrame;
    private final LinearLayout mTiles;
    private final FrameLayout mFooterFrame;
    private final TextView mDisclaimer;

    public ViewChoicePageLayout(Context context) {
        super(context);
        mScroll = new ScrollView(context);
        addView(mScroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mScroll.addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTeaserFrame = new FrameLayout(context);
        mContent.addView(mTeaserFrame);
        mTiles = new LinearLayout(context);
        mTiles.setOrientation(LinearLayout.VERTICAL);
        int padding = UIProperties.dipToPix(8);
        mTiles.setPadding(padding, padding, padding, padding);
        mContent.addView(mTiles);
        mFooterFrame = new FrameLayout(context);
        mContent.addView(mFooterFrame);
        mDisclaimer = new TextView(context);
        mDisclaimer.setPadding(padding, padding, padding, padding);
        mDisclaimer.setVisibility(GONE);
        mContent.addView(mDisclaimer);
    }

    /**
     * The frame around the scrolling content; decor views lie on it.
     */
    public ViewGroup getOuterContentFrame() {
        return this;
    }

    /**
     * The column of the page's parts; a decor header added here scrolls with them.
     */
    public ViewGroup getContent() {
        return mContent;
    }

    public void addDecorView(View decor, FrameLayout.LayoutParams params) {
        addView(decor, params);
    }

    public void setTeaser(View teaser) {
        mTeaserFrame.removeAllViews();
        if (teaser != null) {
            mTeaserFrame.addView(teaser);
        }
    }

    public void addTile(View tile) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = UIProperties.dipToPix(8);
        mTiles.addView(tile, params);
    }

    public void setFooter(View footer) {
        mFooterFrame.removeAllViews();
        if (footer != null) {
            mFooterFrame.addView(footer);
        }
    }

    public TextView getDisclaimerView() {
        return mDisclaimer;
    }

    public void scrollToTiles() {
        mScroll.smoothScrollTo(0, mTiles.getTop());
    }

    /**
     * Shows the disclaimer of the config on the text view (hidden for a null config); a tap opens
     * the price list of the config's categories. Runs on the main thread.
     */
    public static void setDisclaimerConfig(TextView view, DisclaimerConfig config) {
        main.run(() -> {
            if (config == null) {
                view.setVisibility(GONE);
                return;
            }
            UIController controller = UIController.getInstance(view.getContext());
            view.setText(Html.fromHtml(PriceDisclaimer.getPriceDisclaimer(controller, config.getType(), true)));
            view.setTextColor(Color.GRAY);
            view.setVisibility(VISIBLE);
            view.setOnClickListener(v -> ProjectSpecifics.switchToUISPriceList(UIStates.UIDirection.Forward, controller,
                    "price disclaimer on the start screen", config.getPriceListCategories(), config.getCategory(), null));
        });
    }
}
