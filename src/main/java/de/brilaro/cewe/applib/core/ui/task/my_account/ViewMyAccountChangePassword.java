package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.text.InputType;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Sets a new password (entered twice); the newsletter choice stays as it is.
 */
public class ViewMyAccountChangePassword extends AbsViewMyAccountForm {
    private final TextInputWithHint mPassword;
    private final TextInputWithHint mRepeat;
    private boolean mNewsletter;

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
        run(service.getUserAsync(), user -> mNewsletter = user.getContent().getAcceptNewsLetter() != null
                && user.getContent().getAcceptNewsLetter().getValue(), false);
    }

    @Override
    protected ListenableFuture<?> createRequest() {
        if (!mPassword.getText().equals(mRepeat.getText())) {
            mRepeat.setError(getContext().getString(R.string.my_account_passwords_differ));
            return null;
        }
        return mService.updateUserAsync(mService.getLoginName(), mPassword.getText(), mNewsletter);
    }
}
