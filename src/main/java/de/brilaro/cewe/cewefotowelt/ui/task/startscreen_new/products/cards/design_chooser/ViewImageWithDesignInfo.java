/*
 * Shows an image with a horizontal row of small feature icons drawn over the bottom-left corner of
 * its bitmap. The constructor builds the multicolor, initial-text and test icons, but only for
 * features the provider describes; the setters then show or hide each icon. The whole row is made
 * invisible when an async image load is accepted, and shown again once the image arrives.
 * onMeasure sizes each icon as a square one sixth of the view's width, and onLayout pins the row
 * to the bitmap's target rectangle.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.ds.onlineassets.FeaturesOnlineAssets;

import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class ViewImageWithDesignInfo extends ViewImage2
{

    /**
     * Stays null when the provider has no TEST_STATUS description, so every use of it checks for
     * null first.
     */
    private ImageView test;
    /**
     * Set only when an icon image was assigned; setMulticolor checks it so the icon can never
     * become visible without an image.
     */
    private boolean multicolorPresent = false;
    private boolean variablenumbersPresent = false;

    private ViewImage2 multicolor;
    private ViewImage2 variablenumbers;

    /**
     * Field initializers run after super(context) returns, so getContext() is already valid here.
     */
    private LinearLayout buttonLayout = new LinearLayout(getContext());

    public ViewImageWithDesignInfo(Context context, IFeatureDescriptionProvider feature)
    {
        super(context);

        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        int padding = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
        // This right padding is only a starting value; onMeasure recomputes it on every pass
        // depending on whether any icon is visible.
        buttonLayout.setPadding(0, 0, padding, 0);

        // Added as a direct child of this view; its position comes from onLayout, not from these
        // layout params.
        addView(buttonLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        multicolor = new ViewImage2(getContext());
        multicolor.setPadding(padding, 0, 0, 0);
        IFeatureDescriptionProvider.FeatureDescription fd = feature.getFeatureDescription(FeaturesOnlineAssets.MULTICOLOR);
        if (fd != null)
        {
            multicolor.setImage(fd.iconRes);
            multicolorPresent = true;
        }
        // Every icon starts GONE whether or not it has an image; only setMulticolor can make it
        // visible.
        multicolor.setVisibility(View.GONE);
        buttonLayout.addView(multicolor, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        variablenumbers = new ViewImage2(getContext());
        variablenumbers.setPadding(padding, 0, 0, 0);
        // The variable-numbers icon is driven by the INITIAL_TEXT feature description.
        fd = feature.getFeatureDescription(FeaturesOnlineAssets.INITIAL_TEXT);
        if (fd != null)
        {
            variablenumbers.setImage(fd.iconRes);
            variablenumbersPresent = true;
        }
        variablenumbers.setVisibility(View.GONE);
        buttonLayout.addView(variablenumbers, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));


        fd = feature.getFeatureDescription(FeaturesOnlineAssets.TEST_STATUS);
        if (fd != null)
        {
            // attachToRoot is false, so inflate returns the ImageView itself, which is then added
            // to buttonLayout rather than to this view.
            test = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.online_assets_test_icon, this,
                false);
            buttonLayout.addView(test, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            test.setVisibility(View.GONE);
            test.setPadding(padding, 0, 0, 0);
        }

        // Clipping is turned off so the icon row is not cut off where it reaches into padding or
        // past the child bounds.
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    protected void onSetImage(ViewImage2 view, Bitmap result)
    {
        // Undoes the INVISIBLE set by setImageAsync. The layout request follows because the bitmap
        // target rectangle that anchors the row may change with the new image.
        buttonLayout.setVisibility(View.VISIBLE);
        super.onSetImage(view, result);
        requestLayout();
    }

    @Override
    public boolean setImageAsync(DataSourcePool dataPool, Id iconId)
    {
        // The row is hidden only when the superclass accepted the load (returned true). INVISIBLE
        // keeps its space, and the icons stay off until onSetImage runs.
        if (super.setImageAsync(dataPool, iconId))
        {
            buttonLayout.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    @Override
    public boolean setImageAsync(DataSourcePool dataPool, DTO iconDTO)
    {
        if (super.setImageAsync(dataPool, iconDTO))
        {
            buttonLayout.setVisibility(View.INVISIBLE);
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Uses the width from the previous measure pass, which is 0 before the first pass. For
        // example, 600 px gives square icons of 100 px.
        int width = getMeasuredWidth() / 6;
        boolean anyVisible = false;

        int padding = 0;

        // test may be null; multicolor and variablenumbers always exist.
        for (View v : new View[]{multicolor, test, variablenumbers})
        {
            if (v != null)
            {
                v.getLayoutParams().width = width;
                v.getLayoutParams().height = width;
                if (v.getVisibility() == View.VISIBLE)
                    anyVisible = true;
            }
        }

        // With no icon visible the right padding drops to 0, so an empty row takes up no width;
        // otherwise defaultPadding is used.
        if (!anyVisible)
        {
            buttonLayout.setPadding(0, 0, padding, 0);
        }
        else
        {
            padding = (int) getContext().getResources().getDimension(R.dimen.defaultPadding);
            buttonLayout.setPadding(0, 0, padding, 0);
        }

        // The row may be at most the parent's width, and it is exactly one icon tall.
        int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

        buttonLayout.measure(widthSpec, heightSpec);

        // The superclass is measured last, so this pass's measured width feeds the icon size on
        // the next call.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Anchors the row's bottom-left corner to the bitmap's bottom-left corner. For example, a
        // rect with left 10 and bottom 300 and a 200x100 row gives the bounds (10, 200, 210, 300).
        Rect r2 = getBitmapTargetRect();

        int left = r2.left;
        int bottom = r2.bottom;
        int right = left + buttonLayout.getMeasuredWidth();
        int top = bottom - buttonLayout.getMeasuredHeight();

        buttonLayout.layout(left, top, right, bottom);
    }

    /**
     * Shows the icon only when it is requested and an image exists for it; any other case hides
     * it.
     */
    public void setMulticolor(boolean isMulticolor)
    {
        if (isMulticolor && multicolorPresent)
            multicolor.setVisibility(View.VISIBLE);
        else
            multicolor.setVisibility(View.GONE);
    }

    public void setVariableNumbers(boolean isVarNumbers)
    {
        if (isVarNumbers && variablenumbersPresent)
            variablenumbers.setVisibility(View.VISIBLE);
        else
            variablenumbers.setVisibility(View.GONE);
    }

    /**
     * No presence flag is needed here, because test is only created when its description exists.
     */
    public void setIsTest(boolean isTest)
    {
        if (test != null)
        {
            if (isTest)
            {
                test.setVisibility(View.VISIBLE);
            }
            else
            {
                test.setVisibility(View.GONE);
            }
        }
    }

}
