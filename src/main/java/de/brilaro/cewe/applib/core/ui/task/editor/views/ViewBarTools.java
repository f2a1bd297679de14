package de.brilaro.cewe.applib.core.ui.task.editor.views;

/**
 * The editor's bar of tools; each tool opens a bar of its kind.
 */
public class ViewBarTools {

	/** The kind of a tool's bar; implemented by a marker class per kind. */
	public interface ToolType {
	}
}
