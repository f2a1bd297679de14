/*
 * Creates store finders and shows them in a full-screen dialog. A map-based finder is chosen when
 * the system offers the maps shared library, and a simple list otherwise. The showDialog methods
 * and checkGPSPermissionAndCreateLocationFinder first run requestGPSPermission, which asks for
 * fine-location permission and may point the user to the location settings. It then runs the
 * creation step whatever the outcome. The finder's store-chosen callback, the bottom view's button
 * and the dialog's back and apply buttons all report through LocationDialogCallback.onClosed. All
 * but apply also dismiss the dialog held in mOpenDialog, which is per factory instance.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.collections.TypedMap;

import java.util.Locale;

import javax.annotation.Nullable;

import std.Lang;
import std.None;
import std.Optional;
import std.Procedure;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public final class LocationFinderFactory {

  private Context mContext;
  /**
   * Set by showDialog and cleared by closeDialog, so it is non-null only while a dialog opened by
   * this instance is showing.
   */
  Dialog mOpenDialog;

  private LocationFinderFactory() {

  }

  /**
   * Returns a fresh factory on every call, so dialog state is never shared between callers.
   */
  public static LocationFinderFactory getInstance() {
    return new LocationFinderFactory();
  }

  /**
   * The list builder receives no locale, so its finder keeps a null locale.
   */
  private LocationFinder create(Context ctx, Locale locale, int textResForSelection, AbsExtraBottomView extraBottomView) {
    if (isGoogleMapsSupported(ctx)) {
      BuilderLocationFinderGoogleMap builder = new BuilderLocationFinderGoogleMap(ctx);
      builder.setLocale(locale);
      builder.setTextResForSelection(textResForSelection);
      builder.setExtraBottomView(extraBottomView);
      return builder.create();
    } else {
      BuilderLocationFinderSimpleList builder = new BuilderLocationFinderSimpleList(ctx);
      builder.setTextResForSelection(textResForSelection);
      builder.setExtraBottomView(extraBottomView);
      return builder.create();
    }
  }

  public void showDialogSelectStore(UIController ctx,
                                    Procedure<LocationFinder> onFinderCreated,
                                    @Nullable LocationDialogCallback onLocationDialogClosedCallback) {
    // Uses the shop-selection text and the choose-store title, with the default bottom view and no
    // apply button.
    showDialog(ctx, R.string.locfinder_select_shop, R.string.cart_btn_choose_store, onFinderCreated, onLocationDialogClosedCallback);
  }

  public void showDialog(UIController ctx, int textResForSelection, int title, Procedure<LocationFinder> onFinderCreated,
                         @Nullable LocationDialogCallback onLocationDialogClosedCallback) {
    showDialog(ctx, onFinderCreated, onLocationDialogClosedCallback, textResForSelection, title,
        createDefaultExtraBottomView(ctx, textResForSelection, onLocationDialogClosedCallback), false);
  }

  public void showDialog(UIController ctx, int textResForSelection, int title, Procedure<LocationFinder> onFinderCreated,
                         @Nullable LocationDialogCallback onLocationDialogClosedCallback, boolean showApplyButton) {
    showDialog(ctx, onFinderCreated, onLocationDialogClosedCallback, textResForSelection, title,
        createDefaultExtraBottomView(ctx, textResForSelection, onLocationDialogClosedCallback), showApplyButton);
  }

  public void showDialog(UIController ctx, Procedure<LocationFinder> onFinderCreated,
                         @Nullable LocationDialogCallback onLocationDialogClosedCallback,
                         int textResForSelection, int title, AbsExtraBottomView extraBottomView) {
    showDialog(ctx, onFinderCreated, onLocationDialogClosedCallback, textResForSelection, title, extraBottomView, false);
  }

  @NonNull
  private AbsExtraBottomView createDefaultExtraBottomView(UIController ctx, int textResForSelection,
                                                          @Nullable LocationDialogCallback onLocationDialogClosedCallback) {
    // The bottom view's button closes the dialog and reports the given location, with null mapped
    // to an empty Optional and backButtonWasUsed false.
    return new AbsExtraBottomView(ctx, ctx.getCEWE().getModule(CWMXTCIService.class).getXTCI()) {
      @Override
      public AbsExtraBottomView.ExtraViewButtonClickListener getButtonClickListener() {
        return (view, location) -> {
          closeDialog();
          if (onLocationDialogClosedCallback != null) {
            onLocationDialogClosedCallback.onClosed(location == null ? Optional.none() : Optional.some(location), false);
          }
        };
      }

      @Override
      public String getButtonText() {
        return ctx.getContext().getString(textResForSelection);
      }

      @Override
      public boolean showCloseButton() {
        // Whether the close button appears is controlled by a boolean resource.
        return getContext().getResources().getBoolean(R.bool.filial_finder_show_close_button);
      }

      @Override
      protected Task<View> getExtraStoreView(StoreLocation store, XTCIService xtci) {
        return null;
      }

      @Override
      protected boolean hasExtraView() {
        return false;
      }
    };
  }

  public void showDialog(UIController ctx, Procedure<LocationFinder> onFinderCreated,
                         @Nullable LocationDialogCallback onLocationDialogClosedCallback,
                         int textResForSelection, int title, AbsExtraBottomView extraBottomView,
                         boolean showApplyButton) {
    // Everything in this lambda runs only after the permission flow completes, on the main thread,
    // because whenDone uses Exec.inMain().
    requestGPSPermission(ctx, () -> {
      LocationFinder locationFinder =
          createLocationFinder(ctx, textResForSelection, extraBottomView, onLocationDialogClosedCallback);

      FullscreenDialogBuilder fullscreenDialogBuilder = FullscreenDialogBuilder.buildAlwaysFullscreenDialog(ctx
          , ctx.getContext().getString(title)
          , locationFinder.getView()
          , 0, null);
      fullscreenDialogBuilder.setNoPaddings();
      fullscreenDialogBuilder.setFullScreenModeToWrapContent(false);
      fullscreenDialogBuilder.setCancelable(true);
      fullscreenDialogBuilder.setAutoDismiss(false);

      // The apply button is added only when requested and a callback exists. It reports the
      // current selection but does not dismiss the dialog.
      if (showApplyButton && onLocationDialogClosedCallback != null) {
        fullscreenDialogBuilder.setTextOk(R.string.button_apply);
        fullscreenDialogBuilder.setNextButtonListener(new de.brilaro.android.core.ui.dialogs.OnClickListener() {
          @Override
          public void onClick(Dialog dialog) {
            onLocationDialogClosedCallback.onClosed(locationFinder.getSelectedStore(), false);
          }
        });
      }

      fullscreenDialogBuilder.setBackButtonListener((dialog) -> {
        // A back press is consumed first by closing the finder's extra view, then by hiding the
        // keyboard. Only when both return false is the dialog closed and the selection reported
        // with backButtonWasUsed true.
        if (!locationFinder.closeExtraView()
            && !UtilsAndroid.closeKeyboard(ctx.getContext(), ctx.getContentView().getWindowToken())) {
          closeDialog();
          if (onLocationDialogClosedCallback != null) {
            onLocationDialogClosedCallback.onClosed(locationFinder.getSelectedStore(), true);
          }
        }
      });

      Dialog dialog = fullscreenDialogBuilder.create().show();
      // Stored so that closeDialog, called later from callbacks, can dismiss this dialog and hide
      // the keyboard through the same context.
      mOpenDialog = dialog;
      mContext = ctx.getContext();
      dialog.show();

      // The caller receives the finder only after the dialog is on screen, for example to start a
      // search on it.
      onFinderCreated.apply(locationFinder);
    });
  }

  private void requestGPSPermission(UIController ctx, Runnable callback) {
    ServicePermissions<?> servicePermissions = ctx.getServicePermissions();
    CWMXTCIService cewe = ctx.getCEWE().getModule(CWMXTCIService.class);
    cewe.getConfigurationAbstraction();
    // The rationale is a message dialog. Dismissing it completes settableTask so the permission
    // request can proceed, and show returns true only for the fine-location feature.
    servicePermissions.request(ServicePermissions.Feature.AccessFineLocation, new ServicePermissions.ShowRationaleForFeature() {
      @Override
      public boolean show(ServicePermissions.Feature feature, Task.SettableTask<None> settableTask) {
        Dlg.buildMessage(servicePermissions.getActivity())
            .setMessage(R.string.locfinder_info_location_permission)
            .addButton(R.string.button_okay, dialog -> dialog.dismiss())
            .setOnDismissListener((dialog, cancelled) ->
                settableTask.set(Result.none()))
            .create()
            .show();
        return feature.getPermissionId().equals(ServicePermissions.Feature.AccessFineLocation.getPermissionId());
      }
    }, false)
        .whenDone(Exec.inMain(), noneResult -> {
          if (noneResult.isOk()) {
            // Permission granted but location services off: a dialog offers the settings screen,
            // and callback runs when that dialog is dismissed, whichever button was used.
            if (!Locatiety.isLocationServiceAvailable(servicePermissions.getActivity())) {
              Dlg.buildMessage(servicePermissions.getActivity())
                  .setTitle(R.string.dlg_loc_title)
                  .setMessage(R.string.dlg_loc_msg)
                  .addButton(R.string.dlg_loc_btn_gotomap, dialog -> {
                    dialog.dismiss();
                  })
                  .addButton(R.string.dlg_loc_btn_opensettings, dialog -> {
                    ((AbsActivityCewe) servicePermissions.getActivity()).startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                  })
                  .setOnDismissListener((dialog, cancelled) -> callback.run())
                  .create()
                  .show();
            } else {
              callback.run();
            }
          } else {
            // On a failed request, the error is printed and the finder is still created, only
            // without location access.
            Lang.println("cannot do locationservice {}", noneResult.getErr());
            callback.run();
          }
          return Result.none();
        });
  }

  /**
   * Runs the same permission flow as showDialog but hands the finder over without opening a
   * dialog. Its store-chosen callback still calls closeDialog, which does nothing unless this
   * instance opened a dialog.
   */
  public void checkGPSPermissionAndCreateLocationFinder(UIController ctx, int textResForSelection, AbsExtraBottomView extraBottomView, @Nullable LocationDialogCallback onLocationDialogClosedCallback, Procedure<LocationFinder> onFinderCreated) {
    requestGPSPermission(ctx, new Runnable() {
      @Override
      public void run() {
        LocationFinder locationFinder = createLocationFinder(ctx, textResForSelection, extraBottomView, onLocationDialogClosedCallback);

        onFinderCreated.apply(locationFinder);
      }
    });
  }

  public LocationFinder createLocationFinder(UIController ctx, int textResForSelection, AbsExtraBottomView extraBottomView, @Nullable LocationDialogCallback onLocationDialogClosedCallback) {
    // The finder's locale comes from XTCI client data built from the configuration module's
    // settings.
    TypedMap configuration = ctx.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
    CWCXTCIService cwcxtciService = new CWCXTCIService(configuration);
    XTCIClientData clientData = cwcxtciService.getXTCIClientData();

    LocationFinder locationFinder =
        create(ctx.getContext(), clientData.getLocale(), textResForSelection, extraBottomView);
    // The callback ignores its own argument and reports getSelectedStore() at that moment;
    // closeDialog does nothing when no dialog is open.
    locationFinder.setOnStoreChosenCallback((optional) -> {
      closeDialog();
      if (onLocationDialogClosedCallback != null) {
        onLocationDialogClosedCallback.onClosed(locationFinder.getSelectedStore(), false);
      }
    });
    return locationFinder;
  }

  public void closeDialog() {
    if (mOpenDialog != null) {
      // mContext is set together with mOpenDialog in showDialog, so it is non-null whenever this
      // branch runs.
      UIController uiController = UIController.getInstance(mContext);
      UtilsAndroid.closeKeyboard(mContext, uiController.getContentView().getWindowToken());
      mOpenDialog.dismiss();
      // Clearing the field makes repeated calls no-ops.
      mOpenDialog = null;
    }
  }

  private boolean isGoogleMapsSupported(Context ctx) {
    // Maps count as supported when the device lists the "com.google.android.maps" system shared
    // library; a null list counts as unsupported.
    String[] libraries = ctx.getPackageManager().getSystemSharedLibraryNames();
    if (libraries != null) {
      for (String lib : libraries) {
        if ("com.google.android.maps".equals(lib)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Passed to LocationFinder.setOptions; only the map-based finder forwards them, and the list
   * finder ignores them.
   */
  public enum FinderOptions {
    CUSTOM_PICKER,
    HIDE_LISTVIEW,
    SHOW_CLIENT_POSITION,
    SHOW_LISTVIEW_AS_OVERLAY
  }

  interface PriceListCallBack {
    Task<PricelistResponse> getPriceListForStore(StoreLocation store);
  }

  public interface LocationDialogCallback {


    /**
     * @param store        Store which was selected by the user. If user has closed the dialog by the back button,
     *                     the store is the current selected store
     * @param backButtonWasUsed True if the User has used the back button to close the dialog.
     */
    void onClosed(Optional<StoreLocation> store, boolean backButtonWasUsed);
  }
}
