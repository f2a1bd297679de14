package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import de.brilaro.cewe.xtci.model.StoreLocation;

import java.util.List;

import javax.annotation.Nullable;

import std.Optional;
import std.Procedure;

/**
 * Common interface for the map-based and list-based store finders. getView returns the view that
 * callers place in their layout.
 */
public interface LocationFinder {
  /**
   * Search for stores near a location.
   *
   * @param query what is the context of the location search
   * @see LocationQuery
   */
  void search(LocationQuery query);

  /**
   * Empty when no store is selected.
   */
  Optional<StoreLocation> getSelectedStore();

  void setOnStoreChosenCallback(@Nullable Procedure<Optional<StoreLocation>> callback);

  View getView();

  void setOptions(LocationFinderFactory.FinderOptions... options);

  void hideWait();

  void selectLocation(LatLng latLng);

  /**
   * Coordinates picked on the map. May be null.
   */
  LatLng getLastSelectedPlaceId();

  void setCustomStoreLocations(List<StoreLocation> pseudoLocations);

  boolean closeExtraView();
}
