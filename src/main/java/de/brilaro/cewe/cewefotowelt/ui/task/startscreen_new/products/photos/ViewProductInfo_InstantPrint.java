/*
 * Product info panel for instant prints. setState waits for mLoaded, fills title, subtitle and
 * info text from the state's format, adds a link-coloured search button to the footer and hides
 * the price disclaimer. The button opens a store selection dialog that dismisses mDialog and
 * searches for printers through the XTCI service. When the dialog's second callback fires, the
 * selection state switches and the soft keyboard closes.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.photos;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ISelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.UtilSelectionState;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.model.ViewContext;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.product_info.ViewProductInfo;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;

public class ViewProductInfo_InstantPrint extends ViewProductInfo {

    public ViewProductInfo_InstantPrint(@NonNull Context context) {
        super(context);
    }

    public ViewProductInfo_InstantPrint(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewProductInfo_InstantPrint(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call appends another search button to the footer frame.
     */
    public void setState(ViewContext viewContext, SelectionStatePhotos state) throws InterruptedException {
        // Blocks the calling thread until mLoaded allows it. An interrupt surfaces as
        // InterruptedException before any view is touched.
        mLoaded.await();
        PhotoFormat format = state.getFormat();
        setTitle(format.getTitle());
        setSubtitle(format.getSubtitle());
        setMainText(format.getInfoText());

        final TextView btnNext = new TextView(getContext());
        btnNext.setGravity(Gravity.CENTER);
        btnNext.setTextColor(getResources().getColor(R.color.href));
        // The single-argument setTextSize uses scaled pixels.
        btnNext.setTextSize(18);
        btnNext.setText(R.string.st_tile_photos_instant_btn_search);

        btnNext.setOnClickListener( (View v) -> {
           showLocationFinderDialog(viewContext, state);
        });

        getFooterFrame().addView(btnNext);

        mPriceDisclaimer.setVisibility(GONE);
    }

    private void showLocationFinderDialog(ViewContext viewContext, ISelectionState state) {
        final UIController ui = (UIController) UIController.getInstance(getContext());
        CWCXTCIService xtciService = ui.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction();
        // The first callback dismisses mDialog and then starts a printer search with the XTCI
        // configuration. The second ignores both arguments, so it switches the selection and
        // closes the keyboard the same way whether or not cancel is set.
        LocationFinderFactory.getInstance().showDialogSelectStore(ui, l -> {
            mDialog.dismiss();
            l.search(LocationQuery.queryPrinters(xtciService));
        }, (obj, cancel) -> {
            UtilSelectionState.switchToChoice(viewContext, state);
            UtilsAndroid.closeKeyboard(getContext(), getWindowToken());
        });
    }
}
