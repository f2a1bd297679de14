package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.widget.CheckBox;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.ButtonWithLoadingIndicator;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Subscribes to or unsubscribes from the newsletter.
 */
public class ViewMyAccountChangeNewsletter extends AbsViewMyAccountForm {
    private final CheckBox mNewsletter;

    public ViewMyAccountChangeNewsletter(UIController controller, XTCIService service, Runnable onError, Runnable onSuccess) {
        super(controller, service, R.string.my_account_overview_newsletter_and_notifications, R.string.my_account_save, onError, onSuccess);
        mNewsletter = new CheckBox(getContext());
        mNewsletter.setText(R.string.my_account_newsletter);
        addView(mNewsletter);
        addSaveButton();
        mSave.setViewState(ButtonWithLoadingIndicator.ViewState.DISABLED);
        run(service.getUserAsync(), user -> {
            mNewsletter.setChecked(user.getContent().getAcceptNewsLetter() != null
                    && user.getContent().getAcceptNewsLetter().getValue());
            mSave.setViewState(ButtonWithLoadingIndicator.ViewState.ENABLED);
        }, true);
    }

    @Override
    protected ListenableFuture<?> createRequest() {
        return mService.updateUserAsync(mService.getLoginName(), mService.getLoginPassword(), mNewsletter.isChecked());
    }
}
