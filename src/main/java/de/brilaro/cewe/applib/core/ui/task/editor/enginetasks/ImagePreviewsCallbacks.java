package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import de.brilaro.cewe.wdyppm.v1.ImgDimProvider;

/**
 * What the editor's engines ask about the photos they place: the size of a photo as shown (after
 * its rotation), so its crop can be set when it is put into an area.
 */
public interface ImagePreviewsCallbacks extends ImgDimProvider {
}
