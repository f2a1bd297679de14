package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.Forked;

import de.brilaro.android.core.concurrent.main;

/**
 * Withdraws the consent to keep payment data, so the ordering server forgets the stored payment
 * data.
 */
public class ViewMyAccountDeletePaymentData extends LinearLayout {

    public ViewMyAccountDeletePaymentData(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int m = UIProperties.GetMargin() * 2;
        setPadding(m, m, m, m);
        TextView info = new TextView(context);
        info.setText(R.string.my_account_delete_payment_data_info);
        addView(info);
        Button delete = new Button(context);
        delete.setText(R.string.my_account_delete_payment_data_title);
        addView(delete);
        delete.setOnClickListener(v -> {
            delete.setEnabled(false);
            XTCIService xtci = ((AbsApplicationCewe) context.getApplicationContext()).getCEWEModuleManager()
                    .getModule(CWMXTCIService.class).getXTCI();
            Forked.fork(() -> {
                String msg;
                try {
                    xtci.updateUserAcknowledgePaymentData(false);
                    msg = context.getString(R.string.my_account_delete_payment_data_done);
                } catch (Exception e) {
                    msg = String.valueOf(e.getMessage());
                }
                final String text = msg;
                main.run(() -> {
                    delete.setEnabled(true);
                    Dlg.showMessage(context, text);
                });
            });
        });
    }
}
