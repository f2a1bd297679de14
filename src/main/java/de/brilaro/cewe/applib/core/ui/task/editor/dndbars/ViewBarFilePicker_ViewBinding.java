/*
 * Connects ViewBarFilePicker's annotated fields and click handler to views found under a source
 * view, and undoes that in unbind(). Each lookup is required, so a missing id fails at bind time.
 * Both the back and settings buttons forward clicks to onClickBackOrSettings through a debouncing
 * listener that drops rapid repeats.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

public class ViewBarFilePicker_ViewBinding implements Unbinder {
  private ViewBarFilePicker target;

  /**
   * Kept only so that unbind() can clear their click listeners.
   */
  private View backButtonView;
  private View settingsButtonView;

  @UiThread
  public ViewBarFilePicker_ViewBinding(ViewBarFilePicker target) {
    // Uses the target itself as the search root. ViewBarFilePicker instead binds with its inflated
    // layout as the source, before that layout is added to it.
    this(target, target);
  }

  @UiThread
  public ViewBarFilePicker_ViewBinding(final ViewBarFilePicker target, View source) {
    this.target = target;

    target.mFrameImagebarBack = Utils.findRequiredViewAsType(source, R.id.fp_bar_settings_frame, "field 'mFrameImagebarBack'", ViewGroup.class);
    View view;
    view = Utils.findRequiredView(source, R.id.fp_bar_back_button, "field 'mBtnBack' and method 'onClickBackOrSettings'");
    target.mBtnBack = view;
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBackOrSettings(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fp_bar_settings_button, "field 'mBtnSettings' and method 'onClickBackOrSettings'");
    target.mBtnSettings = view;
    settingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBackOrSettings(p0);
      }
    });
    target.mFpFrame = Utils.findRequiredViewAsType(source, R.id.fp_bar_picker_bar, "field 'mFpFrame'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewBarFilePicker target = this.target;
    // A second unbind throws, since the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFrameImagebarBack = null;
    target.mBtnBack = null;
    target.mBtnSettings = null;
    target.mFpFrame = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;
    settingsButtonView.setOnClickListener(null);
    settingsButtonView = null;
  }
}
