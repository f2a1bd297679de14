package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

/**
 * The visible state of a render element while it takes the place of another one (an image swap):
 * where it is drawn, with which alpha and rotation, its content holder and inner matrix.
 */
public interface ISwapElement
{
	float getSwapAlpha();

	float getSwapLeft();

	float getSwapTop();

	float getSwapWidth();

	float getSwapHeight();

	float getSwapRotation();

	Object getSwapHolder();

	boolean isSwapPlaceholderEnabled();

	float[] getInnerMatrix();
}
