package de.brilaro.cewe.resources;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The backgrounds of plain colour ("multi colour" backgrounds, printable in any colour) that text
 * areas and pages can get, in the order they are offered.
 */
public class BackgroundProvider {

	private static final List<CWColor> MULTI_COLOR = Collections.unmodifiableList(Arrays.asList(
			new CWColor(0xFFFFFFFF, "white"),
			new CWColor(0xFFF5F0E1, "cream"),
			new CWColor(0xFFBDBDBD, "grey"),
			new CWColor(0xFF424242, "anthracite"),
			new CWColor(0xFF000000, "black"),
			new CWColor(0xFFC62828, "red"),
			new CWColor(0xFFEF6C00, "orange"),
			new CWColor(0xFFF9A825, "yellow"),
			new CWColor(0xFF2E7D32, "green"),
			new CWColor(0xFF00838F, "petrol"),
			new CWColor(0xFF1565C0, "blue"),
			new CWColor(0xFF6A1B9A, "purple")));

	public List<CWColor> getMultiColorBackgrounds() {
		return MULTI_COLOR;
	}
}
