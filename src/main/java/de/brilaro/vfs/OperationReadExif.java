package de.brilaro.vfs;

import java.util.Map;

public interface OperationReadExif {
    Map<String, String> getExifAttributes();
}
