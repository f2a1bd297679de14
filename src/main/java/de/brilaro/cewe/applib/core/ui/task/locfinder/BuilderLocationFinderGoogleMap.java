/*
 * Builds a map-based store finder. The builder collects a locale, a selection text resource and an
 * optional bottom view, and create() passes them to a CoordinatorLayout container. That container
 * constructs a Google MapView and wraps it in a ViewLocationFinderGoogleMap. The container
 * implements LocationFinder by storing each query, option set and custom location list it
 * receives, and forwarding them to the inner view while that view is reachable. Store choices flow
 * from the inner view through a lambda to whatever callback is registered when the choice is made.
 * Construction and search must run on the main thread, as asserted.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.utils.Compat;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.log.Log;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

public final class BuilderLocationFinderGoogleMap {

  private Context mContext;
  @Nullable
  private Locale mLocale;
  /**
   * Default selection text used when setTextResForSelection is never called.
   */
  private int mTextResForSelection = R.string.locfinder_select_shop;
  @Nullable
  private AbsExtraBottomView mExtraBottomView;

  public BuilderLocationFinderGoogleMap(Context ctx) {
    mContext = ctx;
  }

  public BuilderLocationFinderGoogleMap setLocale(Locale locale) {
    mLocale = locale;
    return this;
  }

  public BuilderLocationFinderGoogleMap setTextResForSelection(int textID) {
    mTextResForSelection = textID;
    return this;
  }

  public BuilderLocationFinderGoogleMap setExtraBottomView(AbsExtraBottomView extraBottomView) {
    mExtraBottomView = extraBottomView;
    return this;
  }


  /**
   * Each call builds a new container from the values set so far, so later setter calls do not
   * change containers already created.
   */
  public LocationFinder create() {
    return new ContainerLocationFinderGoogleMap(mContext, mLocale, mTextResForSelection, mExtraBottomView);
  }


  private class ContainerLocationFinderGoogleMap extends CoordinatorLayout implements LocationFinder {

    /**
     * Starts as an empty reference, so the delegating methods see null until onCreateView assigns
     * it; the inner view itself stays alive as this layout's child after addView.
     */
    private WeakReference<ViewLocationFinderGoogleMap> mFinder = new WeakReference<>(null);
    /**
     * The query, custom locations and options below hold the last values passed in, so
     * onCreateView can replay them onto a newly built inner view.
     */
    @Nullable
    private LocationQuery mQuery;
    @Nullable
    private Procedure<Optional<StoreLocation>> mStoreChosenCallback;
    @Nullable
    private List<StoreLocation> mPseudoLocations;
    @Nullable
    private LocationFinderFactory.FinderOptions[] mOptions;

    public ContainerLocationFinderGoogleMap(Context ctx, @Nullable Locale locale, int textResForSelection, AbsExtraBottomView extraBottomView) {
      super(ctx);
      onCreateView(locale, textResForSelection, extraBottomView);
    }

    public void onCreateView(@Nullable Locale locale, int textResForSelection, AbsExtraBottomView extraBottomView) {
      Exec.assertMainThread();

      // Maps are initialized before the MapView is built; a nonzero status is only logged, and
      // setup continues anyway.
      int result = MapsInitializer.initialize(getContext().getApplicationContext());
      if (result != 0) {
        Log.e(getClass(), String.format("initialize returned %d, keenly going on...", result));
      }

      MapView mapView;
      mapView = new MapView(getContext());
      // The map view is driven directly: it is created from an empty Bundle, so no saved state is
      // restored, and it is resumed at once.
      mapView.onCreate(new Bundle());
      mapView.onResume();

      setId(Compat.generateViewId());

      ViewLocationFinderGoogleMap viewLocationFinderGoogleMap =
          new ViewLocationFinderGoogleMap(getContext(), mapView, mapView, locale, (optional) -> {
            if (mStoreChosenCallback != null) {
              mStoreChosenCallback.apply(optional);
            }
          }, textResForSelection, extraBottomView);
      mFinder = new WeakReference<>(viewLocationFinderGoogleMap);

      // Nothing is stored yet during construction, so these replays apply only when onCreateView
      // is called again on this public method.
      if (mQuery != null) {
        viewLocationFinderGoogleMap.search(mQuery);
      }

      if (mPseudoLocations != null) {
        viewLocationFinderGoogleMap.setCustomStoreLocations(mPseudoLocations);
      }

      if (mOptions != null) {
        viewLocationFinderGoogleMap.setOptions(mOptions);
      }

      addView(viewLocationFinderGoogleMap);
    }

    @Override
    public void search(LocationQuery query) {
      Exec.assertMainThread();
      // The query is stored before forwarding so that a rebuilt inner view can replay it.
      mQuery = query;
      ViewLocationFinderGoogleMap viewLocationFinder = mFinder.get();
      if (viewLocationFinder != null) {
        viewLocationFinder.search(query);
      }
    }

    @Override
    public Optional<StoreLocation> getSelectedStore() {
      ViewLocationFinderGoogleMap viewLocationFinderGoogleMap = mFinder.get();
      if (viewLocationFinderGoogleMap != null) {
        return viewLocationFinderGoogleMap.getSelectedStore();
      }
      // Without a reachable inner view there is no selection, so an empty Optional is returned.
      return Optional.none();
    }

    @Override
    public void setOnStoreChosenCallback(@Nullable Procedure<Optional<StoreLocation>> callback) {
      mStoreChosenCallback = callback;
    }

    @Override
    public View getView() {
      return this;
    }

    @Override
    public void setOptions(LocationFinderFactory.FinderOptions... options) {
      // Options are kept even when no inner view exists yet, and are applied on the next
      // onCreateView.
      mOptions = options;
      ViewLocationFinderGoogleMap vlf = mFinder.get();
      if (vlf != null) {
        vlf.setOptions(options);
      }
    }

    @Override
    public void hideWait() {
      ViewLocationFinderGoogleMap vlf = mFinder.get();
      if (vlf != null) {
        vlf.hideWait();
      }
    }

    @Override
    public LatLng getLastSelectedPlaceId() {
      LatLng latLng = null;
      try {
        ViewLocationFinderGoogleMap vlf = mFinder.get();
        // A cleared reference or any exception from the call is caught and printed, and the method
        // returns null.
        latLng = vlf.getCustomPickedCoordinates();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return latLng;
    }

    @Override
    public void setCustomStoreLocations(List<StoreLocation> pseudoLocations) {
      ViewLocationFinderGoogleMap vlf = mFinder.get();
      mPseudoLocations = pseudoLocations;
      if (vlf != null) {
        vlf.setCustomStoreLocations(pseudoLocations);
      }
    }

    @Override
    public boolean closeExtraView() {
      return mFinder.get().closeExtraView();
    }

    @Override
    public void selectLocation(com.google.android.gms.maps.model.LatLng latLng) {
      ViewLocationFinderGoogleMap viewLocationFinder = mFinder.get();
      if (viewLocationFinder != null) {
        viewLocationFinder.selectLocation(latLng);
      }
    }
  }
}
