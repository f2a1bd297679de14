package com.google.android.gms.location.places;

/*
 * Stand-in for Google Play services (not served by the registries here): only the members the app calls,
 * doing plain local work. See the README (stand-ins).
 */
import android.text.style.CharacterStyle;

/**
 * A place proposed for a typed text.
 */
public class AutocompletePrediction {
    private final String mPlaceId;
    private final String mPrimaryText;
    private final String mSecondaryText;

    public AutocompletePrediction(String placeId, String primaryText, String secondaryText) {
        mPlaceId = placeId;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
    }

    /** A copy that stays readable after its buffer is released. */
    public AutocompletePrediction freeze() {
        return new AutocompletePrediction(mPlaceId, mPrimaryText, mSecondaryText);
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public CharSequence getPrimaryText(CharacterStyle style) {
        return mPrimaryText;
    }

    public CharSequence getSecondaryText(CharacterStyle style) {
        return mSecondaryText;
    }

    public CharSequence getFullText(CharacterStyle style) {
        return mSecondaryText == null || mSecondaryText.isEmpty() ? mPrimaryText : mPrimaryText + ", " + mSecondaryText;
    }
}
