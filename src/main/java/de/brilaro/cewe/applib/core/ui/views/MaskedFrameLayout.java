/*
 * A FrameLayout whose child drawing is handed to a nested ViewComponent. Attach and detach are
 * forwarded to the component, and dispatchDraw passes the superclass drawing as a callback, so the
 * component can skip it or clip it to a mask taken from the first child's background. The
 * component extends VisibilityChecker. When notified that the host became visible, it fades the
 * host in from alpha 0 over 500 ms inside a hardware layer. When notified that the host is hidden,
 * it cancels the fade and resets alpha to 0.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.utils.UtilDrawable;
import de.brilaro.cewe.applib.core.utils.VisibilityChecker;

/**
 * A ready to use component to implement a FrameLayout which uses a mask drawable to clip the content canvas and thus
 * applying the defined
 * alpha channel of the drawable to the framelayout content (foreground, background and the content itself). Use this
 * component instead of
 * deriving from a FrameLayout for your fancy mask blended view stuff. This also does cross-fading and in addition
 * enables the hardware acceleration
 * for the drawing of the content using View.LAYER_TYPE_HARDWARE
 */
public class MaskedFrameLayout extends FrameLayout
{
    /**
     * One component per layout, bound to this layout as host; as a field initializer it runs its
     * fade setup during construction.
     */
    private MaskedFrameLayout.ViewComponent mMaskComponent = new ViewComponent(this);

    public MaskedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public MaskedFrameLayout(@NonNull Context context)
    {
        this(context, null);
    }

    public MaskedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // The component receives attach and detach only through these forwards.
        mMaskComponent.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mMaskComponent.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // The lambda leaves it to the component whether and how the children are drawn; when the
        // component returns early, nothing inside is drawn.
        mMaskComponent.dispatchDraw(canvas, () -> super.dispatchDraw(canvas));
    }

    public static class ViewComponent extends VisibilityChecker
    {
        /**
         * Fade-in animator on the host's alpha, built by setupAnim and retargeted and restarted on
         * each show.
         */
        ObjectAnimator anim;

        private void setupAnim(View host)
        {
            main.run(() ->
            {
                // Starts the host fully transparent, so it stays hidden until the first fade-in.
                host.setAlpha(0);
                anim = ObjectAnimator.ofFloat(host, "alpha", 0, 1);
                anim.setDuration(500);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
            });
        }

        public ViewComponent(int delay, View host)
        {
            super(delay, host);
            setupAnim(host);
        }

        public ViewComponent(View host)
        {
            super(host);
            setupAnim(host);
        }


        @Override
        protected void onVisibilityChanged(boolean isVisible)
        {
            super.onVisibilityChanged(isVisible);
            View host = getHost();
            if (host == null)
            {
                return;
            }
            // Hiding cancels any running fade, resets alpha to 0 and drops the hardware layer, so
            // the next show again starts from transparent.
            if (!isVisible)
            {
                main.run(() ->
                {
                    anim.cancel();
                    host.setAlpha(0);
                    host.setLayerType(View.LAYER_TYPE_NONE, null);
                });
            }
            else
            {
                main.run(() ->
                {
                    // Retargets the animator at the current host, then draws the host into a
                    // hardware layer for the fade.
                    anim.setTarget(host);
                    host.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    // Invalidation and the fade start are deferred by 10 ms after the layer type
                    // is set.
                    main.runDelayed(() -> {
                        host.invalidate();
                        anim.start();
                    }, 10);
                });
            }
        }

        public void dispatchDraw(Canvas canvas, Runnable contentRenderer)
        {
            // Nothing, not even the children, is drawn while the component reports the host
            // invisible.
            if (!isVisible())
            {
                return;
            }
            ViewGroup host = (ViewGroup) getHost();
            if (host == null)
            {
                return;
            }

            // try to get the background drawable
            Drawable background = null;
            // The mask is the background of the child at index 0; with no children or no
            // background, null is passed as the mask.
            if (host.getChildCount() > 0)
            {
                View child = host.getChildAt(0);
                if (child != null)
                {
                    background = child.getBackground();
                }
            }
            // Clips drawing over the host's full width and height to the mask, and the content
            // callback draws the children.
            UtilDrawable.drawClippedToMask(host.getWidth(), host.getHeight(), background, canvas, contentRenderer);
        }
    }
}
