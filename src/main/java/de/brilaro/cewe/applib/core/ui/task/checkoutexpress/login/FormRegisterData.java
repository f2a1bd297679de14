package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import android.text.InputType;
import android.util.Patterns;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.Addresses;
import de.brilaro.cewe.xtci.model.InnerElementBoolean;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The registration form: first and last name, e-mail, password, newsletter. Required fields that are empty
 * (or an e-mail that is no address) are marked and keep the form from validating.
 */
public class FormRegisterData extends LinearLayout {
    /** the least length of a password */
    static final int MIN_PASSWORD_LENGTH = 6;

    private final EditText mFirstname;
    private final EditText mLastname;
    private final EditText mEmail;
    private final EditText mPassword;
    private final CheckBox mNewsletter;

    public FormRegisterData(UIController<?> controller) {
        super(controller.getContext());
        setOrientation(VERTICAL);
        mFirstname = field(R.string.register_firstname, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        mLastname = field(R.string.register_lastname, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        mEmail = field(R.string.register_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mPassword = field(R.string.register_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mNewsletter = new CheckBox(getContext());
        mNewsletter.setText(R.string.register_newsletter);
        addView(mNewsletter);
    }

    private EditText field(int hint, int inputType) {
        EditText e = new EditText(getContext());
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(inputType);
        addView(e, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return e;
    }

    /**
     * The form needs nothing loaded (salutations, countries); it is ready at once.
     */
    public boolean isLoaded() {
        return true;
    }

    public void setPartialForm(String firstname, String lastname) {
        if (firstname != null) {
            mFirstname.setText(firstname);
        }
        if (lastname != null) {
            mLastname.setText(lastname);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Marks each required field that is empty or wrong.
     *
     * @return true when every field is right
     */
    public boolean formValidates() {
        boolean ok = true;
        for (EditText e : new EditText[]{mFirstname, mLastname, mEmail, mPassword}) {
            if (e.getText().toString().trim().isEmpty()) {
                e.setError(getContext().getString(R.string.register_field_required));
                ok = false;
            }
        }
        String mail = mEmail.getText().toString().trim();
        if (!mail.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            mEmail.setError(getContext().getString(R.string.login_mail_invalid));
            ok = false;
        }
        if (!mPassword.getText().toString().isEmpty() && mPassword.getText().length() < MIN_PASSWORD_LENGTH) {
            mPassword.setError(getContext().getString(R.string.register_password_short));
            ok = false;
        }
        return ok;
    }

    /**
     * Writes the form into the user: e-mail, password, newsletter and one address with the names.
     */
    public void getForm(User user) {
        Address address = new Address();
        address.setSalutation("");
        address.setFirstname(mFirstname.getText().toString().trim());
        address.setLastname(mLastname.getText().toString().trim());
        address.setBirthdate("");
        List<Address> list = new ArrayList<>();
        list.add(address);
        Addresses addresses = new Addresses();
        addresses.setAddresses(list);
        user.setAddresses(addresses);
        user.setContactEmail(new InnerElementString(mEmail.getText().toString().trim()));
        user.setPwd(new InnerElementString(mPassword.getText().toString()));
        user.setAcceptNewsLetter(new InnerElementBoolean(mNewsletter.isChecked()));
    }
}
