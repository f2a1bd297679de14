/*
 * Transfer view whose information text says photos are being downloaded; all layout comes from
 * ViewDataTransfer.
 */
package de.brilaro.cewe.applib.print.ui.task.transfer.view;

import de.brilaro.android.core.ui.lifecycle.UIController;
import de.brilaro.cewe.applib.print.R;

public class ViewDataTransferDownload extends ViewDataTransfer
{
    public ViewDataTransferDownload(UIController controller)
    {
        super(controller);
        mTvInformation.setText(R.string.dfm_photos_are_downloaded);
    }
}
