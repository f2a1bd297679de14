/*
 * Shows an image centered and filling a ViewDynamicBackground, and hands a copy of the same image
 * to setBackgroundGradientAsync to build the background. Each setter gives the displayed bitmap to
 * the inner image view. For the id-based variant, a background task decodes the image separately
 * for the gradient, while the image view loads it on its own.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;


import de.brilaro.android.views.ViewImage2;
import de.brilaro.core.lang.InterruptedRuntimeException;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.Id;

public class ViewCenteredImage extends ViewDynamicBackground{
	ViewImage2 mImage;

	public ViewCenteredImage(Context context) {
		super(context);
		mImage = new ViewImage2(context);
		// Transparent loading and error colors let the background show through while the image is
		// missing.
		mImage.setLoadingColor(Color.TRANSPARENT);
		mImage.setErrorColor(Color.TRANSPARENT);
		mImage.setInfoButtonEnabled(false);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(mImage, params);
	}
	
	public void setImage(IBitmap bitmap){
		// The gradient is built from a copy, while the image view receives the bitmap it was
		// given.
		IBitmap scaled = UtilBitmap.copy(AndroidGraphics.getInstance(), bitmap);
		mImage.setImage(bitmap);
		try {
			setBackgroundGradientAsync(scaled);
		} catch (InterruptedException e) {
			// The interrupt is rethrown unchecked so this setter needs no throws clause.
			throw new InterruptedRuntimeException(e);
		}
		this.invalidate();
	}

	public void setImage(Bitmap bitmap){
		IBitmap scaled = UtilBitmap.copy(AndroidGraphics.getInstance(), AndroidBitmap.wrap(bitmap));
		mImage.setImage(bitmap);
		try {
			setBackgroundGradientAsync(scaled);
		} catch (InterruptedException e) {
			throw new InterruptedRuntimeException(e);
		}
		this.invalidate();
	}

	public void setImageAsync(DataSourcePool dsp, Id imgId) {
		// The gradient decode runs at full size (Scale.none()) in the background and is not
		// awaited; the image view call below starts at once from the same source.
		Task.create(Exec.inBackground(), () -> {
			Result<IBitmap, DecErr> result = UtilBitmap.decodeBitmap(AndroidGraphics.getInstance(), dsp, imgId, Scale.none());

			if (result.isOk()) {
				try {
					setBackgroundGradientAsync(result.get());
					return Result.none();
				} catch (InterruptedException e) {
					throw new InterruptedRuntimeException(e);
				}
			}

			// A decode failure is reported as a failed task result and the background is left
			// unchanged.
			return Result.err(AsyncErr.failed(result.getErr()));
		});

		mImage.setImageAsync(dsp, imgId);
	}
}
