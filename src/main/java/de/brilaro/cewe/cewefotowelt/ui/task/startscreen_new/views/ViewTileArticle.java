package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.cewefotowelt.R;

/**
 * The tile of an article choice (format, paper, cover ...): image, title, subtitle and price,
 * with an info button when an info action is set. The setters may be called from any thread.
 */
public class ViewTileArticle extends LinearLayout {
    private final ViewResourceImage mImage;
    private final TextView mTitle;
    private final TextView mSubtitle;
    private final TextView mPrice;
    private final ImageView mInfo;

    public ViewTileArticle(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
        int padding = UIProperties.dipToPix(8);
        setPadding(padding, padding, padding, padding);
        mImage = new ViewResourceImage(context);
        addView(mImage, new LayoutParams(UIProperties.dipToPix(96), UIProperties.dipToPix(96)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        addView(texts, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mTitle = text(context, texts, 18, Color.BLACK);
        mSubtitle = text(context, texts, 14, Color.GRAY);
        mPrice = text(context, texts, 16, Color.DKGRAY);

        mInfo = new ImageView(context);
        mInfo.setImageResource(R.drawable.ico_info);
        mInfo.setContentDescription(context.getString(R.string.st_tile_title_pip));
        mInfo.setVisibility(GONE);
        addView(mInfo, new LayoutParams(UIProperties.dipToPix(40), UIProperties.dipToPix(40)));
        setGravity(Gravity.CENTER_VERTICAL);
    }

    private static TextView text(Context context, LinearLayout parent, int sp, int color) {
        TextView t = new TextView(context);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setVisibility(GONE);
        parent.addView(t);
        return t;
    }

    private static void show(TextView view, String text) {
        main.run(() -> {
            view.setText(text == null ? null : Html.fromHtml(text));
            view.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
        });
    }

    public void setImage(int drawableRes) {
        mImage.setImageResource(drawableRes);
    }

    public void setTitle(String title) {
        show(mTitle, title);
    }

    public void setSubtitle(String subtitle) {
        show(mSubtitle, subtitle);
    }

    public void setPrice(String price) {
        show(mPrice, price);
    }

    /**
     * Shows the info button; a tap on it runs the action (the product info).
     */
    public void setInfoAction(Runnable action) {
        main.run(() -> {
            mInfo.setOnClickListener(v -> action.run());
            mInfo.setVisibility(action == null ? GONE : VISIBLE);
        });
    }
}
