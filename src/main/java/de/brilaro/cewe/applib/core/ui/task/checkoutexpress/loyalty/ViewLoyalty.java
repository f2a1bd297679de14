/*
 * Form view for picking a loyalty program: a radio group holding a "no loyalty program" option
 * (tag "0") and the model's supported partner with id 2, plus an ID row with a fixed prefix, an
 * explanation text and a hidden PIN row. Checking a button records the option in
 * mPaybackOptionString and shows or hides the ID row; refreshUI preselects a button from existing
 * LoyaltyPartnerData. getPaybackId turns the entered number into a full 16-digit ID and verifies
 * its Luhn check digit. Static getProgramOptionString helpers produce labels for an option id or
 * for a model's current selection.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.loyalty;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.overview.ModelLoyaltyProgram;
import de.brilaro.cewe.xtci.model.LoyaltyPartner;
import de.brilaro.cewe.xtci.model.LoyaltyPartnerData;

public class ViewLoyalty extends FrameLayout {
   ViewGroup mLayout;
   ViewGroup mOptionsGroup;
   EditText mProgramId, mPin;
   TextView mProgramIdPrefix, mExplanationView;
   ViewGroup mPinRow;
   ViewGroup mIdRow;

   /**
    * Null until a button is checked, then "0" for no program or the checked partner's name;
    * DialogLoyalty reads it through getPaybackOption.
    */
   String mPaybackOptionString;

   /**
    * Thrown by performPayBackLuhnCheck for length, prefix and check-digit failures; getPaybackId
    * passes it to its caller.
    */
   public static class InvalidPaybackId extends Exception {
      public InvalidPaybackId() {
         super();
      }

      public InvalidPaybackId(String message) {
         super(message);
      }

      public InvalidPaybackId(String message, Throwable cause) {
         super(message, cause);
      }

      public InvalidPaybackId(Throwable cause) {
         super(cause);
      }

      public InvalidPaybackId(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
         super(message, cause, enableSuppression, writableStackTrace);
      }
   }


   public ViewLoyalty(Context context, ModelLoyaltyProgram mdlLoyaltyProgram) {
      super(context);
      mLayout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.form_loyalty, null);
      addView(mLayout);
      mOptionsGroup = (RadioGroup) mLayout.findViewById(R.id.radio_buttons);
      mProgramId = (EditText) mLayout.findViewById(R.id.program_id);
      mProgramIdPrefix = (TextView) mLayout.findViewById(R.id.program_id_prefix);
      mPinRow = (ViewGroup) mLayout.findViewById(R.id.pin_row);
      mIdRow = (ViewGroup) mLayout.findViewById(R.id.id_row);

      mPin = (EditText) mLayout.findViewById(R.id.pin);
      mExplanationView = (TextView) mLayout.findViewById(R.id.explanation_view);
      // The explanation is shown only while "payback" is selected; the PIN row starts hidden.
      mExplanationView.setVisibility(GONE);
      mExplanationView.setPadding(UIProperties.GetPadding(),
            UIProperties.dipToPix(10f),
            UIProperties.GetPadding(),
            UIProperties.GetPadding());
      mPinRow.setVisibility(View.GONE);

      // initUI must run first, because refreshUI matches buttons by tag and falls back to child 0.
      initUI(mdlLoyaltyProgram);
      refreshUI(mdlLoyaltyProgram.getLoyaltyPartnerData());

   }

   protected void initUI(ModelLoyaltyProgram loyaltyProgram) {

      // Clearing first makes initUI safe to call again without duplicating options.
      mOptionsGroup.removeAllViews();

      //add "no loyalty program" option
      mOptionsGroup.addView(createLoyaltyChoice(null));

      // With no supported partners, the group holds only the no-program option.
      if (loyaltyProgram.getSupportedLoyaltyPartners() == null) {
         return;   //no supported loyalty providers
      }

      //add supported loyalty options (only payback, id 2)
      for (LoyaltyPartner loyaltyPartner : loyaltyProgram.getSupportedLoyaltyPartners()) {

         // Partners with any id other than 2 are skipped, so getProgramOptionString below never
         // sees an id it rejects.
         if (loyaltyPartner.getId() != 2) {
            continue;
         }

         mOptionsGroup.addView(createLoyaltyChoice(loyaltyPartner));
      }

   }

   /**
    * Tags are "0" for no program and the partner name otherwise (a null name gives the tag
    * "null"); refreshUI matches LoyaltyPartnerData types against these tags.
    */
   protected RadioButton createLoyaltyChoice(final LoyaltyPartner loyaltyPartner) {

      RadioButton radioButton = new AppCompatRadioButton(getContext());

      if (loyaltyPartner == null) {
         radioButton.setText(R.string.no_loyalty_program);
         radioButton.setTag("0");
         radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

               if (isChecked) {

                  // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift
                  // when switching options.
                  mIdRow.setVisibility(View.INVISIBLE);
                  mPaybackOptionString = "0";
               }
            }
         });
      } else {
         radioButton.setText(getProgramOptionString(getContext(), loyaltyPartner.getId()));
         radioButton.setTag("" + loyaltyPartner.getName());

         radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

               if (isChecked) {
                  mIdRow.setVisibility(View.VISIBLE);
                  mPaybackOptionString = loyaltyPartner.getName();

                  // For payback the entered id is cleared and the prefix and explanation are set;
                  // other names only hide the explanation.
                  if ("payback".equals(mPaybackOptionString)) {
                     mProgramId.setText("");
                     mProgramIdPrefix.setText("308342");
                     mExplanationView.setVisibility(View.VISIBLE);
                     mExplanationView.setText(R.string.ec_enter_loyaltyID_payback);
                  } else {
                     mExplanationView.setVisibility(GONE);
                  }

                  mProgramId.requestFocus();
               }
            }
         });

      }
      return radioButton;
   }

   /**
    * Checking a button fires its listener, which for payback clears mProgramId, so the id and pin
    * are written only after the selection.
    */
   public void refreshUI(LoyaltyPartnerData loyaltyData) {
      if (loyaltyData != null) {
         boolean isInitialized = false;
         // Appending "" turns a null type into "null", which matches only a partner whose tag is
         // "null".
         String type = loyaltyData.getType() + "";

         for (int i = 0; i < mOptionsGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) mOptionsGroup.getChildAt(i);

            if (type.equals(button.getTag())) {
               button.setChecked(true);
               isInitialized = true;
               mPaybackOptionString = loyaltyData.getType();

               break;
            }
         }
         if ("payback".equals(loyaltyData.getType())) {
            mProgramIdPrefix.setText("308342");
            mExplanationView.setVisibility(View.VISIBLE);
            mExplanationView.setText(R.string.ec_enter_loyaltyID_payback);
         } else {
            mProgramIdPrefix.setText("");
            mExplanationView.setVisibility(GONE);
         }

         if (loyaltyData != null && loyaltyData.getLoyaltyId() != null) {
            String id = loyaltyData.getLoyaltyId();
            // A stored id that includes the prefix is shown without it, e.g. "3083421234567891"
            // becomes "1234567891" after substring(6).
            if ("payback".equals(loyaltyData.getType()) && id.startsWith("308342")) {
               id = id.substring(6);
            }
            mProgramId.setText(id);
         } else {
            mProgramId.setText("");
         }
         if (loyaltyData != null && loyaltyData.getPin() != null) {
            mPin.setText(loyaltyData.getPin());
         } else {
            mPin.setText("");
         }
         // With no matching tag, the no-program option is checked and both fields are cleared.
         if (!isInitialized) {
            RadioButton fist = (RadioButton) mOptionsGroup.getChildAt(0);
            fist.setChecked(true);
            mPin.setText("");
            mProgramId.setText("");
         }
      } else {
         mPin.setText("");
         mProgramId.setText("");
         RadioButton fist = (RadioButton) mOptionsGroup.getChildAt(0);
         fist.setChecked(true);
      }
   }

   /**
    * Only ids 0 and 2 have labels; any other id throws.
    */
   public static String getProgramOptionString(Context context, int optionId) {
      switch (optionId) {
         case 0:
            return context.getResources().getString(R.string.no_loyalty_program);
         case 2:
            return context.getResources().getString(R.string.ec_loyalty_programm);
      }
      throw new RuntimeException("Unknown payback-option: " + optionId);
   }

   /**
    * Label for the model's current selection: a payback match gives the ec_loyaltyID text plus the
    * stored id, another matching partner its label by id, and no match or a lookup failure gives
    * the no-program text.
    */
   public static String getProgramOptionString(Context context, ModelLoyaltyProgram mdlLoyaltyProgram) {

      if (mdlLoyaltyProgram == null || mdlLoyaltyProgram.getSupportedLoyaltyPartners() == null) {
         return context.getResources().getString(R.string.no_loyalty_program);
      }

      for (LoyaltyPartner loyaltyPartner : mdlLoyaltyProgram.getSupportedLoyaltyPartners()) {

         if (loyaltyPartner == null || loyaltyPartner.getName() == null) {
            continue;
         }

         if (mdlLoyaltyProgram != null
               && mdlLoyaltyProgram.getLoyaltyPartnerData() != null
               && mdlLoyaltyProgram.getLoyaltyPartnerData().getType() != null
               && loyaltyPartner.getName().equals(mdlLoyaltyProgram.getLoyaltyPartnerData().getType())) {

            try {
               if ("payback".equals(loyaltyPartner.getName())) {
                  return context.getResources().getString(R.string.ec_loyaltyID) + " " + mdlLoyaltyProgram.getLoyaltyPartnerData().getLoyaltyId();
               }
               return getProgramOptionString(context, loyaltyPartner.getId());
            } catch (Exception e) {
               return context.getResources().getString(R.string.no_loyalty_program);
            }
         }
      }
      return context.getResources().getString(R.string.no_loyalty_program);
   }


   /**
    * Accepts 10 digits (the prefix 308342 is prepended) or 16 digits that already start with it.
    * For example, 1234567891 becomes 3083421234567891; the doubled digits sum to 44 and the others
    * to 25, and 69 gives check digit 10 − 9 = 1, matching the last digit. Non-digit characters
    * make Integer.parseInt throw NumberFormatException instead of InvalidPaybackId.
    */
   private String performPayBackLuhnCheck(String paybackId) throws InvalidPaybackId {
      if(paybackId == null) {
         throw new IllegalArgumentException("payback number is null.");
      }
      if(paybackId.length() == 10) {
         paybackId = "308342" + paybackId;
      } else if(paybackId.length() != 16) {
         throw new InvalidPaybackId("payback number (" + paybackId + ") has wrong length.");
      } else if (!paybackId.startsWith("308342")) {
         throw new InvalidPaybackId("payback number must start with (308342).");
      }

      int luhnCheck = 0;
      // Doubles every second digit from the right (positions 2, 4, …); subtracting 9 from a
      // product above 9 equals summing its two digits.
      for(int i = 2; i <= paybackId.length(); i+=2) {
         int factor = Integer.parseInt(""+paybackId.charAt(paybackId.length()-i)) * 2;
         if(factor > 9)
            factor-=9;
         luhnCheck += factor;
      }

      // Adds the remaining digits from position 3 on; position 1 is the given check digit and is
      // left out.
      for(int i = 3; i <= paybackId.length(); i+=2) {
         luhnCheck += Integer.parseInt(""+paybackId.charAt(paybackId.length()-i));
      }

      // 10 − (sum mod 10) lies in 1..10; the mod 10 below maps 10 to 0, e.g. a sum of 70 gives
      // check digit 0.
      int luhnCheckDigit = 10- (luhnCheck%10);
      int givenCheckDigit = Integer.parseInt(""+paybackId.charAt(paybackId.length()-1));
      luhnCheck = luhnCheckDigit%10;

      if(luhnCheck != givenCheckDigit)
         throw new InvalidPaybackId("payback number (" + paybackId + ") is not valid.");

      // Returns the prefixed 16-digit id, not the raw input.
      return paybackId;
   }

   public String getPaybackOption() {
      return mPaybackOptionString;
   }

   /**
    * No program gives null without validation, payback gives the validated 16-digit id, and any
    * other option throws a RuntimeException.
    */
   public String getPaybackId() throws InvalidPaybackId {
      if ("0".equals(mPaybackOptionString)) {
         return null;
      } else if ("payback".equals(mPaybackOptionString)) {
         return performPayBackLuhnCheck(mProgramId.getText().toString());
      } else {
         throw new RuntimeException("Unknown payback-option");
      }
   }
}
