package de.brilaro.cewe.applib.core.ui.dialog;

import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.core.math.Vec2i;

/**
 * The app's full-screen dialogs: always covering the screen, or wrapped around their content.
 */
public final class UtilDialog {

    private UtilDialog() {
    }

    /**
     * A dialog covering the screen.
     */
    public static FullscreenDialogBuilder createFullscreen(UIController<?> controller, View content, CharSequence title) {
        return new FullscreenDialogBuilder<>(controller.getContext(), title, content);
    }

    /**
     * A dialog wrapped around its content, at least the given share of the screen width wide.
     */
    public static FullscreenDialogBuilder createFullscreenWrapped(UIController<?> controller, View content, CharSequence title, float weightWidth) {
        content.setMinimumWidth((int) (controller.getWidth() * weightWidth));
        return createFullscreen(controller, content, title).setFullScreenModeToWrapContent(true);
    }

    /**
     * On a phone a dialog covering the screen; on a tablet one wrapped around its content, sized by the spec.
     */
    public static FullscreenDialogBuilder createOptionalFullscreenWrapped(UIController<?> controller, View content, CharSequence title, float weightWidth,
                                                                          DialogBuilderContent.SizeSpec spec) {
        if (UIProperties.IsScreenSmarphone()) {
            return createFullscreen(controller, content, title);
        }
        FullscreenDialogBuilder b = createFullscreenWrapped(controller, content, title, weightWidth);
        if (spec != null) {
            Vec2i size = spec.getSpec(controller.getContext(), controller.getWidth(), controller.getHeight());
            Integer minW = spec.getContentMinWidth();
            Integer minH = spec.getContentMinHeight();
            Integer maxW = spec.getContentMaxWidth();
            int w = size != null && size.x > 0 ? Math.min(size.x, content.getMinimumWidth()) : content.getMinimumWidth();
            if (minW != null) {
                w = Math.max(w, minW);
            }
            if (maxW != null) {
                w = Math.min(w, maxW);
            }
            content.setMinimumWidth(w);
            if (minH != null) {
                content.setMinimumHeight(minH);
            }
        }
        return b;
    }
}
