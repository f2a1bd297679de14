package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.brilaro.cewe.wdyppm.v1.EffectType;

/**
 * The entries of the editor's effects menu: each effect with its icon above its name.
 */
public class AdapterEffects extends BaseAdapter {

	/** One effect of the menu. */
	public static class Effect {
		private EffectType mType;
		private String mName;
		private int mImage;

		public EffectType getType() {
			return mType;
		}

		public void setType(EffectType type) {
			mType = type;
		}

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			mName = name;
		}

		public int getImage() {
			return mImage;
		}

		public void setImage(int image) {
			mImage = image;
		}
	}

	private final Context mContext;
	private final Effect[] mEffects;

	public AdapterEffects(Context context, IProviderEffects provider) {
		mContext = context;
		mEffects = provider.getEffects(context);
	}

	@Override
	public int getCount() {
		return mEffects.length;
	}

	@Override
	public Effect getItem(int position) {
		return mEffects[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView v = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
		Effect e = mEffects[position];
		v.setText(e.getName());
		v.setGravity(Gravity.CENTER_HORIZONTAL);
		v.setTextColor(0xFFFFFFFF);
		v.setCompoundDrawablesWithIntrinsicBounds(0, e.getImage(), 0, 0);
		return v;
	}
}
