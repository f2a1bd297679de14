/*
 * Wires a ViewLayoutFilter to its views with ButterKnife and undoes that on unbind. The
 * constructor looks up each required view by id under the given root, casts it where the target
 * field is typed, and stores it in the target. Two radio buttons and their two labels send clicks
 * to onCountEnableClicked, and the style and photo-count spinners send the selected position to
 * onStyleSelected and onPhotoCountSelected. Views that got a listener are also kept here, so
 * unbind can detach the listeners after it has cleared the target's fields.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars.layout_filter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewLayoutFilter_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value is what marks the bindings as
   * already cleared.
   */
  private ViewLayoutFilter target;

  /**
   * This and the five fields below hold the views that received listeners, so unbind can remove
   * those listeners.
   */
  private View matchingCountSwitchView;
  private View matchingCountSwitchLabelView;
  private View countSpinnerSwitchView;
  private View countSpinnerSwitchLabelView;
  private View styleSpinnerView;
  private View photoCountSpinnerView;

  @UiThread
  public ViewLayoutFilter_ViewBinding(ViewLayoutFilter target) {
    // Uses the target itself as the root to search, which compiles only because ViewLayoutFilter
    // is itself a View.
    this(target, target);
  }

  @UiThread
  public ViewLayoutFilter_ViewBinding(final ViewLayoutFilter target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception naming the field in the quoted text if the id
    // is absent under source or the view has another type.
    target.mInfoText = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_info_text, "field 'mInfoText'", TextView.class);
    target.mImageCountEnableGroup = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_image_count_enable_group, "field 'mImageCountEnableGroup'", ViewGroup.class);
    // The view is found once and cast separately because it is both the field and the click
    // source; the text names both for the error message.
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_matching_count, "field 'mUseMatchingCountSwitch' and method 'onCountEnableClicked'");
    target.mUseMatchingCountSwitch = Utils.castView(view, R.id.view_layout_filter_use_matching_count, "field 'mUseMatchingCountSwitch'", RadioButton.class);
    matchingCountSwitchView = view;
    // ButterKnife's debouncing listener drops further clicks on any view bound this way until the
    // main thread runs its posted re-enable, so a fast double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountEnableClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_matching_count_label, "field 'mUseMatchingCountSwitchLabel' and method 'onCountEnableClicked'");
    // The label is kept as a plain View with no cast; it shares onCountEnableClicked with the
    // radio buttons and passes itself in, so the handler has to tell the four senders apart by the
    // view it receives.
    target.mUseMatchingCountSwitchLabel = view;
    matchingCountSwitchLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountEnableClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_count_spinner, "field 'mUseCountSpinnerSwitch' and method 'onCountEnableClicked'");
    target.mUseCountSpinnerSwitch = Utils.castView(view, R.id.view_layout_filter_use_count_spinner, "field 'mUseCountSpinnerSwitch'", RadioButton.class);
    countSpinnerSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountEnableClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_layout_filter_use_count_spinner_label, "field 'mUseCountSpinnerSwitchLabel' and method 'onCountEnableClicked'");
    target.mUseCountSpinnerSwitchLabel = view;
    countSpinnerSwitchLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCountEnableClicked(p0);
      }
    });
    target.mStyleFrame = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_style_frame, "field 'mStyleFrame'", ViewGroup.class);
    target.mStyleContent = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_style_content, "field 'mStyleContent'", ViewGroup.class);
    target.mStyleProgress = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_style_progress, "field 'mStyleProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.view_layout_filter_style, "field 'mStyleSpinner' and method 'onStyleSelected'");
    target.mStyleSpinner = Utils.castView(view, R.id.view_layout_filter_style, "field 'mStyleSpinner'", AppCompatSpinner.class);
    styleSpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onStyleSelected(p2);
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    target.mPhotoCountFrame = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_photocount_frame, "field 'mPhotoCountFrame'", ViewGroup.class);
    target.mPhotoCountContent = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_photocount_content, "field 'mPhotoCountContent'", ViewGroup.class);
    target.mPhotoCountProgress = Utils.findRequiredViewAsType(source, R.id.view_layout_filter_photocount_progress, "field 'mPhotoCountProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.view_layout_filter_photocount, "field 'mPhotoCountSpinner' and method 'onPhotoCountSelected'");
    target.mPhotoCountSpinner = Utils.castView(view, R.id.view_layout_filter_photocount, "field 'mPhotoCountSpinner'", AppCompatSpinner.class);
    photoCountSpinnerView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onPhotoCountSelected(p2);
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewLayoutFilter target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these are cleared, the target must not touch these views, since every field now reads
    // null.
    target.mInfoText = null;
    target.mImageCountEnableGroup = null;
    target.mUseMatchingCountSwitch = null;
    target.mUseMatchingCountSwitchLabel = null;
    target.mUseCountSpinnerSwitch = null;
    target.mUseCountSpinnerSwitchLabel = null;
    target.mStyleFrame = null;
    target.mStyleContent = null;
    target.mStyleProgress = null;
    target.mStyleSpinner = null;
    target.mPhotoCountFrame = null;
    target.mPhotoCountContent = null;
    target.mPhotoCountProgress = null;
    target.mPhotoCountSpinner = null;

    // The listeners are anonymous classes that hold the target, so they are detached through the
    // kept references, because the target's fields are already null.
    matchingCountSwitchView.setOnClickListener(null);
    matchingCountSwitchView = null;
    matchingCountSwitchLabelView.setOnClickListener(null);
    matchingCountSwitchLabelView = null;
    countSpinnerSwitchView.setOnClickListener(null);
    countSpinnerSwitchView = null;
    countSpinnerSwitchLabelView.setOnClickListener(null);
    countSpinnerSwitchLabelView = null;
    ((AdapterView<?>) styleSpinnerView).setOnItemSelectedListener(null);
    styleSpinnerView = null;
    ((AdapterView<?>) photoCountSpinnerView).setOnItemSelectedListener(null);
    photoCountSpinnerView = null;
  }
}
