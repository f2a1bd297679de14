package de.brilaro.cwDfmApi;

import android.graphics.Bitmap;

/**
 * API callback object used for reporting order progress
 *
 */
public interface DfmClientApiListener {
	/**
	 * progress callback
	 * 
	 * @param progress (0-1)
	 */
	void onOrderProgress(float progress);
	
	/**
	 * called when orders are committed
	 */
	void onOrderFinished();
	
	/**
	 * called when all orders are aborted
	 */
	void onOrderAborted();
	
	/**
	 * last image used when uploading orders
	 * 
	 * @param lastUploaded
	 */
	void onLastImageUploaded(Bitmap lastUploaded);
}
