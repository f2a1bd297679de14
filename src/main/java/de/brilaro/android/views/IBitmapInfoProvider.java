package de.brilaro.android.views;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;

import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * Gives an info badge for a loaded bitmap (e.g. a warning about its resolution).
 */
public interface IBitmapInfoProvider {

    /** The badge: an icon and what a click on it opens. */
    interface IBitmapInfo {
        int getIcoResId();

        Task<Optional<DTO>> onClickInfo();
    }

    Task<Optional<IBitmapInfo>> getInfo(BitmapLookAndFeel.AdvancedBitmapResult bitmapResult, Id bitmapId);
}
