package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.brilaro.cewe.applib.core.R;

/**
 * Binds BackgroundBarFilterDialog.ContentView's two radio buttons and their clicks; ButterKnife
 * finds it by the nested class's binary name plus "_ViewBinding".
 */
public class BackgroundBarFilterDialog$ContentView_ViewBinding implements Unbinder {
  private BackgroundBarFilterDialog.ContentView target;

  private View someView;
  private View allView;

  @UiThread
  public BackgroundBarFilterDialog$ContentView_ViewBinding(BackgroundBarFilterDialog.ContentView target) {
    this(target, target);
  }

  @UiThread
  public BackgroundBarFilterDialog$ContentView_ViewBinding(final BackgroundBarFilterDialog.ContentView target, View source) {
    this.target = target;
    View view;
    view = Utils.findRequiredView(source, R.id.uis_contact_book_clause1, "field 'mShowSome' and method 'onClickShowSome'");
    target.mShowSome = Utils.castView(view, R.id.uis_contact_book_clause1, "field 'mShowSome'", RadioButton.class);
    someView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickShowSome();
      }
    });
    view = Utils.findRequiredView(source, R.id.uis_contact_book_clause2, "field 'mShowAll' and method 'onClickShowAll'");
    target.mShowAll = Utils.castView(view, R.id.uis_contact_book_clause2, "field 'mShowAll'", RadioButton.class);
    allView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickShowAll();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BackgroundBarFilterDialog.ContentView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.mShowSome = null;
    target.mShowAll = null;
    someView.setOnClickListener(null);
    someView = null;
    allView.setOnClickListener(null);
    allView = null;
  }
}
