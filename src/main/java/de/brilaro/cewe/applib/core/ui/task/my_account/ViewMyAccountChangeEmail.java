package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.text.InputType;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.UserResponse;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Sets a new e-mail address, which is also the login.
 */
public class ViewMyAccountChangeEmail extends AbsViewMyAccountForm {
    private final TextInputWithHint mEmail;
    private Boolean mNewsletter;

    public ViewMyAccountChangeEmail(UIController controller, XTCIService service, Runnable onError, Runnable onSuccess) {
        super(controller, service, R.string.my_account_overview_change_email, R.string.my_account_save, onError, onSuccess);
        mEmail = new TextInputWithHint(getContext());
        mEmail.setHint(getContext().getString(R.string.form_register_entermail));
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmail.setText(service.getLoginName());
        addView(mEmail);
        addSaveButton();
        UIS_MyAccount.addSaveButtonEnableListener(mSave, mEmail);
        run(service.getUserAsync(), user -> mNewsletter = isNewsletter(user), false);
    }

    private static boolean isNewsletter(UserResponse user) {
        return user.getContent().getAcceptNewsLetter() != null && user.getContent().getAcceptNewsLetter().getValue();
    }

    @Override
    protected ListenableFuture<?> createRequest() {
        String email = mEmail.getText().trim();
        if (!email.toLowerCase().matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {
            mEmail.setError(getContext().getString(R.string.cmp_login_error_invalid));
            return null;
        }
        String password = mService.getLoginPassword();
        if (mNewsletter == null) {
            // the user is not loaded (yet): load it first, so the newsletter choice is sent unchanged
            return GCD.submit("change email", () -> mService.updateUserAsync(email, password, isNewsletter(mService.getUserAsync().get())).get());
        }
        return mService.updateUserAsync(email, password, mNewsletter);
    }
}
