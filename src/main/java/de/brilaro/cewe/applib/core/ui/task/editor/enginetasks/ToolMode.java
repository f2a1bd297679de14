package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

/**
 * What a touch gesture on the editor's page does.
 */
public enum ToolMode {
	/** Nothing (yet). */
	NONE,
	/** Moves the selected area. */
	MOVE,
	/** Scales the selected area (two fingers). */
	SCALE,
	/** A control drawn by the product's engine (e.g. a book's add-pages button) was hit. */
	VIEW_CUSTOM
}
