package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import de.brilaro.android.core.ui.UIProperties;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;

/**
 * Icons of the file picker and the kind of view an entry gets.
 */
public final class Utils {

    private static final int COLOR_ONLINE    = 0xFFFFFFFF;
    private static final int COLOR_OFFLINE   = 0xFF808080;
    private static final int COLOR_IN_FOLDER = 0xCCFFFFFF;

    private Utils() {
    }

    /** The drawable as a 48 dp bitmap, coloured. */
    public static Bitmap colorBitmap(Context ctx, int resId, int color) {
        Drawable d = ctx.getResources().getDrawable(resId).mutate();
        int size = UIProperties.dipToPix(48);
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, size, size);
        d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        d.draw(new Canvas(b));
        return b;
    }

    public static Bitmap colorBitmapOnline(Context ctx, int resId) {
        return colorBitmap(ctx, resId, COLOR_ONLINE);
    }

    public static Bitmap colorBitmapOffline(Context ctx, int resId) {
        return colorBitmap(ctx, resId, COLOR_OFFLINE);
    }

    public static Bitmap colorBitmapInFolder(Context ctx, int resId) {
        return colorBitmap(ctx, resId, COLOR_IN_FOLDER);
    }

    /** Directories are folders; files are images or videos by mime type (or name), else regular. */
    public static IDataSourceViewGetter.ViewType getItemViewTypeEnum(DTO dto) {
        if (dto.get(DTEntryType.class, DTEntryType.EntryType.Regular) == DTEntryType.EntryType.Directory) {
            return IDataSourceViewGetter.ViewType.Folder;
        }
        DTMimeType.MimeType mime = dto.get(DTMimeType.class, null);
        if (mime == null) {
            mime = DTMimeType.MimeType.guess(dto.get(DTDisplayName.class,
                    dto.get(DTId.class).isOk() ? dto.get(DTId.class).get().getLastSegment() : ""));
        }
        if (mime == DTMimeType.MimeType.Image) {
            return IDataSourceViewGetter.ViewType.Image;
        }
        if (mime == DTMimeType.MimeType.Video) {
            return IDataSourceViewGetter.ViewType.Video;
        }
        return IDataSourceViewGetter.ViewType.Regular;
    }
}
