/*
 * Builds the print list screen: a ListView of the project's photos with swipe-to-remove,
 * tap-to-edit and long-press zoom, plus a bottom action bar in portrait and a side action bar a
 * third of the width wide in landscape. The photo id list is read from the project's editor at
 * construction and in updateView, and the same list instance is handed to the adapter. After each
 * change, updateSnackBarText counts the copies, asks for the price asynchronously and writes
 * summaries into both bars. Removing a photo shows a Snackbar whose undo action runs
 * undoLastAction, which restores project history and refreshes whichever screen is current. The
 * scroll position is stored transiently when a row is tapped and reapplied the next time this view
 * is built.
 */
package de.brilaro.cewe.applib.print.ui.task.b_listprints;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.layouts.LayoutLinear;
import de.brilaro.android.filepicker.ExpandedImageView;
import de.brilaro.android.views.ViewBottomActionBar;
import de.brilaro.android.views.ViewSideActionBar;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.adapter.AdapterPrintPhotos;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.modules.SwipeDismissListViewTouchListener;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.view.ViewPrintPhotoRow;
import de.brilaro.cewe.applib.print.ui.task.b_listprints.view.ViewRowDeleted;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.PrintType;
import de.brilaro.cewe.applib.print.ui.task.c_editprints.UIS_EditPrint;
import de.brilaro.cewe.prints.CWProjectAbstractPrints;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.history.HistoryDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.Exec;
import std.datasource.abstractions.dao.Id;

/**
 * Print-List with a bottom action bar in portrait and a side action bar in landscape
 */
public class ViewPrintListAdvanced<UICtrl extends UIController<?>> extends ViewGroup {


    // enables the swipe-gesture for removing photos
    public static final boolean ACTIVATE_SWIPE_DELETE = true;
    /**
     * Shown only in landscape; onMeasure makes it visible or invisible by orientation on every
     * pass.
     */
    private ViewSideActionBar mViewSideActionBar;
    /**
     * Measured and laid out only in portrait; in landscape neither onMeasure nor onLayout touches
     * it.
     */
    private ViewBottomActionBar mViewBottomActionBar;
    /**
     * Added first and made invisible, so it sits beneath the list at the list's size.
     */
    private ViewRowDeleted mViewRowDeleted;
    private ListView mViewList;
    /**
     * Receives mPhotoIds and the swipe listener, and is destroyed when this view leaves the
     * window.
     */
    private AdapterPrintPhotos mAdapter;
    private AbsUIS_PrintList mUIS;
    private UIController mController;
    private CWProjectAbstractPrints mProject;
    private List<PrintType> mPrintTypes;
    private AbsUIS_PrintList.IPrintListUpdate mPrintListUpdate;
    /**
     * Keys of the project's photo grouping; this instance is passed to mAdapter.setModel, and
     * updateView refills it in place rather than replacing it.
     */
    private List<Id> mPhotoIds;

    /**
     * Stays null when ACTIVATE_SWIPE_DELETE is false, in which case no touch or scroll listener is
     * installed on the list.
     */
    private SwipeDismissListViewTouchListener mSwipeListener;

    /**
     * Shows a zoomed, full-screen preview of a photo
     */

    private ExpandedImageView mExpandedImageView;

    /**
     * The order matters: mPhotoIds must be filled before init, which builds the adapter and
     * enables the action buttons from its size.
     */
    public ViewPrintListAdvanced(AbsUIS_PrintList uis, CWProjectAbstractPrints project, AbsUIS_PrintList.IPrintListUpdate printListUpdate, List<PrintType> printTypes) {
        super(uis.getController().getContext());
        mUIS = uis;
        mProject = project;
        mPrintListUpdate = printListUpdate;
        mPrintTypes = printTypes;

        mController = uis.getController();


        mPhotoIds = getPhotoIds(project);

        init();

        // just to provide the zoom-in view
        // and this one has to be the last thing added to that screen, so that we get a health z-layer
        mExpandedImageView = new ExpandedImageView(mController);
        // A ViewGroup draws its children in the order they were added, so adding the zoom view
        // after init puts it above the list and both action bars.
        addView(mExpandedImageView);

    }

    /**
     * @return true if there are photos attached to this prints-project, false otherwise
     */
    public boolean hasPhotos() {
        // Reflects the list as last read in the constructor or in updateView, not the live
        // project.
        return mPhotoIds.size() > 0;
    }

    /**
     * Returns the ids of all photos that are stored in the given project
     *
     * @param project
     * @return ArrayList with all photo ids, an empty ArrayList if there aren't
     */
    private List<Id> getPhotoIds(CWProjectAbstractPrints project) {

        // Starts empty, so a project without a model yields an empty list rather than null.
        List<Id> ids = new ArrayList<>();

        if (project.getModel().isPresent()) {
            // Copies the key set of the editor's grouping into a new list, so later edits of
            // mPhotoIds do not write back into that map; the order follows the key set's iteration
            // order.
            ids = new ArrayList<>(project.getEditor().groupById().keySet());
        }
        return ids;
    }

    private void init() {

        mViewRowDeleted = new ViewRowDeleted(mController);
        // Hidden until something else makes it visible; it still takes part in measure and layout.
        mViewRowDeleted.setVisibility(View.INVISIBLE);

        addView(mViewRowDeleted, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mViewList = new ListView(mController.getContext());

        // swipe list view touch listener
        if (ACTIVATE_SWIPE_DELETE) {
            // Every position may be dismissed, since canDismiss returns true for all of them.
            mSwipeListener = new SwipeDismissListViewTouchListener(mViewList, new SwipeDismissListViewTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(int position) {
                    return true;
                }

                @Override
                public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                    // Each removed position triggers the Snackbar, the options-menu refresh, the
                    // button state update and a text refresh, while the adapter is notified only
                    // once after the loop.
                    for (int reverseSortedPosition : reverseSortedPositions) {
                        mAdapter.remove(reverseSortedPosition);

                        enableSnackBar(true, mController.getResources().getString(R.string.ph_removed_photo));

                        mController.getActivity().invalidateOptionsMenu();
                        // The enabled state follows mPhotoIds, so the button turns off once the
                        // list the adapter was given is empty.
                        mViewBottomActionBar.setActionButtonEnabled(mPhotoIds.size() > 0);
                        mViewSideActionBar.setActionButtonEnabled(mPhotoIds.size() > 0);

                        updateSnackBarText();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }) {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // mExpandedImageView is still null while init runs, because the constructor
                    // assigns it only after init returns; the check covers touches that arrive
                    // before that assignment.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP && mExpandedImageView != null) {
                        // we want to close a zoomed Image when clicked outside of the image
                        // so by listening to the onTouch event we have the power of closing the image immediately (before other gestures such as swipe-to-delete comes in-between)
                        mExpandedImageView.closeZoomedImage();
                    }
                    // The zoom is closed first and the event still goes to the swipe logic, so a
                    // tap outside the zoomed image both closes it and is seen by the list.
                    return super.onTouch(view, motionEvent);
                }
            };
        }

        mAdapter = new AdapterPrintPhotos(mController, mProject, mPrintTypes, mSwipeListener);
        mAdapter.setModel(mPhotoIds);


        mViewList.setLayoutParams(new LayoutLinear.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewList.setAdapter(mAdapter);

        // Each divider is a horizontal gradient whose two ends are fully transparent and whose
        // middle is opaque black, so the one-pixel line fades out towards both edges.
        mViewList.setDivider(
                new GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{0x00000000, 0xFF000000, 0x00000000}
                )
        );

        mViewList.setDividerHeight(1);



        // View.setForegroundGravity exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mViewList.setForegroundGravity(Gravity.CENTER);

        // The same listener handles touches and, through its scroll listener, reacts while the
        // list scrolls.
        if (ACTIVATE_SWIPE_DELETE && mSwipeListener != null) {
            mViewList.setOnTouchListener(mSwipeListener);
            mViewList.setOnScrollListener(mSwipeListener.makeScrollListener());
        }

        mViewList.setOnItemClickListener((adapterView, view, i, l) -> {

            // Marks the screen as not needing a save before moving on to the edit screen.
            mUIS.setNeedsSave(false);

            // Captures the first visible row and its pixel offset from the list's top padding;
            // with no child the offset falls back to 0.
            int index = mViewList.getFirstVisiblePosition();
            View v = mViewList.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop() - mViewList.getPaddingTop());

            // The keys are prefixed with the project id, so each project keeps its own scroll
            // position; init reads these two keys back.
            mController.saveDataTransient(mProject.getId() + "first_visible_item", getClass(), index);
            mController.saveDataTransient(mProject.getId() + "top_of_first_visible_item", getClass(), top);

            // The edit screen is created lazily by the supplier and receives the tapped row
            // position i as the photo to edit.
            mController.setGoingForward(() -> new UIS_EditPrint<>(mController, mProject, "going forward", i, mPrintTypes));

        });

        // Zooms only when the row's preview itself was the touched part and the preview is not in
        // its error state; returning true consumes the long press, while false leaves it to the
        // list's default handling.
        mViewList.setOnItemLongClickListener((adapterView, view, i, l) -> {
            if (mAdapter.getItem(i) != null) {
                if (mExpandedImageView != null && view instanceof ViewPrintPhotoRow) {

                    ViewPrintPhotoRow rowView = ((ViewPrintPhotoRow) view);
                    if (rowView.isPreviewViewClicked() && !rowView.getPreviewView().isViewInStateError()) {
                        mExpandedImageView.zoomImageFromThumb(rowView.getPreviewView(), mAdapter.getItem(i), -1);
                        // Clears the row's clicked flag so a later long press elsewhere on the row
                        // does not zoom again.
                        rowView.resetClickedStatus();
                        return true;
                    }
                }
            }
            return false;
        });



        addView(mViewList);


        try {
            // get() waits for the stored values; if either is null, for example on the first
            // visit, the list keeps its default position.
            Integer index = (Integer) mController.loadDataTransient(mProject.getId() + "first_visible_item", getClass()).get();
            Integer top = (Integer) mController.loadDataTransient(mProject.getId() + "top_of_first_visible_item", getClass()).get();

            if (index != null && top != null) {
                // Reapplies the saved position, e.g. index 5 and top -40 puts row 5 40 pixels
                // above the list's top edge.
                mViewList.setSelectionFromTop(index, top);
            }
        } catch (InterruptedException e) {
            // A failed load is only printed and the list simply starts at the top.
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        mViewBottomActionBar = new ViewBottomActionBar(mController);
        mViewBottomActionBar.setColorBarBackground(R.color.photodesk_bottom_bar_background);
        mViewSideActionBar = new ViewSideActionBar(mController);
        mViewSideActionBar.setBarBackground(getResources().getDrawable(R.drawable.default_structured_background));

        // Runs before the bars are added, but the text is written in an asynchronous price
        // callback that fires later on the main thread.
        updateSnackBarText();


        mViewBottomActionBar.setColorActionButton(R.color.cd_main, R.color.floating_button_disabled_color);
        mViewSideActionBar.setColorActionButton(R.color.cd_main, R.color.floating_button_disabled_color);

        mViewBottomActionBar.setTextSize(TypedValue.COMPLEX_UNIT_PT, UIProperties.pt(10, 8));
        mViewSideActionBar.setTextSize(TypedValue.COMPLEX_UNIT_PT, UIProperties.pt(10, 8));

        // Tapping the summary text in either bar opens the price list.
        mViewBottomActionBar.setOnClickListenerForText(view -> mPrintListUpdate.goToPriceList());

        mViewSideActionBar.setOnClickListenerForText(view -> mPrintListUpdate.goToPriceList());

        mViewBottomActionBar.setTextColor(Color.BLACK);
        mViewSideActionBar.setTextColor(getContext().getResources().getColor(de.brilaro.cewe.applib.core.R.color.fg_80));
        mViewSideActionBar.setBarPadding(UIProperties.dipToPix(25, 15), UIProperties.dipToPix(25, 15), UIProperties.dipToPix(25, 15), UIProperties.dipToPix(25, 15));


        float actionbarIconSize = UIProperties.dipToPix(30);

        mViewBottomActionBar.setIconActionButtonWithTint(R.drawable.ico_common_cart_add, R.color.text_on_cd_main);
        mViewSideActionBar.setIconActionButtonWithTint(R.drawable.ico_common_cart_add, R.color.text_on_cd_main);

        mViewBottomActionBar.setMenuButtonLabelText(mController.getContext().getString(R.string.pb_add_cart));
        mViewSideActionBar.setMenuButtonLabelText(mController.getContext().getString(R.string.pb_add_cart));

        // RelativeLayout rules are set here, but onLayout positions every child itself and does
        // not read them.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(mViewBottomActionBar, lp);

        RelativeLayout.LayoutParams lpSide = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lpSide.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mViewSideActionBar, lpSide);

        // Both buttons are disabled before moving on, so further taps while the next state is
        // loading find the button off.
        mViewBottomActionBar.setOnClickActionButton((view -> {
            disableActionButton();
            mPrintListUpdate.goToNextState();
        }));

        mViewSideActionBar.setOnClickActionButton((view) -> {
            disableActionButton();
            mPrintListUpdate.goToNextState();
        });


        mViewBottomActionBar.show();
        mViewSideActionBar.show();

        // With no photos the action button starts disabled in both bars.
        mViewBottomActionBar.setActionButtonEnabled(mPhotoIds.size() > 0);
        mViewSideActionBar.setActionButtonEnabled(mPhotoIds.size() > 0);
    }


    /**
     * Changes both the open-menu icon and the action button icon, tinted the same way as in init;
     * either bar may be missing.
     */
    public void setIconActionButton(int icoRes) {
        if (mViewBottomActionBar != null) {
            mViewBottomActionBar.setIconForOpenMenu(icoRes);
            mViewBottomActionBar.setIconActionButtonWithTint(icoRes, R.color.text_on_cd_main);
        }
        if (mViewSideActionBar != null) {
            mViewSideActionBar.setIconForOpenMenu(icoRes);
            mViewSideActionBar.setIconActionButtonWithTint(icoRes, R.color.text_on_cd_main);
        }

    }

    /**
     * Update the photo count, copies and price shown in the action bars
     */
    private void updateSnackBarText() {

        // The photo count is formatted with the plural resource, using the count both to choose
        // the form and as the argument.
        String numberOfFotos = mController.getContext().getResources().getQuantityString(R.plurals.foto_x, mPhotoIds.size(), mPhotoIds.size());
        int fullQuantity = 0;

        // Like getPhotoIds, this checks isPresent before reading the model. Copies are summed
        // over all prints, e.g. quantities 2, 1 and 3 give 6.
        if (!mProject.getModel().isPresent()) return;
        for (Print p : mProject.getModel().get().prints()) {
            // Reads each print's quantity without a presence check, so every print must carry a
            // quantity.
            fullQuantity = fullQuantity + p.quantity().get().intValue();
        }

        // Copied into an effectively final local because the lambda below captures it.
        int finalFullQuantity = fullQuantity;
        // The price arrives asynchronously and the callback runs on the main thread, which is
        // needed because it updates views.
        mPrintListUpdate.getPrice(mProject.getModel().get().prints().get()).whenDone(Exec.inMain(), result -> {
            String itemValue = "";
            // On a failed price result itemValue stays empty, so the bars show counts without a
            // price and the side bar adds no padding.
            if (result.isOk()) {
                itemValue = Formatter.formatMoney(mController.getContext(), result.get());
                itemValue = " – " + itemValue; // en dash
            }
            String shortDisclaimer = PriceDisclaimer.getPriceDisclaimer(mController, PriceDisclaimer.DisclaimerType.NORMAL, false);
            // Portrait uses the short disclaimer and landscape the normal one, which is why
            // onConfigurationChanged refreshes the text.
            shortDisclaimer = mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT ? PriceDisclaimer.getShortDisclaimer(mController.getContext(), PriceDisclaimer.DisclaimerType.NORMAL, false) : shortDisclaimer;
            setBottomBarText(numberOfFotos, finalFullQuantity, itemValue, shortDisclaimer);
            return Result.none();
        });
    }

    private void setBottomBarText(String numberOfPhotos, int quantity, String itemValue, String shortDisclaimer) {

        String message;
        String messageSideBar;

        // With the disclaimer enabled both bars get styled two-part text; otherwise both get the
        // same plain line of photos and copies with no price.
        if (mPrintListUpdate.showPriceDisclaimer()) {
            String copies = mController.getContext().getResources().getQuantityString(R.plurals.copies_x, quantity, quantity);
            message = numberOfPhotos + ", " + copies + itemValue;
            // The side bar puts photos and copies on separate lines via an HTML break, while the
            // bottom bar keeps them on one line with the price appended.
            messageSideBar = String.format("%s<br>%s", numberOfPhotos, copies);

            final Spanned finalOutput = getFormattedTextForBottomBar(message, shortDisclaimer);
            final Spanned finalOutputSideBar = getFormattedTextForSideBar(messageSideBar, shortDisclaimer, itemValue);

            mViewBottomActionBar.setText(finalOutput);
            mViewSideActionBar.setText(finalOutputSideBar);
        } else {

            message = numberOfPhotos + ", " + mController.getContext().getResources().getQuantityString(R.plurals.copies_x, quantity, quantity);
            messageSideBar = numberOfPhotos + ", " + mController.getContext().getResources().getQuantityString(R.plurals.copies_x, quantity, quantity);

            mViewBottomActionBar.setText(message);
            mViewSideActionBar.setText(messageSideBar);
        }
    }

    /**
     * format the bottom bar text in portrait layout
     */
    private Spanned getFormattedTextForBottomBar(String normalText, String disclaimer) {


        // The HTML break becomes one newline character, which lineSeparation accounts for when the
        // disclaimer span starts after the message.
        Spanned sp = Html.fromHtml(normalText + "<br>" + disclaimer);

        int textLength = sp.length();
        int normalLength = normalText.length();
        int lineSeparation = 1;

        SpannableStringBuilder finalOutput = new SpannableStringBuilder(sp);

        // format the normal message in Portrait-Mode
        finalOutput.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, (normalLength), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalOutput.setSpan(new StyleSpan(Typeface.NORMAL), 0, (normalLength), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // format the appended disclaimer in Portrait-Mode
        finalOutput.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), (normalLength + lineSeparation), textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The disclaimer is drawn at 12 dip in black with alpha 120 of 255, so it looks lighter
        // than the message.
        int abss = UIProperties.dipToPix(12f);
        finalOutput.setSpan(new AbsoluteSizeSpan(abss), (normalLength + lineSeparation), textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalOutput.setSpan(new ForegroundColorSpan(Color.argb(120, 0, 0, 0)), (normalLength + lineSeparation), textLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return finalOutput;
    }


    /**
     * format the side bar text in landscape layout
     */
    private Spanned getFormattedTextForSideBar(String normalText, String disclaimer, String price) {

        // format the sidebar text in Landscape-Mode
        int normalLength;
        int priceLength;

        // The en dash only appears when a price was formatted; it and all spaces are removed, so "
        // – 12,99 €" becomes "12,99€".
        if (price.contains("–")) {
            price = price.replace("–", "");
            price = price.replace(" ", "");

            // Each &nbsp; parses to one character, so the padding adds 7 characters on big tablets
            // and 4 elsewhere. These count towards priceLength.
            if (UIProperties.IsScreenTabletBig())
                normalText += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";   // add white-spaces that we got an indent of the price for the tablet view
            else
                normalText += "&nbsp;&nbsp;&nbsp;&nbsp;";   // add white-spaces that we got an indent of the price for the smartphone view
        }

        // sideNonDisclaimer measures text and price without the disclaimer, and the prefix alone
        // gives priceLength, the offset where the price part begins.
        Spanned sideNonDisclaimer = Html.fromHtml(normalText + " " + price);
        // Two breaks put an empty line between the price and the disclaimer.
        Spanned sp = Html.fromHtml(normalText + " " + price + "<br>" + ("<br>") + disclaimer);
        normalLength = sideNonDisclaimer.length();
        priceLength = Html.fromHtml(normalText).length();

        int textLength = sp.length();
        int lineSeparation = 1;
        // Worked example: a parsed prefix of 20 characters and a 6-character price give
        // priceLength 20 and normalLength 27, so the price is styled from 21 to 27 and the
        // disclaimer from 28 to the end.
        int toFormatPriceStart = priceLength + lineSeparation;
        int toFormatDisclaimerStart = normalLength + lineSeparation;

        SpannableStringBuilder finalOutput = new SpannableStringBuilder(sp);
        finalOutput.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, (priceLength), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        finalOutput.setSpan(new StyleSpan(Typeface.NORMAL), 0, (priceLength), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The price is aligned to the opposite side of the prefix.
        finalOutput.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), toFormatPriceStart, normalLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        finalOutput.setSpan(new StyleSpan(Typeface.NORMAL), toFormatPriceStart, normalLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        finalOutput.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), (normalLength + lineSeparation), textLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // On smartphones the prefix gets an explicit 16 dip size.
        if (UIProperties.IsScreenSmarphone()) {

            int abssA = UIProperties.dipToPix(16f);
            finalOutput.setSpan(new AbsoluteSizeSpan(abssA), 0, priceLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        }

        int abss = UIProperties.dipToPix(12f, 10f);
        finalOutput.setSpan(new AbsoluteSizeSpan(abss), normalLength + lineSeparation, textLength, Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        // The price span gets the largest size in the block; it is applied after the smaller ones
        // over its own range.
        int newAbss = UIProperties.dipToPix(30f, 22f);
        finalOutput.setSpan(new AbsoluteSizeSpan(newAbss), toFormatPriceStart, normalLength, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // format the appended disclaimer in Landscape-Mode
        int fgColor = getContext().getResources().getColor(R.color.fg_80);
        // The disclaimer uses the fg_80 colour's red, green and blue with alpha 120 of 255.
        finalOutput.setSpan(new ForegroundColorSpan(Color.argb(120, Color.red(fgColor), Color.green(fgColor), Color.blue(fgColor))), (toFormatDisclaimerStart), (textLength), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return finalOutput;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int h = getMeasuredHeight();
        // The deleted-row view always takes the list's measured size at the top-left corner.
        mViewRowDeleted.layout(0, 0, mViewList.getMeasuredWidth(), mViewList.getMeasuredHeight());

        if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {

            mViewList.layout(0, 0, mViewList.getMeasuredWidth(), mViewList.getMeasuredHeight());
            // The bottom bar is pinned to the bottom edge, measured height h minus its own height,
            // and as wide as the list.
            mViewBottomActionBar.layout(0, h - mViewBottomActionBar.getMeasuredHeight(), mViewList.getMeasuredWidth(), h);

        } else {
            // The list takes the left two thirds of the width, e.g. r = 1200 gives 800.
            mViewList.layout(0, 0, (int) (r * 0.666666667f), mViewList.getMeasuredHeight());
            // The side bar is given the whole bounds; its own content width comes from
            // setSideBarWidth in onMeasure.
            mViewSideActionBar.layout(0, 0, r, b);
        }

        // The zoom view covers the whole area so an expanded image can fill the screen.
        mExpandedImageView.layout(0, 0, r, b);

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecifiedHeightSpec;
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        unspecifiedHeightSpec = MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.AT_MOST);

        // With clipping off the list draws rows into its bottom padding, so they scroll behind the
        // bottom bar.
        mViewList.setClipToPadding(false);

        if (mController.getCurrentOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            //first measure the Realbuttonbar
            int unspecifiedWidthSpec = MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.AT_MOST);
            mViewSideActionBar.setVisibility(INVISIBLE);
            // The bar has to be measured first, because the list's bottom padding below uses its
            // height.
            mViewBottomActionBar.measure(unspecifiedWidthSpec, unspecifiedHeightSpec);

            //now you can set the bottom of the list
            mViewList.setPadding(0, 0, 0, mViewBottomActionBar.getBottomBarHeight());

            mViewRowDeleted.setPadding(0, 0, 0, 0);
            int insideWidthSpec = MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.EXACTLY);
            unspecifiedHeightSpec = MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY);
            mViewList.measure(insideWidthSpec, unspecifiedHeightSpec);
            mViewRowDeleted.measure(insideWidthSpec, unspecifiedHeightSpec);

        } else {
            // One third of the width goes to the side bar, e.g. 1200 gives 400 and the list 800.
            mViewSideActionBar.setSideBarWidth((int) ((float) specWidth / 3));
            int unspecifiedWidthSpec = MeasureSpec.makeMeasureSpec(specWidth, MeasureSpec.AT_MOST);
            mViewSideActionBar.setVisibility(VISIBLE);
            mViewSideActionBar.measure(unspecifiedWidthSpec, unspecifiedHeightSpec);


            mViewList.setPadding(0, 0, 0, 0);
            mViewRowDeleted.setPadding(0, 0, 0, 0);

            int insideWidthSpec = MeasureSpec.makeMeasureSpec((int) (2 * ((float) specWidth / 3)), MeasureSpec.EXACTLY);
            unspecifiedHeightSpec = MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY);
            mViewList.measure(insideWidthSpec, unspecifiedHeightSpec);
            mViewRowDeleted.measure(insideWidthSpec, unspecifiedHeightSpec);
        }

        // The zoom view gets the parent's own specs unchanged.
        mExpandedImageView.measure(widthMeasureSpec, heightMeasureSpec);

        // This view always takes the full size offered, whatever its children measured.
        setMeasuredDimension(specWidth, specHeight);
    }


    protected void undoLastAction() {
        // A null descriptor means there is nothing to undo, so nothing is restored or refreshed.
        HistoryDescriptor curHistoryDescriptor = mProject.getHistoryProvider(mProject).undo();
        if (curHistoryDescriptor == null) return;

        // In each of the three branches the descriptor is restored first and then the current
        // screen is refreshed in its own way.
        if (mController.getCurrentUIS() == mUIS) {
            // the undo command came from the view ListPrints

            // Restore the old data
            //noinspection unchecked
            mProject.restoreFromHistory(curHistoryDescriptor);

            // the print overview has to be refreshed after the undo
            updateView();
        } else if (mController.getCurrentUIS() instanceof UIS_Photoselection) {

            // if it was not from this UIs let the photo selection refresh itself
            mProject.restoreFromHistory(curHistoryDescriptor);

            UIS_Photoselection uis_Photoselection = (UIS_Photoselection) mController.getCurrentUIS();
            uis_Photoselection.onAlienRestoreHistory();

        } else if (mController.getCurrentUIS() instanceof UIS_EditPrint) {
            mProject.restoreFromHistory(curHistoryDescriptor);
            UIS_EditPrint uisEditPrint = (UIS_EditPrint) mController.getCurrentUIS();
            uisEditPrint.backOnUndo();
        }
    }

    /**
     * update the overview according to the current status of the print-project
     */
    public void updateView() {
        // Refills the shared list in place from the editor, unlike getPhotoIds this does not check
        // that the model is present.
        mPhotoIds.clear();
        mPhotoIds.addAll(mProject.getEditor().groupById().keySet());
        mAdapter.setModel(mPhotoIds);

        // Enables undo after every refresh, including the one that follows an undo.
        mPrintListUpdate.setUndoEnabled(true);
        mController.getActivity().invalidateOptionsMenu();

        updateSnackBarText();

        mViewBottomActionBar.setActionButtonEnabled(mPhotoIds.size() > 0);
        mViewSideActionBar.setActionButtonEnabled(mPhotoIds.size() > 0);
    }

    // disable the Action-Button of both action bars
    private void disableActionButton() {
        if (mViewBottomActionBar != null)
            mViewBottomActionBar.setActionButtonEnabled(false);

        if (mViewSideActionBar != null)
            mViewSideActionBar.setActionButtonEnabled(false);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSnackBarText();
    }

    /**
     * Goes back in case the zoomed image is visible
     */
    public boolean onBackButtonPress() {
        return mExpandedImageView.onBackButtonPress();
    }

    /**
     * Show the SnackBar with an undo action
     */

    public void enableSnackBar(boolean state, String text) {

        // A false state is a no-op; it never hides a Snackbar that is already showing.
        if (!state) {
            // we do not need to do anything
        } else {
            // only show the SnackBar while the view is still attached to a parent
            if (getParent() != null) {
                // Snackbar.make needs a view inside a hierarchy to find a parent to attach to,
                // which is why a parent is required; its undo action calls undoLastAction.
                android.support.design.widget.Snackbar.make(this, text, android.support.design.widget.Snackbar.LENGTH_LONG)
                        .setAction(mController.getResources().getString(R.string.actionbar_undo), view -> undoLastAction())
                        .show();
            } else {
                LoggerFactory.getLogger(getClass()).info("Successfully prevented nullpointer-crash! :)");
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the adapter's resources once the view leaves the window.
        mAdapter.destroy();
    }
}
