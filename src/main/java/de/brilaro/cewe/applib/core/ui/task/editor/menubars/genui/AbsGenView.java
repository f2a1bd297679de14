package de.brilaro.cewe.applib.core.ui.task.editor.menubars.genui;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A view generated for a model (e.g. an effect's settings): it shows the model's values, lets the
 * user change them and reports each change.
 */
public abstract class AbsGenView<T> extends LinearLayout {

	/** Told after the user changed the model. */
	public interface ListenerSettingsChanged<T> {
		void onSettingsChanged(T model);
	}

	private ListenerSettingsChanged<T> mListener;
	private T mModel;

	protected AbsGenView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void setListenerSettingsChanged(ListenerSettingsChanged<T> listener) {
		mListener = listener;
	}

	/** Shows the model; the view is built anew for it. */
	public void setModel(T model) {
		mModel = model;
		removeAllViews();
		onModelSet(model);
	}

	public T getModel() {
		return mModel;
	}

	protected abstract void onModelSet(T model);

	/** Reports that the user changed the model. */
	protected void notifySettingsChanged() {
		if (mListener != null) {
			mListener.onSettingsChanged(mModel);
		}
	}
}
