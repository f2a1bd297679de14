package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.payment;

import android.content.Context;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.CartState;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.backend.Payment;
import de.brilaro.cewe.cart.CEWECartProperties;
import de.brilaro.core.math.Vec2i;

/**
 * A dialog to select the payment method
 */
public class DialogPayment {

    /**
     * Creates a fullscreen dialog to set the payment method
     *
     * @param controller     The uiController
     * @param cartstate      The current cart state
     * @param preselected    The payment which should be preselected
     * @param listener       A listener for valid and cancel
     * @param cancelable     A flag if the dialog is cancelable
     * @param caller         The express checkout object
     * @param isHibernated   Flag passed on to the payment view
     */
    public static void show(final UIController controller, final CartState cartstate, final Payment preselected, final ListenerPayment listener, final boolean cancelable, final ExpressCheckout caller, final boolean isHibernated) {

        // The view is created before the dialog because the button listeners read the selection
        // from it.
        final ViewPayment viewPayment = new ViewPayment(controller, cartstate, preselected, caller, isHibernated);

        // The content takes the whole available area, limited to 300–350 dp wide and 200–700 dp
        // high.
        FullscreenDialogBuilder dl = UtilDialog.createOptionalFullscreenWrapped(controller, viewPayment, controller.getResources().getString(R.string.payment), 0.8f, new DialogBuilderContent.SizeSpec() {
            @Override
            public Vec2i getSpec(Context context, int maxWidthPx, int maxHeightPx) {
                return new Vec2i(maxWidthPx, maxHeightPx);
            }

            @Override
            public Integer getContentMinWidth() {
                return UIProperties.dipToPix(300f);
            }

            @Override
            public Integer getContentMinHeight() {
                return UIProperties.dipToPix(200f);
            }

            @Override
            public Integer getContentMaxWidth() {
                return UIProperties.dipToPix(350f);
            }

            @Override
            public Integer getContentMaxHeight() {
                return UIProperties.dipToPix(700f);
            }
        });
        // Automatic dismissal is off so that the next button can keep the dialog open while no
        // payment is selected.
        dl.setAutoDismiss(false);
        // Stores the selected method, card type and online transfer method in the cart properties,
        // then closes the dialog. All three values are written, so a null card type or transfer
        // method is stored as well.
        dl.setNextButtonListener(dialog -> {
            if (checkPayment(viewPayment)) {
                Payment payment = viewPayment.getPaymentSelected();
                CEWECartProperties prop = controller.getCEWE().getModule(CWMCart.class).getProperties();
                prop.setPaymentMethod(payment.getMethod());
                prop.setCreditCardType(payment.getCreditCard());
                prop.setOnlineTransferMethod(payment.getOnlineTransferMethod());
                // Installed on the dialog before the delayed dismiss, so that closing through this
                // button reports onValid.
                dialog.setOnDismissListener(new Dialog.ListenerOnDismiss() {
                    @Override
                    public void onDismiss(final Dialog dismissed, final boolean definitiveDismiss) {
                        listener.onValid();
                    }
                });
                // The dismissal is posted with postIn(10) and runs only after this listener has
                // returned.
                controller.postIn(10, new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
        dl.setBackButtonListener(dialog -> {
            // When the dialog is not cancelable, the back button does nothing.
            if (cancelable) {
                listener.onCancel(dialog);
                // The cancel is already reported here, so the delayed dismiss reports nothing more.
                dialog.setOnDismissListener(new Dialog.ListenerOnDismiss() {
                    @Override
                    public void onDismiss(final Dialog dismissed, final boolean definitiveDismiss) {
                    }
                });
                controller.postIn(10, new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
        // Every dismissal that does not go through the next or back button's own listener is
        // reported as a cancel.
        dl.setOnDismissListener(new Dialog.ListenerOnDismiss() {
            @Override
            public void onDismiss(final Dialog dialog, boolean definitiveDismiss) {
                listener.onCancel(dialog);
            }
        });
        dl.setCancelable(cancelable);
        dl.create().show();
    }


    /**
     * Shows an alert and returns false when no payment is selected, which keeps the dialog open.
     */
    private static boolean checkPayment(ViewPayment viewCart) {
        if (viewCart.getPaymentSelected() == null) {
            DialogBuilderFactory.showMessageDialog(viewCart.getContext(), null, TextRes.from(R.string.alert_choose_payment)).show();
            return false;
        }
        return true;
    }

    /**
     * A listener for the dialog
     */
    public interface ListenerPayment {
        /**
         * On valid clicked
         */
        void onValid();

        /**
         * On cancel clicked
         * @param dialog dialog
         */
        void onCancel(Dialog dialog);
    }
}
