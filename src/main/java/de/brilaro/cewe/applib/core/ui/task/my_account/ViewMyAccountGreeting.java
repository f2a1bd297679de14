package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.concurrent.PostFutureCallback;

/**
 * Greets the logged-in user by the name of the billing address and shows the login.
 */
public class ViewMyAccountGreeting extends LinearLayout {

    public ViewMyAccountGreeting(UIController controller, XTCIService service, Runnable onError) {
        super(controller.getContext());
        setOrientation(VERTICAL);
        int m = UIProperties.GetMargin() * 2;
        setPadding(m, m, m, m);
        final TextView greeting = new TextView(getContext());
        greeting.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
        greeting.setText(getContext().getString(R.string.my_account_overview_greeting_text, ""));
        TextView login = new TextView(getContext());
        login.setText(service.getLoginName());
        addView(greeting);
        addView(login);
        controller.getFutureManager().prepare(service.getBillingAddressAsync()).attach()
                .addCallback(new PostFutureCallback<Address>() {
                    @Override
                    protected void onCompleted(Address address) {
                        if (address != null) {
                            greeting.setText(getContext().getString(R.string.my_account_overview_greeting_text,
                                    address.getFirstname() + " " + address.getLastname()));
                        }
                    }

                    @Override
                    protected void onFailed(Throwable e) {
                        if (onError != null) {
                            onError.run();
                        }
                    }
                });
    }
}
