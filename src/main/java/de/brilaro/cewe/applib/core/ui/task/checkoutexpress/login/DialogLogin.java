package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.PostFutureCallback;

/**
 * Login to the ordering account: e-mail and password (the last login is offered again), or registration. When the
 * user is logged in already, the dialog shows who and offers to log out.
 */
public final class DialogLogin {

    public interface ListenerLogin {
        void onCancel();

        void onLoggedIn();

        void onLoggedOut();

        void onRegisteredAndLoggedIn();
    }

    /** closes the login dialog that shows without telling its listener (null when none shows) */
    private static Runnable sClose;

    private DialogLogin() {
    }

    /** Closes the login dialog that shows, as the checkout it asks for is left. */
    public static void close() {
        if (sClose != null) {
            sClose.run();
        }
    }

    public static void show(final UIController<?> controller, final ListenerLogin listener) {
        final XTCIService xtci = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        final CWMCart cart = controller.getCEWE().getModule(CWMCart.class);
        LinearLayout content = new LinearLayout(controller.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = UIProperties.GetPadding();
        content.setPadding(padding, padding, padding, padding);
        final boolean[] handled = {false};
        final Dialog[] dialog = new Dialog[1];

        if (xtci.isLoggedIn()) {
            TextView who = new TextView(controller.getContext());
            who.setText(controller.getContext().getString(R.string.sc_title_item_signed_as) + " " + xtci.getLoginName());
            content.addView(who);
            Button logout = new Button(controller.getContext());
            logout.setText(R.string.checkout_logout);
            logout.setOnClickListener(v -> controller.getFutureManager().prepare(xtci.logoutAsync()).attach().addCallback(new PostFutureCallback<Void>() {
                @Override
                protected void onCompleted(Void aVoid) {
                    cart.clearPassword();
                    handled[0] = true;
                    dialog[0].dismiss();
                    listener.onLoggedOut();
                }
            }));
            content.addView(logout);
        } else {
            final EditText login = new EditText(controller.getContext());
            login.setHint(R.string.register_email);
            login.setSingleLine(true);
            login.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            if (cart.getRememberedLogin() != null) {
                login.setText(cart.getRememberedLogin().trim());
            }
            content.addView(login);
            final EditText password = new EditText(controller.getContext());
            password.setHint(R.string.register_password);
            password.setSingleLine(true);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            content.addView(password);
            Button btnLogin = new Button(controller.getContext());
            btnLogin.setText(R.string.checkout_login);
            btnLogin.setOnClickListener(v -> {
                final String name = login.getText().toString().trim();
                final String pwd = password.getText().toString();
                if (name.isEmpty() || pwd.isEmpty()) {
                    DialogBuilderFactory.showMessageDialog(controller.getContext(), null, TextRes.from(R.string.register_field_required)).show();
                    return;
                }
                // the server refused the login: the user is told, as the cloud's login tells it; any other failure is reported
                controller.getFutureManager().prepare(xtci.loginAsync(name, pwd)).setThrowableInterceptor((f, t) -> {
                    if (XTCIException.isException(t, XTCIException.XTCI_2_USERNOTEXISTSORINACTIVE, XTCIException.XTCI_93_LOGIN_NOT_FOUND)) {
                        DialogBuilderFactory.showMessageDialog(controller.getContext(), TextRes.from(R.string.login),
                                TextRes.from(R.string.form_login_user_password_invalid));
                        return true;
                    }
                    return false;
                }).attach().addCallback(new PostFutureCallback<Void>() {
                    @Override
                    protected void onCompleted(Void aVoid) {
                        cart.rememberLogin(name);
                        handled[0] = true;
                        dialog[0].dismiss();
                        listener.onLoggedIn();
                    }
                });
            });
            content.addView(btnLogin);
            Button btnRegister = new Button(controller.getContext());
            btnRegister.setText(R.string.button_register);
            btnRegister.setOnClickListener(v -> ViewShortRegister.showAsDialog(controller, null, null).addCallback(new PostFutureCallback<Boolean>() {
                @Override
                protected void onCompleted(Boolean registered) {
                    if (Boolean.TRUE.equals(registered)) {
                        handled[0] = true;
                        dialog[0].dismiss();
                        listener.onRegisteredAndLoggedIn();
                    }
                }
            }));
            content.addView(btnRegister);
        }

        dialog[0] = UtilDialog.createFullscreenWrapped(controller, content, controller.getContext().getString(R.string.checkout_login), 0.8f).create();
        Runnable close = () -> {
            handled[0] = true;
            dialog[0].dismiss();
        };
        sClose = close;
        dialog[0].setOnDismissListener((d, definitive) -> {
            if (sClose == close) {
                sClose = null;
            }
            if (!handled[0]) {
                handled[0] = true;
                listener.onCancel();
            }
        });
        dialog[0].show();
    }
}
