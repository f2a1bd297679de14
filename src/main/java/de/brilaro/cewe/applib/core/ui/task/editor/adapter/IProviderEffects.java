package de.brilaro.cewe.applib.core.ui.task.editor.adapter;

import android.content.Context;

/**
 * Supplies the effects the editor's effects menu offers, in display order.
 */
public interface IProviderEffects {
	AdapterEffects.Effect[] getEffects(Context context);
}
