package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.util.LruCache;

import com.brilaro.wdg.IBitmap;

/**
 * The render engine's bitmap cache: a key/value store in memory, limited to an eighth of the VM's
 * heap (counted as 4 bytes a pixel); the least recently used bitmaps go first.
 */
public class ImageCacheKVStoreAndroid implements ImageCache
{
	private final String mName;
	private final LruCache<String, IBitmap> mStore;

	public ImageCacheKVStoreAndroid(String name)
	{
		mName = name;
		final int maxKb = (int) Math.max(1, Runtime.getRuntime().maxMemory() / 1024 / 8);
		mStore = new LruCache<String, IBitmap>(maxKb)
		{
			@Override
			protected int sizeOf(String key, IBitmap value)
			{
				return Math.max(1, value.getWidth() * value.getHeight() * 4 / 1024);
			}
		};
	}

	@Override
	public IBitmap get(String key)
	{
		return mStore.get(mName + "/" + key);
	}

	@Override
	public void put(String key, IBitmap bitmap)
	{
		mStore.put(mName + "/" + key, bitmap);
	}
}
