/*
 * Snapshot of a web view's scale, scroll offsets and size, defaulting to scale 1 and zeros; copy
 * duplicates each field into a new instance.
 */
package com.garsavio.android.webcache.tasks;

public class ViewState {
	public float scale = 1f;
	public float scrollX = 0f;
	public float scrollY = 0f;
	
	public int height = 0;
	public int width  = 0;
	
	public ViewState copy(){
		ViewState result = new ViewState();
		result.scale = scale;		
		result.scrollX = scrollX;
		result.scrollY = scrollY;		
		result.width = width;
		result.height = height;
		return result;
	}
}
