package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.text.InputType;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Sets a new e-mail address, which is also the login.
 */
public class ViewMyAccountChangeEmail extends AbsViewMyAccountForm {
    private final TextInputWithHint mEmail;
    private boolean mNewsletter;

    public ViewMyAccountChangeEmail(UIController controller, XTCIService service, Runnable onError, Runnable onSuccess) {
        super(controller, service, R.string.my_account_overview_change_email, R.string.my_account_save, onError, onSuccess);
        mEmail = new TextInputWithHint(getContext());
        mEmail.setHint(getContext().getString(R.string.form_register_entermail));
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmail.setText(service.getLoginName());
        addView(mEmail);
        addSaveButton();
        UIS_MyAccount.addSaveButtonEnableListener(mSave, mEmail);
        run(service.getUserAsync(), user -> mNewsletter = user.getContent().getAcceptNewsLetter() != null
                && user.getContent().getAcceptNewsLetter().getValue(), false);
    }

    @Override
    protected ListenableFuture<?> createRequest() {
        String email = mEmail.getText().trim();
        if (!email.toLowerCase().matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {
            mEmail.setError(getContext().getString(R.string.cmp_login_error_invalid));
            return null;
        }
        return mService.updateUserAsync(email, mService.getLoginPassword(), mNewsletter);
    }
}
