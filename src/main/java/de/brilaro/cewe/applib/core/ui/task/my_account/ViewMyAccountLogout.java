/*
 * Shows a single logout button that, when tapped, disables itself with a loading indicator and
 * runs the service's asynchronous logout through the controller's future manager. The attached
 * callback re-enables the button in both outcomes. It then runs onSuccess after completion, or
 * shows the controller's exception dialog and runs onError after failure. Either runnable may be
 * null.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.applib.core.ui.views.future.SilentFutureManager;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.PostFutureCallback;

public class ViewMyAccountLogout extends FrameLayout {
    private FutureManager mFutureManager;

    public ViewMyAccountLogout(UIController controller, XTCIService service,
                               Runnable onError, Runnable onSuccess) {
        super(controller.getContext());

        LayoutInflater inflater = LayoutInflater.from(controller.getContext());
        // Inflated with no parent, so the root element's XML layout parameters are not applied;
        // addView on the next line gives it this frame's default parameters.
        View root = inflater.inflate(R.layout.my_account_logout, null);
        addView(root);

        mFutureManager = new SilentFutureManager();

        final ButtonWithLoadingIndicator buttonLogout = root.findViewById(R.id.button_logout);
        buttonLogout.setText(getContext().getString(R.string.my_account_logout_button_text));
        buttonLogout.setOnClickListener(clickedView -> {
            // The button is disabled before the request starts, so repeated taps cannot start a
            // second logout while one is pending.
            buttonLogout.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED_LOADING);
            controller.getFutureManager().prepare(service.logoutAsync()).attach()
                    .addCallback(new PostFutureCallback<Void>() {
                        @Override
                        protected void onCompleted(Void result) {
                            buttonLogout.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);

                            if (onSuccess != null) {
                                onSuccess.run();
                            }
                        }

                        @Override
                        protected void onFailed(Throwable e) {
                            buttonLogout.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);

                            // Null is passed for the three extra dialog arguments, and the dialog
                            // is shown before onError runs.
                            DefaultFutureManager.showExceptionDialog(controller, e, null, null, null);

                            if (onError != null) {
                                onError.run();
                            }
                        }
                    });
        });
    }
}
