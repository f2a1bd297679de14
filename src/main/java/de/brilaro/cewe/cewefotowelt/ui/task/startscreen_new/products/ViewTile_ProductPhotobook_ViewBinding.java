package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.views.ViewResourceImage;

/**
 * Binds ViewTile_ProductPhotobook's fields to the views of view_tile_product_photobook (the
 * binding the butterknife processor writes for its @BindView fields).
 */
public class ViewTile_ProductPhotobook_ViewBinding implements Unbinder {
  private ViewTile_ProductPhotobook target;

  @UiThread
  public ViewTile_ProductPhotobook_ViewBinding(ViewTile_ProductPhotobook target, View source) {
    this.target = target;
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.product_title, "field 'mTitle'", TextView.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", ViewResourceImage.class);
    target.mKeyVisual = Utils.findRequiredViewAsType(source, R.id.key_visual, "field 'mKeyVisual'", ImageView.class);
    target.mKeyVisualFrame = Utils.findRequiredViewAsType(source, R.id.key_visual_frame, "field 'mKeyVisualFrame'", ViewGroup.class);
    target.mTitleFrame = Utils.findRequiredViewAsType(source, R.id.product_tile_brand_text, "field 'mTitleFrame'", ViewGroup.class);
    target.mBrandFlag = Utils.findRequiredViewAsType(source, R.id.product_tile_brand_flag, "field 'mBrandFlag'", ViewResourceImage.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ViewTile_ProductPhotobook target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.mTitle = null;
    target.mImage = null;
    target.mKeyVisual = null;
    target.mKeyVisualFrame = null;
    target.mTitleFrame = null;
    target.mBrandFlag = null;
  }
}
