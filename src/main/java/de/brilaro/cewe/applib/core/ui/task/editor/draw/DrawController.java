package de.brilaro.cewe.applib.core.ui.task.editor.draw;

/**
 * Free-hand drawing on text areas. It needs a device with a pen digitizer, which this app supports
 * through no pen library, so drawing is never offered.
 */
public final class DrawController {

	/** The pen colour new drawings start with; a book's design style sets it from its font colour. */
	public static int DefaultForegroundColor = 0xff000000;

	private DrawController() {
	}

	/** Whether this device can draw with a pen. */
	public static boolean isDrawingSupported() {
		return false;
	}
}
