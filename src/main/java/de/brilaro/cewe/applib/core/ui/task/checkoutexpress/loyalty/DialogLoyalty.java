/*
 * Shows a ViewLoyalty in an optional fullscreen-wrapped dialog and reports the loyalty choice
 * through callbacks. A back press and a successful Next both post the dismissal through
 * ctrl.postIn(10, ...) and then synchronously run dismissCallback or hand a LoyaltyPartnerData to
 * callback, so the callbacks run before the dialog actually closes. Auto-dismiss is off, so a Next
 * with an invalid number shows a toast and leaves the dialog open.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import android.content.Context;
import android.widget.Toast;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2i;

import std.Procedure;

public class DialogLoyalty {

   public static void showLoyaltySelection(final UIController ctrl, final ModelLoyaltyProgram loyaltyProgram,
                                           final Procedure<LoyaltyPartnerData> callback, final Runnable dismissCallback) {
      // The view preselects an option from the model's current LoyaltyPartnerData.
      final ViewLoyalty loyalty = new ViewLoyalty(ctrl.getContext(), loyaltyProgram);

      //create dialog with builder
      FullscreenDialogBuilder<? extends FullscreenDialogBuilder> builder =
            UtilDialog.createOptionalFullscreenWrapped(ctrl,
                  loyalty,
                  ctrl.getContext().getString(R.string.ec_loyalty_programm),
                  0.8f,
                  new DialogBuilderContent.SizeSpec() {
                     // The spec requests the full screen; content is bounded to at least 400×100
                     // dip and at most the controller width by 700 dip.
                     @Override
                     public Vec2i getSpec(Context context, int screenWidth, int screenHeight) {
                        return new Vec2i(screenWidth, screenHeight);
                     }

                     @Override
                     public Integer getContentMinWidth() {
                        return UIProperties.dipToPix(400f);
                     }

                     @Override
                     public Integer getContentMinHeight() {
                        return UIProperties.dipToPix(100f);
                     }

                     @Override
                     public Integer getContentMaxWidth() {
                        return ctrl.getWidth();
                     }

                     @Override
                     public Integer getContentMaxHeight() {
                        return UIProperties.dipToPix(700f);
                     }
                  }
            );

      // With auto-dismiss off, the handlers decide when to close; returning early from Next keeps
      // the dialog visible.
      builder.setAutoDismiss(false);
      builder.setBackButtonListener(new Dialog.ListenerOnBackButton() {
         @Override
         public void onBackPressed(final Dialog dialog) {
            //close dialog delayed
            ctrl.postIn(10, new Runnable() {
               @Override
               public void run() {
                  dialog.dismiss();
               }
            });

            if (dismissCallback != null) {
               dismissCallback.run();
            }
         }
      });
      // Three outcomes: no option checked yet (null) gives all-null data; the "0" option gives an
      // empty id with the type of the existing partner data; any other option gives the validated
      // id with the option name as type.
      builder.setNextButtonListener(dialog -> {

         LoyaltyPartnerData ldt;

         //get loyalty data

         String idTemp = loyalty.getPaybackOption();
         ldt = new LoyaltyPartnerData();

         if (idTemp != null) {
            try {
               // getPaybackId throws InvalidPaybackId for a bad length, prefix or check digit,
               // NumberFormatException for non-digits and RuntimeException for unknown options;
               // all are caught below and the dialog stays open. For "0" it returns null without
               // checks.
               String idPayback = loyalty.getPaybackId();
               String type = loyaltyProgram.getLoyaltyPartnerData() != null ? loyaltyProgram.getLoyaltyPartnerData().getType() : null;

               if ("0".equals(idTemp)) {
                  ldt.setLoyaltyId("");
                  ldt.setType(type);
                  ldt.setPin(null);
               } else {
                  ldt.setLoyaltyId(idPayback);
                  ldt.setType(idTemp);
                  ldt.setPin(null);
               }
            } catch (Exception e) {
               Log.e(DialogLoyalty.class, e);
               Toast.makeText(ctrl.getContext(), ctrl.getContext().getString(R.string.form_payment_enter_number_valid), Toast.LENGTH_LONG).show();
               return;
            }
         } else {
            ldt.setLoyaltyId(null);
            ldt.setType(null);
            ldt.setPin(null);
         }

         //close dialog delayed
         ctrl.postIn(10, new Runnable() {
            @Override
            public void run() {
               dialog.dismiss();
            }
         });

         // Runs after the dismissal is posted, so callback sees the dialog still open.
         if (callback != null) {
            callback.apply(ldt);
         }
      });

      //create dialog and show
      builder.create().show();

   }

}
