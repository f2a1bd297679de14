package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

/**
 * Editor state kept in the document: the group shown last and where the file picker was.
 */
@Root(name = "editorsettings")
public class EditorSettings implements Hashable {
    @Attribute
    private String activeGroup;
    @Attribute
    private String filePickerDirectory;
    @Attribute
    private String filePickerSourceId;
    @Attribute
    private String filePickerFirstVisibleFile;

    public EditorSettings() {
    }

    public static EditorSettings createCopy(EditorSettings e) {
        EditorSettings r = new EditorSettings();
        if (e != null) {
            r.activeGroup = e.activeGroup;
            r.filePickerDirectory = e.filePickerDirectory;
            r.filePickerSourceId = e.filePickerSourceId;
            r.filePickerFirstVisibleFile = e.filePickerFirstVisibleFile;
        }
        return r;
    }

    public GroupId getActiveGroup() {
        return GroupId.fromString(activeGroup);
    }

    public void setActiveGroup(GroupId g) {
        activeGroup = g == null ? null : g.toString();
    }

    public String getFilePickerDirectory() {
        return filePickerDirectory;
    }

    public void setFilePickerDirectory(std.datasource.abstractions.dao.Id v) {
        filePickerDirectory = v == null ? null : v.toString();
    }

    public String getFilePickerSourceId() {
        return filePickerSourceId;
    }

    public void setFilePickerSourceId(String v) {
        filePickerSourceId = v;
    }

    public String getFilePickerFirstVisibleFile() {
        return filePickerFirstVisibleFile;
    }

    public void setFilePickerFirstVisibleFile(std.datasource.abstractions.dao.Id v) {
        filePickerFirstVisibleFile = v == null ? null : v.toString();
    }

    private String[] fields() {
        return new String[]{activeGroup, filePickerDirectory, filePickerSourceId, filePickerFirstVisibleFile};
    }

    @Override
    public void hash(HashCalculator c) {
        for (String s : fields()) {
            c.update(s);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EditorSettings && java.util.Arrays.equals(fields(), ((EditorSettings) o).fields());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(fields());
    }
}
