package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import java.io.File;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.ui.task.fulfillment.UnconfirmedOrdersToken;
import de.brilaro.core.app.ModuleDependency;

/**
 * The module of order fulfilment: the folder where orders are prepared for sending, and the folder of the token
 * of sent but unconfirmed orders.
 */
public class CWMFulfillment extends CWModule {
    public static final String ID = CWMFulfillment.class.getName();

    private final Context mContext;
    private File          mWorkDirectory;

    public CWMFulfillment(Context context, ModuleDependency... deps) {
        super(ID, deps);
        mContext = context;
    }

    @Override
    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
        UnconfirmedOrdersToken.setDataDirectory(mContext.getFilesDir());
        mWorkDirectory = new File(mContext.getCacheDir(), "fulfillment");
        if (!mWorkDirectory.isDirectory() && !mWorkDirectory.mkdirs()) {
            throw new CriticalModuleException(new java.io.IOException("cannot create " + mWorkDirectory));
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager mgr) {
    }

    /**
     * @return the folder where orders are prepared for sending
     */
    public File getWorkDirectory() {
        return mWorkDirectory;
    }
}
