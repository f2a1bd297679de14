package std.datasource.implementations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The external storage: the root shows the external storage folder.
 */
public class ProviderLocalChildrenSDCard implements ProviderLocalChildren {
    @Override
    public List<File> getRootChildren() {
        List<File> children = new ArrayList<>();
        File dir = android.os.Environment.getExternalStorageDirectory();
        if (dir != null && dir.isDirectory()) {
            children.add(dir);
        }
        return children;
    }
}
