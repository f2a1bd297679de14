package de.brilaro.cewe.applib.print.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.brilaro.cewe.applib.print.R;

/**
 * Asks whether a running photo transfer shall be aborted. "Continue" only closes the dialog,
 * "Abort" calls the negative listener.
 */
public class AbortTransferDialog {

    private final Context mContext;
    private DialogInterface.OnClickListener mNegativeListener;
    private AlertDialog mDialog;

    public AbortTransferDialog(Context context) {
        mContext = context;
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        mNegativeListener = listener;
    }

    public void show() {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        mDialog = new AlertDialog.Builder(mContext)
                .setMessage(R.string.transfer_abort_question)
                .setPositiveButton(R.string.transfer_continue, (dialog, which) -> dialog.dismiss())
                .setNegativeButton(R.string.transfer_abort, (dialog, which) -> {
                    dialog.dismiss();
                    if (mNegativeListener != null) {
                        mNegativeListener.onClick(dialog, which);
                    }
                })
                .create();
        mDialog.show();
    }
}
