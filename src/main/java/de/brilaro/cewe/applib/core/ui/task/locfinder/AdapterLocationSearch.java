/*
 * Backs a list of store addresses found near a point of interest. Each search entry point turns
 * its input into a LatLng and ends in search(query, LatLng); inputs include a device location, a
 * place name, a place id or a coordinate. That method runs the store query on a worker and swaps
 * the list on the main thread. mQuery and mLastPointOfInterest mark the newest request so results
 * of older ones are dropped. mHasFirstRequestFinished lets callers tell an empty result from one
 * not yet loaded.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.geo.Geocoder;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.cewe.applib.core.utils.UtilDSError;
import de.brilaro.cewe.xtci.model.InnerElementString;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;

public final class AdapterLocationSearch extends BaseAdapter {

	/**
	 * Fifteen seconds in milliseconds, passed to the device location lookup.
	 */
	private static final long TIMEOUT = 15 * 1000;
	private LocationQuery mQuery;
	private ArrayList<ViewAddress.ViewAddressModel> mLocations;
	private Context mContext;
	private boolean mHasFirstRequestFinished = false;
	/**
	 * Defaults to the device locale; only its country code is used, to restrict geocoding.
	 */
	private Locale mCountryLocale;
	@Nullable
	private LatLng mLastPointOfInterest;
	private LatLng mLastLatLngForPlaceId;

	public AdapterLocationSearch(Context context, @Nullable Locale country) {
		mLocations = new ArrayList<>();
		mCountryLocale = country == null ? Locale.getDefault() : country;
		mContext = context;
	}

	private Executor inBackground() {
		return Exec.inBackground();
	}

	public Locale getCountryLocale() {
		return mCountryLocale;
	}

	@SuppressWarnings("ResourceType")
	public void search(LocationQuery query, @Nullable Location location) {
		// A null location clears the list rather than keeping old results.
		if (location == null) {
			LoggerFactory.getLogger(getClass()).warn("point of interest is null, reset to emptyList");
			setEmpty();
		} else {
			search(query, new LatLng(location.getLatitude(), location.getLongitude()));
		}
	}

	public void search(LocationQuery query, String what) {
		Task.create(inBackground(), () -> {
					Geocoder geoCoder = new Geocoder();
					try {
						// Asks for at most five candidates, and the first with usable coordinates
						// wins. A candidate whose coordinates are unset throws
						// IllegalStateException and is skipped.
						List<Address> addresses = geoCoder.getFromLocationName(what, 5,
																			   getCountryLocale().getCountry());
						for (Address address : addresses) {
							// A candidate is taken only if a query was given; otherwise this ends
							// in the error result.
							if (query != null) {
								LatLng latLng;
								try {
									latLng = new LatLng(address.getLatitude(), address.getLongitude());
								} catch (IllegalStateException ignore) {
									continue;
								}
								return Result.ok(latLng);
							}
						}
					} catch (Exception e) {
						LoggerFactory.getLogger(getClass()).info("failed to geocode", e);
					}
					return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, "nothing found for query " + what));

				})
				.whenDone(Exec.inMain(), result -> {
					// On success the search continues on the main thread with the found
					// coordinate; failures are only logged.
					if (result.isOk()) {
						search(query, result.get());
					}
					return result;
				}).logErr();
	}

	public void search(LocationQuery query, LatLng pointOfInterest) {
		// Set synchronously before forking. The staleness check compares these by reference, so a
		// new LatLng with equal coordinates still counts as a newer request.
		mQuery = query;
		mLastPointOfInterest = pointOfInterest;

		Forked.fork(() -> {
					try {
						// The list is built on the worker thread and replaced on the main thread,
						// where results of an older request are dropped.
						final ArrayList<ViewAddress.ViewAddressModel> locations = UtilDSError.handleErrors(mContext, () -> {
							List<StoreLocation> elements = query
																   .execute(pointOfInterest.latitude,
																			pointOfInterest.longitude);

							ArrayList<ViewAddress.ViewAddressModel> models = new ArrayList<>(elements.size());
							for (StoreLocation line : elements) {
								models.add(new ViewAddress.ViewAddressModel(line));
							}
							return models;

						});
						main.run(() -> {
							if (query != mQuery || pointOfInterest != mLastPointOfInterest) {
								return;
							}
							mLocations = locations;
							mHasFirstRequestFinished = true;
							notifyDataSetChanged();
						});
					} catch (InterruptedException ignore) {
						// ignored
					} catch (Throwable ee) {
						// Any other failure reaching here is only logged and leaves the current
						// list and the first-request flag unchanged.
						Log.e(getClass(), ee);
					}
				}

		);
	}

	/**
	 * Searches around the current device location.
	 */
	public void search(Context context, LocationQuery query) {
		// A failed location lookup ends in an empty list, just like a null location.
		Locatiety.getLocation(context, 5 * 60 * 1000, TIMEOUT).addCallback(new PostFutureCallback<Location>() {

			@Override
			protected void onCompleted(Location location) {
				AdapterLocationSearch.this.search(query, location);
			}

			@Override
			protected void onFailed(Throwable throwable) {
				LoggerFactory.getLogger(getClass()).warn("failed to determine location ", throwable);
				AdapterLocationSearch.this.setEmpty();
			}
		});
	}

	private void setEmpty() {
		// Posted to the main thread because it is reached from location and background callbacks.
		// It also sets the first-request flag, so an empty list reads as a finished search.
		Exec.inMain().submit(() -> {
			mHasFirstRequestFinished = true;
			mLocations = new ArrayList<>(0);
			notifyDataSetChanged();
		});
	}

	/**
	 * Call if a google place id is used
	 */
	public void search(GoogleApiClient mGoogleApiClient, LocationQuery query, String placeId) {
		Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId).setResultCallback(places -> {
			try {
				// Only the first place is used, and an empty buffer leaves the list untouched. The
				// buffer is released in finally even if the search throws.
				if (places.getCount() > 0) {
					search(query, places.get(0).getLatLng());
				}
			} finally {
				places.release();
			}
		});
	}

	/**
	 * Resolves the place id and sets the marker for it on the given map.
	 */
	public void getLatLngForPlaceId(GoogleApiClient mGoogleApiClient, String placeId,
									ViewLocationFinderGoogleMap googleMap) {
		Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId).setResultCallback(geoDataBuffer -> {
			PlaceBuffer places = geoDataBuffer;
			try {
				if (places.getCount() > 0) {
					// Stores the point before the map is told, so it is already available through
					// getLatLngForCustomPickedPoint at that moment.
					setLatLngForCustomPickedPoint(places.get(0).getLatLng());
					googleMap.setMarkerForPlaceId();
				}
			} finally {
				places.release();
			}
		});
	}

	public void setJPEGMetaLocations(List<StoreLocation> elements) {
		// Replaces the list directly without a query; mQuery and the point of interest keep their
		// values.
		mLocations = new ArrayList<>();
		for (StoreLocation line : elements) {
			mLocations.add(new ViewAddress.ViewAddressModel(line));
		}
		mHasFirstRequestFinished = true;
		notifyDataSetChanged();
	}

	@Nullable
	public LatLng getLastKnownPointOfInterest() {
		return mLastPointOfInterest;
	}

	public LatLng getLatLngForCustomPickedPoint() {
		return mLastLatLngForPlaceId;
	}

	public void setLatLngForCustomPickedPoint(LatLng latLngForPlaceId) {
		mLastLatLngForPlaceId = latLngForPlaceId;
	}

	@Override
	public int getCount() {
		return mLocations.size();
	}

	@Override
	public ViewAddress.ViewAddressModel getItem(int position) {
		return mLocations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the hash of the string id, or the numeric loc id when the string id is missing; the
		// loc id wrapper is then dereferenced without a check.
		InnerElementString id = mLocations.get(position).getStoreLocation().getId();
		if (id == null || id.getValue() == null) {
			return mLocations.get(position).getStoreLocation().getLocId().getValue();
		}
		return id.getValue().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are expected to be ViewAddress instances created by this adapter.
		ViewAddress viewAddress = (ViewAddress) convertView;
		if (convertView == null) {
			viewAddress = new ViewAddress(parent.getContext());
		}
		viewAddress.setModel(getItem(position));
		return viewAddress;
	}

	public boolean hasFirstRequestFinished() {
		return mHasFirstRequestFinished;
	}

}
