package com.garsavio.util;

import android.graphics.Bitmap;
import android.view.View;

import com.garsavio.android.UiElement;
import com.garsavio.android.helpers.BitmapUtils;
import com.garsavio.android.helpers.Snapshot2;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws elements (in list order, later ones on top) into one bitmap, on their UI thread.
 */
public class ViewCapture
{
	private static class DrawTask extends UiTask
	{
		final List elements;
		Bitmap result;

		DrawTask(List elements)
		{
			this.elements = elements;
		}

		@Override
		public void run()
		{
			ArrayList<Snapshot2> snapshots = new ArrayList<Snapshot2>();
			try
			{
				for (Object e : elements)
				{
					Snapshot2 s = BitmapUtils.captureElement((UiElement) e);
					if (s != null)
						snapshots.add(s);
				}
				result = BitmapUtils.mergeImages(snapshots);
				BitmapUtils.recycleAll(snapshots);
			}
			catch (Exception ex)
			{
				ErrorLog.log(ex);
			}
			finally
			{
				complete();
			}
		}
	}

	public static Bitmap drawViews(List elements)
	{
		if (elements == null || elements.isEmpty())
			return null;
		DrawTask task = new DrawTask(elements);
		View first = ((UiElement) elements.get(0)).getView();
		UiTask.postWait(first, task);
		return task.result;
	}
}
