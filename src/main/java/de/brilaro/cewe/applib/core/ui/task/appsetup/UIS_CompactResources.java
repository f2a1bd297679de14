package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.slf4j.LoggerFactory;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.ResourcesWizCompacter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.Forked;

/**
 * Shown while the store of downloaded resources is compacted; then the start goes on
 * ({@link ResourcesWizCompacter#signalCompletion}), also when compacting failed.
 */
public class UIS_CompactResources extends AbsUserInterfaceState<UIController<?>> {

    public UIS_CompactResources(UIController<?> controller) throws SwitchingException {
        super(controller, "compact resources");
        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        TextView message = new TextView(mContext);
        message.setText(R.string.compact_resources_message);
        message.setGravity(Gravity.CENTER);
        box.addView(message);
        ProgressBar progress = new ProgressBar(mContext);
        progress.setIndeterminate(true);
        box.addView(progress);
        addView(box);
        Forked.fork(() -> {
            try {
                controller.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager().compact();
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(UIS_CompactResources.class).warn("compacting the resources failed", e);
            } finally {
                ResourcesWizCompacter.signalCompletion(controller);
            }
        });
    }

    @Override
    protected void release() {
    }
}
