package com.garsavio.android.elementtree.tasks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.Bounds;
import com.garsavio.util.ErrorLog;
import com.garsavio.util.UiTask;

/**
 * Shows a blinking red frame over an element for a while (at least a second), one at a time.
 */
public class UIHilightTask {
    private static HilightControlerTask current;

    public static synchronized void highlight(UiElement element, int duration) {
        if (current != null && !current.isFinished())
            current.requestStop();
        current = new HilightControlerTask(element, duration);
        Thread t = new Thread(current, "UIHilightTask");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Manages the repeating highlights 
     *
     */
    static class HilightControlerTask implements Runnable {
        volatile boolean finished = false;
        volatile boolean stopRequested = false;
        int repeatCount = 1;
        int stepDuration;
        UiElement element;

        /**
         * Each highlight cycle lasts at least 1000 ms.
         */
        public HilightControlerTask(UiElement element, int duration) {
            this.stepDuration = Math.max(duration, 1000);
            this.element = element;
        }

        public boolean isFinished() {
            return finished;
        }

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            try {
                finished = false;
                HilightTask task = new HilightTask(element);
                // The same task is posted twice per repeat, and each run toggles between adding and
                // removing the overlay. With 1000 ms and one repeat, each half is 500 ms, slept as ten
                // 50 ms slices.
                for (int step = 0; step < repeatCount * 2; step++) {
                    UiTask.postWait(element.getView(), task);
                    int halfStepDuration = stepDuration / (repeatCount * 2);
                    int numberOfSplits = 10;
                    for (int i = 0; i < numberOfSplits; i++) {
                        // we need to sleep in small slices so we are able to handle "stop"requests immediately
                        Thread.sleep(halfStepDuration / numberOfSplits);							
                        if (stopRequested) { break; }
                    }
                }
                // Forces the last run to remove the overlay, whatever state the toggling ended in.
                task.requestRemoval();
                UiTask.postWait(element.getView(), task);
            } catch (Exception e) {
                ErrorLog.log(e);
            } finally {
                // Set in finally so pollers see completion even after an error.
                finished = true;
            }
        }
    }

    /**
     * 
     * Highlights the specified element in red.
     *
     */
    static class HilightTask extends UiTask {
        ViewGroup parentView;
        HilightView hilightView;
        Drawable background = null;
        boolean active = false; // toggles between adding and removing the highlight
        UiElement element;


        public HilightTask(UiElement element) {
            this.element = element;
        }

        /**
         * Climbs to the highest ancestor that still has a view. It stops below the first parent
         * without one.
         */
        private UiElement findRootContainer(UiElement topChild) {
            UiElement parent = topChild.getParent();
            if (parent != null) {
                // since getParent may return a non-view container, stop below it
                if (parent.getView() == null) {
                    return topChild;
                }
                topChild = findRootContainer(parent);
            }
            return topChild;
        }

        /**
         * Descends through first children until a view is found. A view-less container with no
         * children throws.
         */
        private UiElement findFirstView(UiElement container) {
            if (container.getView() != null) {
                return container;
            } else {
                return findFirstView((UiElement) container.getChildren().get(0));
            }
        }


        public void removeHighlight() {
            if (parentView != null && hilightView != null) {
                parentView.removeView(hilightView);
            }
            active = false;
        }

        /**
         * The next run() then removes the overlay instead of adding one.
         */
        public void requestRemoval() {
            active = true;
        }

        @Override
        public void run() {
            try {
                if (active == false) {
                    // create our hilight view, based on the current element
                    active = true;

                    Bounds bounds = element.getBounds();
                    UiElement topContainer = findRootContainer(element);
                    Bounds containerBounds = topContainer.getBounds();
                    // Makes the element's bounds relative to the container. For example, an element at
                    // (50, 300) in a container at (0, 100) becomes (50, 200).
                    bounds.y -= containerBounds.y;
                    bounds.x -= containerBounds.x;

                    // The root view must be a ViewGroup; otherwise the ClassCastException is logged
                    // and nothing is shown.
                    parentView = (ViewGroup) topContainer.getView();
                    hilightView = new HilightView(GarsavioAndroidAutomation.getInstance().getActivity().getBaseContext());
                    hilightView.setBounds(bounds, containerBounds);
                    // The overlay covers the whole container.
                    parentView.addView(hilightView, parentView.getWidth(), parentView.getHeight());
                    hilightView.invalidate();
                } else {
                    removeHighlight();
                }
            } catch (Exception e) {
                ErrorLog.log(e);
            }	finally {
                // Always signals completion so a postWait caller is released even on failure.
                complete();
            }
        }
    }

    /**
     * An overlay that draws a red rounded frame. setBounds() must be called before the first draw.
     */
    public static class HilightView extends RelativeLayout {
        Bounds targetBounds;
        Bounds containerBounds;

        public HilightView(Context context) {
            super(context);
            // A ViewGroup without a background skips onDraw; setting one makes this layout draw.
            super.setBackgroundDrawable(new BitmapDrawable());
        }

        public void setBounds(Bounds targetBounds, Bounds containerBounds) {
            this.targetBounds = targetBounds;
            this.containerBounds = containerBounds;
        }


        @Override
        protected void onDraw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(255, 0, 0));
            paint.setStyle(Paint.Style.STROKE);
            float strokeWidth = 4;
            paint.setStrokeWidth(strokeWidth);

            Paint transparent = new Paint();
            transparent.setColor(Color.TRANSPARENT);
            transparent.setStrokeWidth(10);

            float boundsLeft = targetBounds.x;
            float boundsTop = targetBounds.y;
            float boundsRight = targetBounds.x + targetBounds.width;
            float boundsBottom = targetBounds.y + targetBounds.height;

            // check if we are out of the visible area of our view, if so, move the highlight into the visible area
            boundsLeft = Math.max(boundsLeft - strokeWidth, 0);
            boundsTop = Math.max(boundsTop - strokeWidth, 0);
            boundsRight = Math.min(boundsRight + strokeWidth, containerBounds.width);
            boundsBottom = Math.min(boundsBottom + strokeWidth, containerBounds.height);


            // Corner radius is 10 px on both axes.
            canvas.drawRoundRect(new RectF(boundsLeft, boundsTop, boundsRight, boundsBottom), 10, 10, paint);		
        }
    }
}
