/*
 * A horizontal slider with a fixed number of snap steps, built from three children: a bar
 * background, a thumb and a tooltip view that the adapter supplies. onMeasure sizes the children
 * and derives the pixel spacing between steps from the adapter's count. onLayout pins the bar to
 * the bottom, then places the thumb at the current step and the tooltip above the finger. Touch
 * input turns x into a step index that setPosition clamps, reports to the listener and uses to
 * fetch a new tooltip view. An adapter must be set before the first measure pass, because
 * measuring and layout read mAdapter and mTooltip without null checks.
 */
package de.brilaro.cewe.cewefotowelt.ui.views.sliderbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.Tileable;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.cewefotowelt.R;

/**
 * this is a slider with a reduced amount of possible positions. the thumb snaps into these positions
 */
public class ViewSliderBar extends ViewGroup implements ISliderBar
{
   private final boolean             DEBUG = false;
   private ISliderBarAdapter         mAdapter;
   /**
    * Index of the current step; setPosition keeps it between 0 and the adapter count minus one.
    */
   private int                       mPosition;
   /**
    * Height of the bar; onMeasure gives the background exactly this height.
    */
   private int                       mSolidSizeHeight;
   /**
    * Upper bound for both thumb width and height; layoutChildren also subtracts half of it to
    * centre the thumb on a step.
    */
   private int                       mThumbMaxSizeHeight;
   private int                       mPaddingInnerLeft;
   private int                       mPaddingInnerTop;
   private int                       mPaddingInnerRight;
   private int                       mPaddingInnerBottom;
   private View                      mThumb;
   private int                       mOrientation;
   private SliderBarBackground       mBackground;
   private View                      mTooltip;
   private ISliderBarListener        mListener;
   /**
    * Last touch y, used to float the tooltip above the finger.
    */
   private int                       mLastY;
   /**
    * True from an accepted ACTION_DOWN until UP or CANCEL, so drags that leave the bar upward
    * still move the thumb.
    */
   private boolean                   mSeeking;
   /**
    * Pixels between neighbouring steps, recomputed in every onMeasure.
    */
   float                             mSpacePerItem;
   private int                       mSlideMode;
   /**
    * Extra inset at both ends of the track, on top of the inner paddings.
    */
   private int                       mThumbOffset;
   /**
    * Gap between the finger and the bottom edge of the tooltip.
    */
   private int                       mFingerOffset;
   public boolean                    mShownLegend = false;

   public ViewSliderBar(Context context)
   {
      super(context);
      // 10dp inner padding on the left and right, none at the top or bottom.
      int innerPaddings = UIProperties.dipToPix(10);
      setPaddingInner(innerPaddings, 0, innerPaddings, 0);
      mSolidSizeHeight = UIProperties.dipToPix(40);
      mThumbMaxSizeHeight = UIProperties.dipToPix(40);
      mThumbOffset = UIProperties.dipToPix(10);
      mFingerOffset = UIProperties.dipToPix(55);
      // The background is added first, so it is child 0 and is drawn beneath the thumb and the
      // later tooltip.
      mBackground = new SliderBarBackground(context);
      addView(mBackground);

      mPosition = 0;
      mThumb = new Thumb(context);
      addView(mThumb);

   }

   public int getSolidSizeHeight()
   {
      return mSolidSizeHeight;
   }

   /**
    * Only stores the values and requests no layout, so new paddings take effect at the next
    * measure and draw.
    */
   public void setPaddingInner(int leftPadding, int topPadding, int rightPadding, int bottomPadding)
   {
      mPaddingInnerLeft = leftPadding;
      mPaddingInnerTop = topPadding;
      mPaddingInnerRight = rightPadding;
      mPaddingInnerBottom = bottomPadding;
   }

   public int getPaddingInnerLeft()
   {
      return mPaddingInnerLeft;
   }

   public int getPaddingInnerTop()
   {
      return mPaddingInnerTop;
   }

   public int getPaddingInnerRight()
   {
      return mPaddingInnerRight;
   }

   public int getPaddingInnerBottom()
   {
      return mPaddingInnerBottom;
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      super.onDraw(canvas);
   }

   @Override
   public void setSlideSnapping(int mode)
   {
      // nothing it is fixed to snap here
   }

   @Override
   public void setSliderPosition(int min, int max)
   {
      // the range is fixed here
   }

   /**
    * Replaces any previous tooltip with a fresh view for the current step (null means nothing to
    * recycle); it stays hidden until a touch is accepted.
    */
   @Override
   public void setAdapter(ISliderBarAdapter adapter)
   {
      mAdapter = adapter;
      if (mTooltip != null)
         removeView(mTooltip);
      mTooltip = mAdapter.getPositionView(mPosition, null);
      mTooltip.setClickable(false);
      addView(mTooltip);
      mTooltip.setVisibility(GONE);
   }

   @Override
   public void setOrientation(int orientation) throws IllegalArgumentException
   {
      mOrientation = orientation;
   }

   @Override
   public void setListener(ISliderBarListener listener)
   {
      mListener = listener;
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b)
   {
      // Aligns the bar to the bottom edge, e.g. a 120px view with a 40px bar puts the bar's top at
      // 80.
      int topPadding = getMeasuredHeight() - mBackground.getMeasuredHeight();
      mBackground.layout(0, topPadding, mBackground.getMeasuredWidth(), topPadding + mBackground.getMeasuredHeight());

      layoutChildren();

   }

   /**
    * layout the slider and the tooltip
    */
   private void layoutChildren()
   {
      int sliderHeight = mThumb.getMeasuredHeight();

      // Centres the thumb vertically on the bar: with height 120, bar 40 and thumb 30 this gives
      // 20 - 15 + 80 = 85.
      int topSlider = mSolidSizeHeight / 2 - sliderHeight / 2 + (getHeight() - mSolidSizeHeight);
      // Step x minus half the maximum thumb size, e.g. spacing 100, step 2, padding 10, offset 10
      // and max 40 give 200 + 10 + 10 - 20 = 200.
      int leftSlider = (int)(mSpacePerItem * mPosition) + getPaddingInnerLeft() + mThumbOffset - mThumbMaxSizeHeight
            / 2;

      mThumb.layout(leftSlider, topSlider, leftSlider + mThumb.getMeasuredWidth(), topSlider + sliderHeight);

      // Centres the tooltip horizontally over the thumb, using the thumb's laid-out width.
      int leftPos = leftSlider + (mThumb.getWidth() / 2 - mTooltip.getMeasuredWidth() / 2);
      int rightPos = leftPos + mTooltip.getMeasuredWidth();
      final int end = getWidth();
      // keep the tooltip inside the view bounds
      if (rightPos > end)
      {
         // Shifts the tooltip left by the overflow and keeps its width, e.g. end 480 and right 500
         // move it 20px left.
         int offset = rightPos - end;
         rightPos -= offset;
         leftPos -= offset;
      }
      else if (leftPos < 0)
      {
         // Pins the tooltip to the left edge with its measured width.
         rightPos = mTooltip.getMeasuredWidth();
         leftPos = 0;

      }

      // The tooltip's bottom sits mFingerOffset above the last touch y, so it follows the finger
      // vertically.
      int topPos = mLastY - mTooltip.getMeasuredHeight() - mFingerOffset;

      mTooltip.layout(leftPos, topPos, rightPos, topPos + mTooltip.getMeasuredHeight());

      invalidate();

   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      // Takes the offered sizes whatever the spec mode, so the slider fills all the space it is
      // given.
      int w = MeasureSpec.getSize(widthMeasureSpec);
      int h = MeasureSpec.getSize(heightMeasureSpec);

      // measure thumb
      final int altHeight = MeasureSpec.makeMeasureSpec(mThumbMaxSizeHeight, MeasureSpec.AT_MOST);
      final int altWidth = MeasureSpec.makeMeasureSpec(mThumbMaxSizeHeight, MeasureSpec.AT_MOST);
      mThumb.measure(altWidth, altHeight);

      // measure slider
      final int altHeightSlider = MeasureSpec.makeMeasureSpec(mSolidSizeHeight, MeasureSpec.EXACTLY);
      mBackground.measure(widthMeasureSpec, altHeightSlider);

      // measure tooltip
      final int spec = MeasureSpec.makeMeasureSpec(h - mBackground.getMeasuredHeight(), MeasureSpec.AT_MOST);
      final int specWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      mTooltip.measure(specWidth, spec);

      // Usable width divided into count-1 gaps, e.g. w 440 minus paddings 10+10 and offsets 10+10
      // gives 400 / (5 - 1) = 100px per step.
      mSpacePerItem = (w - (getPaddingInnerLeft() + getPaddingInnerRight() + mThumbOffset + mThumbOffset))
            / (float)(mAdapter.getCount() - 1);

      setMeasuredDimension(w, h);
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {

      int x = (int)event.getX();
      int y = (int)event.getY();

      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
         // A press starts only inside the bar's rectangle or, failing that, the thumb's rectangle;
         // returning false on DOWN means this view gets no later events of that gesture.
         boolean down = mBackground.getLeft() <= x && x <= mBackground.getLeft() + mBackground.getWidth()
               && mBackground.getTop() <= y && y <= mBackground.getTop() + mBackground.getHeight();

         if (!down)
         {
            boolean xtemp = mThumb.getLeft() <= x && x <= mThumb.getLeft() + mThumb.getWidth();
            boolean ytemp = mThumb.getTop() <= y && y <= mThumb.getTop() + mThumb.getHeight();
            down = xtemp && ytemp;
         }

         if (!down)
            return false;
         mTooltip.setVisibility(VISIBLE);
         mLastY = y;

         mSeeking = true;
      }

      else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
      {
         mTooltip.setVisibility(GONE);
         if (mListener != null)
            mListener.onSliderStopTrackingTouch(this);

         mSeeking = false;
      }
      else if (event.getAction() == MotionEvent.ACTION_MOVE)
      {
         mLastY = y;
         if (mTooltip.getVisibility() == VISIBLE)
         {
            // Re-layout moves the tooltip to follow the finger's new y.
            requestLayout();
         }

      }

      // Outside a drag, touches above the bar are ignored; once mSeeking is cleared, an UP above
      // the bar also returns here.
      if (!mSeeking && y < mBackground.getTop())
         return false;

      // Maps x to the nearest step: x 275, padding 10, offset 10 and spacing 100 give 2.55, which
      // rounds to 3; finger=true tells the listener the user moved it.
      setPosition(Math.round(((int)event.getX() - getPaddingInnerLeft() - mThumbOffset) / mSpacePerItem), true);
      return true;

   }

   @Override
   public int getPosition()
   {
      return mPosition;
   }

   @Override
   public void setPosition(int pos)
   {
      // Programmatic change: the listener gets finger=false.
      setPosition(pos, false);

   }

   /**
    * Draws the bar as a left cap, a middle piece and a right cap, all scaled by one factor taken
    * from the view height.
    */
   private class SliderBarBackground extends View
   {
      private Bitmap mBmp     = BitmapFactory.decodeResource(getResources(), R.drawable.global_sliderbar_bg_middle);
      private Bitmap mBmpLeft = BitmapFactory.decodeResource(getResources(), R.drawable.global_sliderbar_bg_left);

      private Bitmap mBmpRight = BitmapFactory.decodeResource(getResources(), R.drawable.global_sliderbar_bg_right);

      public SliderBarBackground(Context context)
      {
         super(context);
      }

      @Override
      protected void onDraw(Canvas canvas)
      {
         super.onDraw(canvas);
         // Scale factor from the middle bitmap's height, e.g. a 40px view and a 20px bitmap give
         // 2.
         float factor = (float)getHeight() / mBmp.getHeight();

         int sHeight = (int)(mBmpLeft.getHeight() * factor);
         // Width between the inner paddings; the middle piece gets what is left after both scaled
         // caps, e.g. 460 - 16 - 16 = 428 with 8px caps at factor 2.
         int sWidth = getWidth() - getPaddingInnerLeft() - getPaddingInnerRight();

         int left = getPaddingInnerLeft();
         int right = (int)(left + mBmpLeft.getWidth() * factor);
         Tileable.stretchHorStretchVer(mBmpLeft, canvas, left, 0, right, sHeight, null);
         left = right;
         right = (int)(left + sWidth - mBmpLeft.getWidth() * factor - mBmpRight.getWidth() * factor);
         Tileable.stretchHorStretchVer(mBmp, canvas, left, 0, right, sHeight, null);
         left = right;
         right = (int)(left + mBmpRight.getWidth() * factor);
         Tileable.stretchHorStretchVer(mBmpRight, canvas, left, 0, right, sHeight, null);
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
         // Takes the parent's spec sizes as they are; ViewSliderBar passes its width and exactly
         // mSolidSizeHeight.
         int w = MeasureSpec.getSize(widthMeasureSpec);
         int h = MeasureSpec.getSize(heightMeasureSpec);
         setMeasuredDimension(w, h);
      }

   }

   public void setPosition(int pos, boolean finger)
   {
      if (pos != mPosition)
      {
         // Clamps to the valid range, e.g. with 5 steps a request for 7 becomes 4 and -1 becomes
         // 0.
         int stepCount = mAdapter.getCount();
         if (pos >= stepCount)
            pos = stepCount - 1;
         else if (pos < 0)
            pos = 0;
         // Clamping can land on the current step, as when dragging past the last step; then
         // nothing is reported.
         if (pos == mPosition)
            return;

         // The listener runs before mPosition changes, so getPosition inside the callback still
         // returns the old step.
         if (mListener != null)
            mListener.onSliderChanged(this, mPosition, pos, finger);
         mPosition = pos;

         View oldTooltip = mTooltip;
         // Passes the current tooltip for reuse; if the adapter returns a different view, the old
         // one is swapped out. addView requests a new layout pass, which measures the new view.
         mTooltip = mAdapter.getPositionView(mPosition, mTooltip);
         if (oldTooltip != mTooltip)
         {
            removeView(oldTooltip);
            addView(mTooltip);
         }
         layoutChildren();

      }
   }
}
