package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;

/**
 * A bar of the editor whose items (photos, backgrounds, layouts ...) are dragged onto the page:
 * its items, their press handler, its kind and title, and its set-up state.
 */
public interface IBarDnD {

	Adapter getAdapter();

	void setAdapter(BaseAdapter adapter);

	/** Handles presses on the bar's items, which start a drag. */
	MCSHPressed getPressedHandler();

	boolean isInitialized();

	boolean isInitializing();

	void setToInitialized();

	void setToInitializing();

	/** The kind of bar, as chosen in the tools bar. */
	Class<? extends ViewBarTools.ToolType> getBarType();

	int getTitleResId();

	void notifyOrientationChanged();

	View getView();
}
