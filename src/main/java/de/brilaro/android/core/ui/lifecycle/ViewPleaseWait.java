package de.brilaro.android.core.ui.lifecycle;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * Zeigt mit Hilfe eines Layoutes eine wartende ProgressBar an.
 * Unter der ProgressBar kann ein Beschreibungs- oder Prozenttext angezeigt werden.
 */
public class ViewPleaseWait extends RelativeLayout{
	private static final boolean ANDROID_CONFORM = true;

	/**
	 * TextView für die Beschreibung
	 */
	TextView mDescriptionText = null;


	/**
	 * ProgressBar, welche sich dreht
	 */
	ProgressBar mProgressBar = null;

	public ViewPleaseWait(Context context) {
		super(context);
		init(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.CENTER_IN_PARENT);
	}


	/**
	 * centerInParent is a RelativeLayout rule passed to addRule, not a flag.
	 */
	public ViewPleaseWait(Context context, int w, int h, int centerInParent) {
		super(context);
		init(w, h, centerInParent);
	}

	private void init(int w, int h, int centerInParent) {
		mProgressBar = new ProgressBar(getContext());
		// A fixed id, so the description text can be placed BELOW the progress bar.
		mProgressBar.setId(123);
		LayoutParams layoutParams = new LayoutParams(w, h);
		layoutParams.addRule(centerInParent);
		addView(mProgressBar, layoutParams);
	}

	/**
	 * Lege Text fest
	 * @param s neuer Text
	 */
	public void setText(String s) {
			// Unlike setProgress, this runs on the calling thread, so it must be called on the UI
			// thread.
			createTextFieldIfNeeded();
			mDescriptionText.setText(s);
			
		
		invalidate(); //Veränderungen auch am Bildschirm sichtbar machen
	}

	/**
	 * Lege Prozentwert fest. Ein negativer Wert entfernt den Text.
	 * @param prog  Fortschritt 0.0 bis 1.0f
	 */
	public void setProgress(final float prog) {
			// Posted, so it can be called from any thread. Values are truncated: 0.456 shows
			// "45%". A negative value removes the text, and the next call creates it again.
			this.post(new Runnable() {
				
				@Override
				public void run() {
					createTextFieldIfNeeded();
					if (prog >= 0f) {
						mDescriptionText.setText(((int) (prog * 100f)) + "%");
					} else {
						removeView(mDescriptionText);
						mDescriptionText = null;
					}


				
				invalidate(); //Veränderungen auch am Bildschirm sichtbar machen
				}
			});

	}

	/**
	 * Needs the text view to exist already. A later negative progress discards it along with this
	 * colour.
	 */
	public void setTextColor(int color) {
		mDescriptionText.setTextColor(color);
	}

	private void createTextFieldIfNeeded() {
		if (mDescriptionText == null) {
			mDescriptionText = new TextView(getContext());
			mDescriptionText.setPadding(UIProperties.GetPadding(), UIProperties.dipToPix(10), UIProperties.GetPadding(), UIProperties.GetPadding());
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp.setMargins(0, UIProperties.GetMargin(), 0, 0);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlp.addRule(RelativeLayout.BELOW, mProgressBar.getId());
			addView(mDescriptionText, rlp);

		}
	}

}
