package de.brilaro.android.core.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.view.animation.Animation;

import de.brilaro.android.core.ui.lifecycle.ListenerOnDismiss;

/**
 * A dialog shown inside the window of the screen host (see UIViewGroup.createFragmentDialog).
 */
public interface IFragmentDialog {

    void show();

    /** Cancels through the cancel listener if one is set, else dismisses. */
    void dismiss();

    void dismissNow();

    Context getContext();

    void setAnimationHide(Animation anim);

    void setAnimationShow(Animation anim);

    void setListenerOnDismiss(ListenerOnDismiss listener);

    boolean isCanceledOnTouchOutside();

    void setCanceledOnTouchOutside(boolean cancel);

    void setOnCancelListener(DialogInterface.OnCancelListener listener);
}
