package de.brilaro.supportiety.client.model;

import de.brilaro.core.json.JSONObject;

/**
 * A file or folder attached to a support ticket. The path is absolute within the ticket, e.g.
 * "/logs/app.txt".
 */
public class TicketFile {
    private String name;
    private String path;
    private boolean folder;
    private long size;
    private long lastMod;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public long getSize() {
        return size;
    }

    public long getLastMod() {
        return lastMod;
    }

    public static TicketFile fromJson(JSONObject o) {
        TicketFile f = new TicketFile();
        f.name = o.getString("name");
        f.path = o.optString("path", "/" + f.name);
        f.folder = o.optBoolean("folder", false);
        f.size = o.optLong("size", 0);
        f.lastMod = o.optLong("lastMod", 0);
        return f;
    }
}
