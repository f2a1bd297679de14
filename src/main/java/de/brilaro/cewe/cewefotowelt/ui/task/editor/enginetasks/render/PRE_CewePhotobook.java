package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.render;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews.ImagePreviews;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;

/**
 * The render engine of the photo book editor; a book's pages render like every product's.
 */
public class PRE_CewePhotobook extends PRE_Cewe
{
	public PRE_CewePhotobook(UIController controller, ImageController imageController, AreaHelper areaHelper,
			ImagePreviews imagePreviews)
	{
		super(controller, imageController, areaHelper, imagePreviews);
	}
}
