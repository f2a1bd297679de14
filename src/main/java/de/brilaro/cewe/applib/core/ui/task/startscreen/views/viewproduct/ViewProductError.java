/*
 * Shows a product tile in an error state: the parent builds a disabled, faded tile with no click
 * action, and a centred column with the message and a reload button is laid over it.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.Tile;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ICeweScreen;

public class ViewProductError extends ViewProduct {
	public ViewProductError(final ICeweScreen ceweScreen, Tile model, final String msg, final String buttonText, final OnClickListener onReloadClick) {
		// No click listener and disabled, so the base tile is faded to a quarter opacity and taps
		// on it do nothing.
		super(ceweScreen, model, null, false, null, null);

		LinearLayout header = new LinearLayout(ceweScreen.getContext());
		header.setGravity(Gravity.CENTER);
		header.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams lpHeader = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpHeader.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Added to this outer view rather than the faded inner layout, so the message and button
		// keep full opacity.
		addView(header, lpHeader);

		TextView textError = new TextView(ceweScreen.getContext());
		textError.setText(msg);
		textError.setGravity(Gravity.CENTER);
		textError.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeSmall());
		int padding10 = UIProperties.dipToPix(10);
		textError.setPadding(padding10, padding10, padding10, padding10);
		header.addView(textError, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Inflated with no parent, so the layout file's own root params are dropped and the params
		// passed to addView apply.
		Button buttonReload = (Button) LayoutInflater.from(ceweScreen.getContext()).inflate(R.layout.raised_button, null);
		buttonReload.setText(buttonText);
		buttonReload.setTextColor(Color.WHITE);
		// Without a listener the button is still shown.
		if(onReloadClick != null) {
			buttonReload.setOnClickListener(onReloadClick);
		}
		header.addView(buttonReload, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
