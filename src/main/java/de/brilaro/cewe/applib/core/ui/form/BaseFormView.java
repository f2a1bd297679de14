package de.brilaro.cewe.applib.core.ui.form;

/**
 * What the app's forms share.
 */
public final class BaseFormView {
    /**
     * A plausible e-mail address (checked on the lower-cased, trimmed input).
     */
    public static final String EMAIL_VALIDATION_REGEX = "[a-z0-9._%+\\-]+@[a-z0-9.\\-]+\\.[a-z]{2,}";

    private BaseFormView() {
    }
}
