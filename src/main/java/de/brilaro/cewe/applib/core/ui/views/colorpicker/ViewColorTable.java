package de.brilaro.cewe.applib.core.ui.views.colorpicker;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.colorpicker.RecentColorController;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.CWColor;

import java.util.List;

/**
 * A table of colour swatches to pick one from; the chosen swatch is outlined. It starts with the
 * swatch of the initial colour chosen (when the table has it).
 */
public class ViewColorTable extends GridLayout {

	static final int COLUMNS = 4;

	private final List<CWColor> mColors;
	private CWColor mChosen;

	public ViewColorTable(UIController<?> controller, int initialColor, List<CWColor> colors,
			RecentColorController recentColorController) {
		super(controller.getContext());
		mColors = colors;
		setColumnCount(COLUMNS);
		int size = UIProperties.dipToPix(48), margin = UIProperties.dipToPix(4);
		for (final CWColor c : colors) {
			if (c.getColor() == initialColor) {
				mChosen = c;
			}
			View swatch = new View(getContext());
			swatch.setContentDescription(c.getName());
			swatch.setOnClickListener(v -> {
				mChosen = c;
				refresh();
			});
			LayoutParams lp = new LayoutParams();
			lp.width = size;
			lp.height = size;
			lp.setMargins(margin, margin, margin, margin);
			addView(swatch, lp);
		}
		refresh();
	}

	private void refresh() {
		for (int i = 0; i < getChildCount(); i++) {
			CWColor c = mColors.get(i);
			GradientDrawable d = new GradientDrawable();
			d.setColor(c.getColor());
			d.setStroke(UIProperties.dipToPix(c == mChosen ? 4 : 1), c == mChosen ? 0xFF1E88E5 : 0xFF9E9E9E);
			getChildAt(i).setBackground(d);
		}
	}

	/** The chosen colour; the first one when none was chosen. */
	public CWColor getColor() {
		return mChosen != null ? mChosen : mColors.isEmpty() ? null : mColors.get(0);
	}
}
