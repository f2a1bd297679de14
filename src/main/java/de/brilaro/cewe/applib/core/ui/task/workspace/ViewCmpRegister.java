package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.BaseFormView;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;

import java.util.Locale;

/**
 * The cloud's registration form: name, e-mail, password, and links to the terms and the privacy
 * text.
 */
public class ViewCmpRegister extends ScrollView {
    private static final int MIN_PASSWORD = 8;
    private final TextInputWithHint mSalutation;
    private final TextInputWithHint mFirstName;
    private final TextInputWithHint mLastName;
    private final TextInputWithHint mEmail;
    private final TextInputWithHint mPassword;
    private final Button mTerms;
    private final Button mPrivacy;
    private final Button mRegister;

    public ViewCmpRegister(UIController controller, Object unused) {
        super(controller.getContext());
        Context context = controller.getContext();
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        mSalutation = input(l, R.string.form_register_salutation, InputType.TYPE_CLASS_TEXT);
        mFirstName = input(l, R.string.form_register_firstname, InputType.TYPE_CLASS_TEXT);
        mLastName = input(l, R.string.form_register_lastname, InputType.TYPE_CLASS_TEXT);
        mEmail = input(l, R.string.form_register_entermail, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mPassword = input(l, R.string.form_register_nopassword, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mTerms = button(l, R.string.form_register_terms);
        mPrivacy = button(l, R.string.form_register_privacy);
        mRegister = button(l, R.string.form_register_button);
        addView(l);
    }

    private TextInputWithHint input(LinearLayout parent, int hint, int type) {
        TextInputWithHint t = new TextInputWithHint(getContext());
        t.setHint(getContext().getString(hint));
        t.setInputType(type);
        parent.addView(t);
        return t;
    }

    private Button button(LinearLayout parent, int text) {
        Button b = new Button(getContext());
        b.setText(text);
        parent.addView(b);
        return b;
    }

    public void setEmail(String email) {
        mEmail.setText(email);
    }

    public void setPassword(String password) {
        mPassword.setText(password);
    }

    public String getEmail() {
        return mEmail.getText().trim();
    }

    public String getPassword() {
        return mPassword.getText();
    }

    public String getFirstName() {
        return mFirstName.getText().trim();
    }

    public String getLastName() {
        return mLastName.getText().trim();
    }

    public String getSelectedSalutation() {
        return mSalutation.getText().trim();
    }

    public String getSelectedLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }

    public void setAGBViewListener(View.OnClickListener l) {
        mTerms.setOnClickListener(l);
    }

    public void setPrivacyViewListener(View.OnClickListener l) {
        mPrivacy.setOnClickListener(l);
    }

    public void setRegisterButtonListener(View.OnClickListener l) {
        mRegister.setOnClickListener(l);
    }

    /**
     * Checks the fields and marks those that are wrong.
     */
    public boolean formValidates() {
        boolean ok = true;
        if (getFirstName().isEmpty()) {
            mFirstName.setError(getContext().getString(R.string.form_register_firstname));
            ok = false;
        }
        if (getLastName().isEmpty()) {
            mLastName.setError(getContext().getString(R.string.form_register_lastname));
            ok = false;
        }
        if (!getEmail().toLowerCase().matches(BaseFormView.EMAIL_VALIDATION_REGEX)) {
            mEmail.setError(getContext().getString(R.string.form_register_entermail));
            ok = false;
        }
        if (getPassword().length() < MIN_PASSWORD) {
            mPassword.setError(getContext().getString(R.string.cmp_password_too_short));
            ok = false;
        }
        return ok;
    }

    /**
     * Marks the field the cloud refused.
     */
    public void markInvalidFields(SourceCWCloud.DlgType errorType) {
        switch (errorType) {
            case LOGIN_ALREADY_TAKEN:
                mEmail.setError(getContext().getString(R.string.cmp_login_already_taken));
                break;
            case EMAIL_INVALID:
                mEmail.setError(getContext().getString(R.string.cmp_login_error_invalid));
                break;
            case PASSWORD_TOO_WEAK:
                mPassword.setError(getContext().getString(R.string.cmp_password_too_short));
                break;
            case NICKNAME_ALREADY_TAKEN:
                mFirstName.setError(getContext().getString(R.string.cmp_nickname_already_taken));
                break;
            default:
                break;
        }
    }
}
