/*
 * Builds one of two scroll-list widgets chosen by the root view type: a centered vertical grid or
 * a horizontal list; FlattenOut throws NotYetImplementedException. The chosen widget is stored in
 * mViewScrollList, and setAdapter, getAdapter and getScrollList delegate to it.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.core.lang.NotYetImplementedException;

public class ViewSources extends LayoutFrame {

    private MVW_BasicScrollList<Adapter> mViewScrollList;

    public ViewSources(final Context context, final FilePickerSettings.ViewTypeRoot type) {
        super(context);
        switch (type.getType()) {
            case CenteredGrid:
                MVW_GridVertFixedSize<Adapter> mViewGridVertFixedSize = new MVW_GridVertFixedSize<>(context);
                mViewScrollList = mViewGridVertFixedSize;

                int baseSize = UIProperties.dipToPix(155, 100);
                // Desired cell width is 80 percent of the base size, height the full base, with
                // three columns; a base of 200 px gives 160 by 200.
                mViewGridVertFixedSize.setDesiredSizeAndColumnCount((int) (baseSize * 0.8), baseSize, 3);
                mViewGridVertFixedSize.setPaddingBetweenChildreen(UIProperties.dipToPix(50, 50, 15));
                // Keeps up to 100 views in the recycler, so scrolling back reuses them.
                mViewGridVertFixedSize.getModview().setNumberOfViewsToKeepInRecycler(100);

                int padding = UIProperties.GetPadding();
                mViewGridVertFixedSize.setPaddingLayout(padding, padding, padding, padding);

                setGravity(Gravity.CENTER);

                addView(mViewGridVertFixedSize, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                break;
            case ScrollListHorz:
                MVW_ScrollListHorz<Adapter> mViewScrollListHorz = new MVW_ScrollListHorz<>(context);
                mViewScrollList = mViewScrollListHorz;
                mViewScrollListHorz.setBackgroundColor(context.getResources().getColor(R.color.filepicker_background_color));
                mViewScrollListHorz.setPaddingBetweenChildreen(UIProperties.dipToPix(1));
                mViewScrollListHorz.setGravity(Gravity.FILL);

                // getThis supplies the widget as a View for adding to the frame.
                addView(mViewScrollList.getThis(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case FlattenOut:
                throw new NotYetImplementedException();
        }
    }

    public void setAdapter(Adapter adapter) {
        mViewScrollList.setAdapter(adapter);
    }

    public Adapter getAdapter() {
        return mViewScrollList.getAdapter();
    }

    MVW_BasicScrollList getScrollList() {
        return mViewScrollList;
    }
}
