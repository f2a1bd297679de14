/*
 * Receives commit progress, the last uploaded thumbnail, completion and abort.
 */
package com.brilaro.dox.api;

import android.graphics.Bitmap;

public interface DfmClientApiListener {

	public void onOrderProgress(float p);
	
	public void onLastImageUploaded(Bitmap thumb);
	
	public void onOrderFinished();
	
	public void onOrderAborted();
	
}
