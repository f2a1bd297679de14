package de.brilaro.cewe.applib.core.ui.task.my_account;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.form.TextInputWithHint;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.enums.AddressEnums;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Shows and changes the billing address.
 */
public class ViewMyAccountChangeBilling extends AbsViewMyAccountForm {
    private final TextInputWithHint mFirstName;
    private final TextInputWithHint mLastName;
    private final TextInputWithHint mStreet;
    private final TextInputWithHint mHouseNo;
    private final TextInputWithHint mZip;
    private final TextInputWithHint mCity;
    private final TextInputWithHint mCountry;
    private Address mAddress = new Address();

    public ViewMyAccountChangeBilling(UIController controller, XTCIService service, Runnable onError, Runnable onSuccess) {
        super(controller, service, R.string.my_account_overview_change_billing_address, R.string.my_account_save, onError, onSuccess);
        mFirstName = field(R.string.form_register_firstname);
        mLastName = field(R.string.form_register_lastname);
        mStreet = field(R.string.my_account_street);
        mHouseNo = field(R.string.my_account_house_no);
        mZip = field(R.string.my_account_zip);
        mCity = field(R.string.my_account_city);
        mCountry = field(R.string.my_account_country);
        addSaveButton();
        run(service.getBillingAddressAsync(), address -> {
            if (address != null) {
                mAddress = address;
                mFirstName.setText(address.getFirstname());
                mLastName.setText(address.getLastname());
                mStreet.setText(address.getStreet());
                mHouseNo.setText(address.getHouse_no());
                mZip.setText(address.getZip());
                mCity.setText(address.getCity());
                mCountry.setText(address.getIsoCountry());
            }
        }, false);
    }

    private TextInputWithHint field(int hint) {
        TextInputWithHint t = new TextInputWithHint(getContext());
        t.setHint(getContext().getString(hint));
        addView(t);
        return t;
    }

    @Override
    protected ListenableFuture<?> createRequest() {
        // every field is needed: an empty one says so and nothing is sent
        boolean complete = true;
        for (TextInputWithHint t : new TextInputWithHint[]{mFirstName, mLastName, mStreet, mHouseNo, mZip, mCity, mCountry}) {
            if (t.getText().trim().isEmpty()) {
                t.setError(getContext().getString(R.string.register_field_required));
                complete = false;
            }
        }
        if (!complete) {
            return null;
        }
        Address a = new Address(mAddress);
        a.setFirstname(mFirstName.getText().trim());
        a.setLastname(mLastName.getText().trim());
        a.setStreet(mStreet.getText().trim());
        a.setHouse_no(mHouseNo.getText().trim());
        a.setZip(mZip.getText().trim());
        a.setCity(mCity.getText().trim());
        a.setIsoCountry(mCountry.getText().trim());
        trackUserProperties(a, mController);
        return mService.addAddressAsync(a, AddressEnums.Type.Billing, AddressEnums.Status.Unverified);
    }

    /**
     * Hands the salutation and country of the address to the analytics as user properties.
     */
    public static void trackUserProperties(Address address, UIController controller) {
        if (address == null) {
            return;
        }
        AbsAnalyticsCewe analytics = controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics();
        analytics.setUserPropertySalutation(address.getSalutation());
        analytics.setUserPropertyCountry(address.getIsoCountry());
    }
}
