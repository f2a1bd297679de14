package de.brilaro.cewe.applib.core.ui.task.my_account;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.ListenableFuture;

/**
 * Deletes the account after the user confirmed it.
 */
public class ViewMyAccountDeleteAccount extends AbsViewMyAccountForm {
    private boolean mConfirmed;

    public ViewMyAccountDeleteAccount(UIController controller, XTCIService service, Runnable onError, Runnable onSuccess) {
        super(controller, service, R.string.my_account_overview_delete_account, R.string.my_account_overview_delete_account, onError, onSuccess);
        android.widget.TextView info = new android.widget.TextView(getContext());
        info.setText(R.string.my_account_delete_account_info);
        addView(info);
        addSaveButton();
    }

    @Override
    protected ListenableFuture<?> createRequest() {
        if (mConfirmed) {
            mConfirmed = false;
            return mService.deleteUserAsync();
        }
        DialogBuilderFactory.showNoYesDialog(getContext(), TextRes.from(R.string.my_account_overview_delete_account),
                TextRes.from(R.string.my_account_delete_account_confirm), Dialog::dismiss, dialog -> {
                    dialog.dismiss();
                    mConfirmed = true;
                    mSave.performClick();
                });
        return null;
    }
}
