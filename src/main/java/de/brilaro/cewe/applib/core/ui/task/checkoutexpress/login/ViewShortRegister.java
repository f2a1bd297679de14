/*
 * Builds a vertical registration panel (a FormRegisterData form above a raised register button)
 * and shows it in a fullscreen-wrapped dialog, returning a future that says whether the user
 * registered. showAsDialog forks a background step that calls the form's isLoaded, then on the
 * main thread fills first and last name, wires the button to onClickedRegister and shows the
 * dialog. onClickedRegister validates the form, copies its user data into a createUserAsync call
 * and completes the future with true on success, which in turn dismisses the dialog. A back press
 * or any other dismiss completes it with false, and a shared RefBoolean keeps the dismiss listener
 * from adding a false after a handled outcome.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.login;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.utils.snackbar.SnackbarContentLayout;
import de.brilaro.cewe.applib.core.utils.snackbar.UtilSnackbar;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.User;
import de.brilaro.cewe.xtci.model.UserResponseContent;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.log.Log;

public class ViewShortRegister extends LinearLayout {
   /**
    * Module manager used at register time to look up CWMXTCIService.
    */
   private CWModuleManager mCEWE;
   private FormRegisterData mFormRegisterData;
   /**
    * The controller's UI view group, used as the anchor for the success snackbar.
    */
   private View mRootContext;
   Button mBtnRegister;
   /**
    * Taken from the controller; the create-user future is attached through it so its failures pass
    * the interceptor below.
    */
   private FutureManager mFutureManager;

   /**
    * Private, so instances come only from showAsDialog; children are added in order form, button
    * (30 dip top margin), then an empty RelativeLayout.
    */
   private ViewShortRegister(UIController uiController) {
      super(uiController.getContext());
      mCEWE = uiController.getCEWE();
      mRootContext = uiController.getUIViewGroup();
      setOrientation(LinearLayout.VERTICAL);
      mFormRegisterData = new FormRegisterData(uiController);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      addView(mFormRegisterData, params);
      // Inflated without a parent, so the layout params are supplied at addView instead of from
      // the XML root.
      mBtnRegister = (Button) LayoutInflater.from(getContext()).inflate(R.layout.raised_button, null);
      mBtnRegister.setText(R.string.button_register);
      mBtnRegister.setGravity(Gravity.CENTER);
      mBtnRegister.setPadding(0, UIProperties.GetMargin(), 0, UIProperties.GetMargin());
      params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(0, UIProperties.dipToPix(30), 0, 0);
      addView(mBtnRegister, params);
      RelativeLayout layoutRegister = new RelativeLayout(getContext());
      mFutureManager = uiController.getFutureManager();
      addView(layoutRegister);
   }

   /**
    * Called by showAsDialog on the main thread once the background load step has returned.
    */
   public void setPartialForm(String firstname, String lastname) {
      mFormRegisterData.setPartialForm(firstname, lastname);
   }

   public void setRegisterListener(View.OnClickListener onClickListener) {
      mBtnRegister.setOnClickListener(onClickListener);
   }

   private FormRegisterData getFormRegisterData() {
      return mFormRegisterData;
   }

   /**
    * View.setEnabled does not cascade to children, so the form is enabled or disabled explicitly.
    */
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      mFormRegisterData.setEnabled(enabled);
   }

   /**
    * Completes res only on success; an invalid form or a failed request leaves res pending and the
    * dialog open for another try.
    */
   private void onClickedRegister(final SettableFuture<Boolean> res) {
      Log.d(getClass(), "### CFWA-lophid >> onClickedRegister:");
      FormRegisterData form = getFormRegisterData();
      if (form.formValidates()) {
         final String email;
         final String pwd;
         final boolean acceptNewsLetter;
         final String salutation;
         final String firstname;
         final String lastname;
         final String birthday;
         final String locationId;
         final int confirmedAge;

         Log.d(getClass(), "### CFWA-lophid >> Form register is validate!");
         // A fresh UserResponseContent is filled by the form; get(0) requires the form to add at
         // least one address and throws on an empty list.
         User user = new UserResponseContent();
         form.getForm(user);
         Address address = user.getAddresses().getAddresses().get(0);
         salutation = address.getSalutation();
         firstname = address.getFirstname();
         lastname = address.getLastname();
         // An empty birthdate is sent as null rather than as an empty string.
         if (address.getBirthdate().isEmpty()) {
            birthday = null;
         } else {
            birthday = address.getBirthdate();
         }

         // Optional fields: a missing location id becomes null and a missing age confirmation
         // becomes 0; email, password and newsletter are read without null checks, so the form
         // must set them.
         locationId = user.getLastLocationId() == null ? null : user.getLastLocationId().getValue();
         confirmedAge = user.getMinimumAgeConfirmed() == null ? 0 : user.getMinimumAgeConfirmed().getValue();
         email = user.getContactEmail().getValue();
         pwd = user.getPwd().getValue();
         acceptNewsLetter = user.getAcceptNewsLetter().isValue();

         CWMXTCIService cs = mCEWE.getModule(CWMXTCIService.class);

         ListenableFuture<Void> futCreateUser = cs.getXTCI().createUserAsync(email, pwd, firstname, lastname,
               acceptNewsLetter, salutation, birthday, locationId, confirmedAge);
         // Returning true marks the failure as handled by the message dialog shown here; false
         // leaves the throwable to the FutureManager.
         mFutureManager.prepare(futCreateUser).setThrowableInterceptor(new FutureManager.FailedFutureInterceptor() {

            @Override
            public boolean intercept(ListenableFuture<?> listenableFuture, Throwable throwable) {
               // XTCI error code 5 is reported to the user as an invalid mail address.
               if (XTCIException.isException(throwable, 5)) {
                  DialogBuilderFactory.showMessageDialog(getContext(), TextRes.from(R.string.message_title_hint),
                        TextRes.from(R.string.login_mail_invalid));
                  return true;
               }
               // Error codes 68 and 2 are checked together and get the error_message_xtci_68 text
               // with no title.
               if (XTCIException.isException(throwable, 68, 2)) {
                  DialogBuilderFactory.showMessageDialog(getContext(), null,
                        TextRes.from(R.string.error_message_xtci_68));
                  return true;
               }
               return false;
            }
         }).attach().addCallback(new PostFutureCallback<Void>() {

            @Override
            protected void onCompleted(Void aVoid) {
               // -2: shown until dismissed
               SnackbarContentLayout layout = UtilSnackbar.make(mRootContext, R.string.registration_successful, -2);

               // The OK action only dismisses the snackbar; registration is already complete at
               // this point.
               layout.setAction(R.string.button_ok, new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     layout.dismiss();
                  }
               });
               // Completing with true triggers the callback in showAsDialog that dismisses the
               // dialog.
               res.set(true);
            }
         });
      }
   }

   /**
    * Returns at once; the future completes true after a successful registration and false on back
    * press or any other dismiss.
    */
   public static ListenableFuture<Boolean> showAsDialog(final UIController ctrl, final String firstname,
                                                        final String lastname) {
      final SettableFuture<Boolean> res = SettableFuture.create();

      // Set before the success or back handling dismisses, so that the dismiss listener does not
      // complete res with false a second time.
      final RefBoolean dismissWasHandled = new RefBoolean(false);
      final ViewShortRegister ocr = new ViewShortRegister(ctrl);

      final WaitingDialog loadingThrobber = new WaitingDialog(ctrl.getContext(), false, null);
      // Runs isLoaded off the main thread, then builds and shows the dialog on the main thread via
      // main.run.
      Forked.fork(new Runnable() {

         @Override
         public void run() {
            /* do background load */
            ocr.getFormRegisterData().isLoaded();

            main.run(new Runnable() {

               @Override
               public void run() {
                  // The finally block releases the WaitingDialog even if building or showing the
                  // dialog throws.
                  try {
                     ocr.setPartialForm(firstname, lastname);
                     ocr.setRegisterListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                           ocr.onClickedRegister(res);
                        }
                     });
                     LinearLayout layout = new LinearLayout(ctrl.getContext());
                     LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                     int padding = UIProperties.GetPadding();
                     params.setMargins(padding, padding, padding, padding);
                     layout.addView(ocr, params);
                     final Dialog dlg = UtilDialog.createFullscreenWrapped(ctrl,
                           layout,
                           ctrl.getResources().getString(R.string.register_title),
                           0.8f)
                           .setBackButtonListener(new Dialog.ListenerOnBackButton() {
                              @Override
                              public void onBackPressed(Dialog dialog) {

                                 // Set before dismiss so the dismiss listener sees this outcome as
                                 // handled and does not set res again.
                                 dismissWasHandled.set(true);
                                 dialog.dismiss();

                                 res.set(false);


                              }
                           })
                           .create().show();

                     // Only true needs handling here; on the false paths the dialog has already
                     // been dismissed.
                     res.addCallback(new PostFutureCallback<Boolean>() {

                        @Override
                        protected void onCompleted(Boolean shallBeRegistered) {
                           if (shallBeRegistered) {
                              // Set before the dismiss, because the dismiss triggered by success
                              // must not count as a cancel.
                              dismissWasHandled.set(true);
                              dlg.dismiss();
                           }
                        }
                     });

                     // Registered after show; any dismiss that neither the back handler nor the
                     // success callback flagged completes res with false.
                     dlg.setOnDismissListener(new Dialog.ListenerOnDismiss() {
                        @Override
                        public void onDismiss(Dialog dialog, boolean ok) {
                           /* has not been handled before, seems to be a standard-dismiss */
                           if (!dismissWasHandled.get()) {
                              /* we need to abandon the user as it was back button */
                              res.set(false);
                           }
                        }
                     });
                  } finally {
                     loadingThrobber.release();
                  }
               }
            });
         }
      });

      // Returned before the background step has finished, so callers must wait on the future.
      return res;
   }
}
