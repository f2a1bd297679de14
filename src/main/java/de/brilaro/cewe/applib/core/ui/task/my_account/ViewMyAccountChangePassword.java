package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.text.InputType;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Sets a new password (entered twice); the newsletter choice stays as it is.
 */
public class ViewMyAccountChangePassword extends AbsViewMyAccountForm {
    private final TextInputWithHint mPassword;
    private final TextInputWithHint mRepeat;
    private boolean mNewsletter;
    private boolean mNewsletterLoaded;

    public ViewMyAccountChangePassword(UIController controller, XTCIService service, Runnable onError, Runnable onSuccess) {
        super(controller, service, R.string.my_account_overview_change_password, R.string.my_account_save, onError, onSuccess);
        mPassword = new TextInputWithHint(getContext());
        mPassword.setHint(getContext().getString(R.string.my_account_new_password));
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mRepeat = new TextInputWithHint(getContext());
        mRepeat.setHint(getContext().getString(R.string.my_account_repeat_password));
        mRepeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(mPassword);
        addView(mRepeat);
        addSaveButton();
        UIS_MyAccount.addSaveButtonEnableListener(mSave, mPassword, mRepeat);
        run(service.getUserAsync(), user -> setNewsletter(isNewsletter(user)), false);
    }

    private static boolean isNewsletter(UserResponse user) {
        return user.getContent().getAcceptNewsLetter() != null && user.getContent().getAcceptNewsLetter().getValue();
    }

    private boolean setNewsletter(boolean newsletter) {
        mNewsletter = newsletter;
        mNewsletterLoaded = true;
        return newsletter;
    }

    @Override
    protected ListenableFuture<?> createRequest() {
        if (!mPassword.getText().equals(mRepeat.getText())) {
            mRepeat.setError(getContext().getString(R.string.my_account_passwords_differ));
            return null;
        }
        String login = mService.getLoginName();
        String password = mPassword.getText();
        if (!mNewsletterLoaded) {
            // the user is not loaded (yet): load it first, so the newsletter choice is sent unchanged
            return GCD.submit("change password", () -> mService.updateUserAsync(login, password, isNewsletter(mService.getUserAsync().get())).get());
        }
        return mService.updateUserAsync(login, password, mNewsletter);
    }
}
