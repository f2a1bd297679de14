package de.brilaro.cewe.app.modules;

import java.io.File;
import java.io.IOException;

import de.brilaro.cewe.app.AbsCWConfigAbstraction;
import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.core.app.ModuleDependency;
import de.brilaro.core.collections.TypedMap;

/**
 * The module holding the app's configuration file as a {@link TypedMap}; {@link #commit()} writes it back.
 */
public class CWMConfiguration extends CWModule {

    public static final String ID = CWMConfiguration.class.getCanonicalName();

    private final File mFile;
    private final TypedMap mTypedMap;
    private final CWCConfiguration mAbstraction;

    public CWMConfiguration(File file, ModuleDependency... dependencies) {
        super(ID, dependencies);
        mFile = file;
        mTypedMap = TypedMap.loadOrCreate(file);
        mAbstraction = new CWCConfiguration(mTypedMap, file.getAbsoluteFile().getParentFile());
    }

    public TypedMap getConfiguration() {
        return mTypedMap;
    }

    public CWCConfiguration getConfigurationAbstraction() {
        return mAbstraction;
    }

    public void commit() throws IOException {
        mTypedMap.commit();
    }

    @Override
    protected void cwModuleCreate(CWModuleManager mgr) throws CriticalModuleException {
        File dir = mAbstraction.getPrivateDirectory();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new CriticalModuleException("cannot create the configuration folder " + dir);
        }
    }

    @Override
    protected void cwModuleDestroy(CWModuleManager mgr) {
    }

    /**
     * The configuration map with the folder the app keeps its private files in.
     */
    public static class CWCConfiguration extends AbsCWConfigAbstraction {
        private final File mPrivateDirectory;

        CWCConfiguration(TypedMap typedMap, File privateDirectory) {
            super(typedMap);
            mPrivateDirectory = privateDirectory;
        }

        public File getPrivateDirectory() {
            return mPrivateDirectory;
        }

        @Override
        public String getAbstractionName() {
            return "configuration";
        }
    }
}
