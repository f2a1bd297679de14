package com.garsavio.android.elementtree.tasks;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.Bounds;
import com.garsavio.util.ErrorLog;
import com.garsavio.util.UiTask;

/**
 * 
 * Highlights the specified element in red.
 *
 */
class UIHilightTask$HilightTask extends UiTask {
    ViewGroup parentView;
    UIHilightTask$HilightView hilightView;
    Drawable background = null;
    boolean active = false; // toggles between adding and removing the highlight
    UiElement element;


    public UIHilightTask$HilightTask(UiElement element) {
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
                hilightView = new UIHilightTask$HilightView(GarsavioAndroidAutomation.getInstance().getActivity().getBaseContext());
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
