/*
 * Transfer view whose information text says photos are transferred; UIS_Upload shows it during an
 * upload.
 */
package de.brilaro.cewe.applib.print.ui.task.transfer.view;

import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.cewe.applib.print.R;

public class ViewDataTransferUpload extends ViewDataTransfer
{
    public ViewDataTransferUpload(UIController controller)
    {
        super(controller);
        mTvInformation.setText(R.string.dfm_photos_are_transfered);
    }
}
