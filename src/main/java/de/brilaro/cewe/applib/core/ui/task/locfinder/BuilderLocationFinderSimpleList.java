/*
 * Builds a list-based store finder. The builder collects settings, and create() wraps a
 * ViewLocationFinderSimpleList in a CoordinatorLayout container that implements LocationFinder.
 * Only search, getSelectedStore, the store-chosen callback and closeExtraView reach the inner
 * view. Options, the wait indicator, custom locations and place selection do nothing, and
 * getLastSelectedPlaceId returns null. Construction and search must run on the main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.xtci.model.StoreLocation;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;
import std.concurrent.Exec;

public class BuilderLocationFinderSimpleList {

  private Context mContext;
  @Nullable
  private Locale mLocale;
  /**
   * Default selection text used when setTextResForSelection is never called.
   */
  private int mTextResForSelection = R.string.locfinder_select_shop;
  @Nullable
  private AbsExtraBottomView mExtraBottomView;

  public BuilderLocationFinderSimpleList(Context ctx) {
    mContext = ctx;
  }

  public BuilderLocationFinderSimpleList setLocale(Locale locale) {
    mLocale = locale;
    return this;
  }

  public BuilderLocationFinderSimpleList setTextResForSelection(int textID) {
    mTextResForSelection = textID;
    return this;
  }

  public BuilderLocationFinderSimpleList setExtraBottomView(AbsExtraBottomView extraBottomView) {
    mExtraBottomView = extraBottomView;
    return this;
  }


  /**
   * Each call builds a new container, and the locale stays null unless setLocale was called
   * before.
   */
  public LocationFinder create() {
    return new ContainerLocationFinderSimpleList(mContext, mLocale, mTextResForSelection, mExtraBottomView);
  }


  private class ContainerLocationFinderSimpleList extends CoordinatorLayout implements LocationFinder {

    /**
     * Empty until onCreateView assigns it; the inner view is kept alive as this layout's child.
     */
    private WeakReference<ViewLocationFinderSimpleList> mFinder = new WeakReference<>(null);
    @Nullable
    private LocationQuery mQuery;
    @Nullable
    private Procedure<Optional<StoreLocation>> mStoreChosenCallback;

    public ContainerLocationFinderSimpleList(Context ctx, @Nullable Locale locale, int textResForSelection, AbsExtraBottomView extraBottomView) {
      super(ctx);
      onCreateView(locale, textResForSelection, extraBottomView);
    }

    public void onCreateView(@Nullable Locale locale, int textResForSelection, AbsExtraBottomView extraBottomView) {
      Exec.assertMainThread();

      ViewLocationFinderSimpleList viewLocationFinderSimpleList =
          new ViewLocationFinderSimpleList(getContext(), locale, (optional) -> {
            if (mStoreChosenCallback != null) {
              mStoreChosenCallback.apply(optional);
            }
          }, textResForSelection, extraBottomView);
      mFinder = new WeakReference<>(viewLocationFinderSimpleList);

      // Replays a query stored by an earlier search() call; none exists during construction, so
      // this matters only when onCreateView runs again.
      if (mQuery != null) {
        viewLocationFinderSimpleList.search(mQuery);
      }

      addView(viewLocationFinderSimpleList);
    }

    @Override
    public void search(LocationQuery query) {
      Exec.assertMainThread();
      // Stored before forwarding so that a rebuilt inner view can replay it.
      mQuery = query;
      ViewLocationFinderSimpleList viewLocationFinder = mFinder.get();
      if (viewLocationFinder != null) {
        viewLocationFinder.search(query);
      }
    }

    @Override
    public Optional<StoreLocation> getSelectedStore() {
      ViewLocationFinderSimpleList viewLocationFinderSimpleList = mFinder.get();
      if (viewLocationFinderSimpleList != null) {
        return viewLocationFinderSimpleList.getSelectedStore();
      }
      // No reachable inner view means no selection, so an empty Optional is returned.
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
    public void setOptions(LocationFinderFactory.FinderOptions... options) { /*NOP*/ }

    @Override
    public void hideWait() { /*NOP*/}

    @Override
    public LatLng getLastSelectedPlaceId() {
      return null; /*NOP*/
    }

    @Override
    public void setCustomStoreLocations(List<StoreLocation> pseudoLocations) { /*NOP*/}

    @Override
    public boolean closeExtraView() {
      return mFinder.get().closeExtraView();
    }

    @Override
    public void selectLocation(com.google.android.gms.maps.model.LatLng latLng) {
      /*NOP*/
    }
  }
}
