package de.brilaro.android.wdg2android;

public final class R {

}
