package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

/**
 * The storyboard of the editor's pages (the flow of pages one scrolls through). Its scroll delay is
 * a developer setting: 1 is full speed, larger values slow it down.
 */
public class ViewFlowVectorNavPage {

	/** The standard storyboard delay. */
	public static final int DEFAULT_SPEED = 5;

	private static volatile int sSpeed = DEFAULT_SPEED;

	public static int getSpeed() {
		return sSpeed;
	}

	/** Asks for the storyboard delay (at least 1) and keeps it. */
	public static void showSetSpeedDialog(Context context) {
		final EditText edit = new EditText(context);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setText(String.valueOf(sSpeed));
		new AlertDialog.Builder(context).setTitle("Storyboard speed").setView(edit)
				.setPositiveButton(android.R.string.ok, (d, w) -> {
					try {
						sSpeed = Math.max(1, Integer.parseInt(edit.getText().toString().trim()));
					} catch (NumberFormatException e) {
						sSpeed = DEFAULT_SPEED;
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
