package std.datasource.implementations;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The whole file system: the root shows what the file system root holds.
 */
public class ProviderLocalChildrenVFSUnix implements ProviderLocalChildren {
    @Override
    public List<File> getRootChildren() {
        List<File> children = new ArrayList<>();
        for (File root : File.listRoots()) {
            File[] files = root.listFiles();
            if (files != null) {
                children.addAll(Arrays.asList(files));
            }
        }
        return children;
    }
}
