/*
 * Adds a centered name label to a design preview image, placed in the bottom right corner and
 * hidden while the name is null or empty. The label is measured and laid out after the parent
 * view, so it sits on top of the parent's own layout.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.assistent.photobook;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.task.assistent.IFeatureDescriptionProvider;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.cards.design_chooser.ViewImageWithDesignInfo;

public class ViewImageWithDesignInfoAndName extends ViewImageWithDesignInfo {
   private TextView mNameField;

   public ViewImageWithDesignInfoAndName(Context context, IFeatureDescriptionProvider featureDescriptionProvider) {
      super(context, featureDescriptionProvider);
      mNameField = new TextView(context);
      mNameField.setTextColor(getContext().getResources().getColor(R.color.fg_80));
      mNameField.setGravity(Gravity.CENTER);
      mNameField.setVisibility(GONE);
      addView(mNameField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      // The label height is twice the font's line height (bottom minus top), measured exactly,
      // while the width follows the parent's spec.
      int mNameFieldHeight = (int) (mNameField.getPaint().getFontMetrics().bottom - mNameField.getPaint()
            .getFontMetrics().top) * 2;
      mNameField.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mNameFieldHeight, MeasureSpec.EXACTLY));
   }

   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // The label's right and bottom edges line up with the view's measured size.
      mNameField.layout(getMeasuredWidth() - mNameField.getMeasuredWidth(),
            getMeasuredHeight() - mNameField.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight());
   }

   /**
    * Null or empty names hide the label, but the text is still set, so a reused view never shows a
    * stale name.
    */
   public void setName(String name) {
      if (name == null || name.isEmpty()) {
         mNameField.setVisibility(GONE);
      } else {
         mNameField.setVisibility(VISIBLE);
      }
      mNameField.setText(name);

   }

}
