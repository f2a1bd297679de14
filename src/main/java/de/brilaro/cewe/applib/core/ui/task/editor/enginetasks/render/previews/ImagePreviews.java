package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Small JPEG previews of a project's photos, kept in the project's data source below a folder,
 * one file per photo (named after the photo's data source and path).
 */
public final class ImagePreviews
{
	/** Longer side of a preview in pixels (at least; decoding halves the size while it stays above). */
	static final int PREVIEW_SIZE = 256;

	private final DataSource mSource;
	private final Path mFolder;

	private ImagePreviews(DataSource source, Path folder)
	{
		mSource = source;
		mFolder = folder;
	}

	public static ImagePreviews create(DataSource source, Path folder)
	{
		return new ImagePreviews(source, folder);
	}

	/** The data source the previews are written to. */
	public DataSource getPreviewSource()
	{
		return mSource;
	}

	/** Path of the preview of the given photo. */
	Path getPreviewPath(Id photo)
	{
		String name = (photo.getDataSourceId() + "_" + String.join("/", photo.getSegments())).replaceAll("[^A-Za-z0-9._-]", "_");
		return Path.createChild(mFolder, name + ".jpg");
	}

	/**
	 * Reads the photo from the pool, scales it down to about {@link #PREVIEW_SIZE} pixels and
	 * writes it as JPEG within the given transaction, replacing an older preview.
	 */
	public Result<Void, DSErr> addOrUpdatePreviewOf(DataSourceTransaction tx, DataSourcePool pool, Id photo)
	{
		Result<byte[], DSErr> data = pool.readBytes(photo);
		if (data.hasErr())
		{
			return Result.err(data.getErr());
		}
		byte[] bytes = data.get();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
		int sample = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PREVIEW_SIZE)
		{
			sample *= 2;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
		if (bmp == null)
		{
			return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no image: " + photo));
		}
		try
		{
			return DS.write(tx, getPreviewPath(photo), out -> {
				bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
				return Result.<Void, DSErr>none();
			});
		}
		finally
		{
			bmp.recycle();
		}
	}
}
