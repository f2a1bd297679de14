package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;
import std.datasource.abstractions.dao.Id;

/**
 * A video linked to the areas whose AREA_SET_META marker equals areaSetMeta (printed as QR code):
 * the video, its preview image and the time splits to keep. Stored in the document as JSON
 * property (see ProjectDocument).
 */
@Root(name = "video")
public class PropertiesVideo implements Hashable {
    @Attribute
    private String areaSetMeta;
    @Attribute
    private String video;
    @Attribute
    private String preview;
    @Attribute
    private String splits;
    /**
     * Production settings: the video is scaled down to at most maxQuadraticSize² pixels and, when
     * transcode is set, re-encoded at targetBitrate (bits per second).
     */
    @Attribute
    private int maxQuadraticSize = 1280;
    @Attribute
    private boolean transcode = true;
    @Attribute
    private int targetBitrate = 2000000;

    public PropertiesVideo() {
    }

    public PropertiesVideo(String areaSetMeta, Id video) {
        this.areaSetMeta = areaSetMeta;
        setVideoURI(video);
    }

    public static PropertiesVideo createCopy(PropertiesVideo p) {
        PropertiesVideo r = new PropertiesVideo();
        r.areaSetMeta = p.areaSetMeta;
        r.video = p.video;
        r.preview = p.preview;
        r.splits = p.splits;
        r.maxQuadraticSize = p.maxQuadraticSize;
        r.transcode = p.transcode;
        r.targetBitrate = p.targetBitrate;
        return r;
    }

    public String getAreaSetMeta() {
        return areaSetMeta;
    }

    public Id getVideoURI() {
        return AreaAbstraction.toId(video);
    }

    public void setVideoURI(Id id) {
        video = AreaAbstraction.fromId(id);
    }

    public Id getPreviewURI() {
        return AreaAbstraction.toId(preview);
    }

    public void setPreviewURI(Id id) {
        preview = AreaAbstraction.fromId(id);
    }

    /**
     * The kept time ranges in ms as "start-end;start-end", null for the whole video.
     */
    public String getSplits() {
        return splits;
    }

    public void setSplits(String splits) {
        this.splits = splits;
    }

    public int getMaxQuadraticSize() {
        return maxQuadraticSize;
    }

    public boolean getTranscode() {
        return transcode;
    }

    public int getTargetBitrate() {
        return targetBitrate;
    }

    public de.brilaro.core.json.JSONObject toJSON() {
        de.brilaro.core.json.JSONObject o = new de.brilaro.core.json.JSONObject();
        o.put("areaSetMeta", areaSetMeta);
        o.put("videoURI", video);
        o.put("previewURI", preview);
        o.put("splits", splits);
        o.put("maxQuadraticSize", maxQuadraticSize);
        o.put("transcode", transcode);
        o.put("targetBitrate", targetBitrate);
        return o;
    }

    /**
     * The video of its JSON form (keys areaSetMeta, videoURI, previewURI, splits).
     */
    public static PropertiesVideo fromJSON(de.brilaro.core.json.JSONObject o) {
        PropertiesVideo v = new PropertiesVideo();
        v.areaSetMeta = o.has("areaSetMeta") ? o.getString("areaSetMeta") : null;
        v.video = o.has("videoURI") ? o.getString("videoURI") : null;
        v.preview = o.has("previewURI") ? o.getString("previewURI") : null;
        v.splits = o.has("splits") ? o.getString("splits") : null;
        v.maxQuadraticSize = o.has("maxQuadraticSize") ? o.getInt("maxQuadraticSize") : v.maxQuadraticSize;
        v.transcode = o.has("transcode") ? o.getBoolean("transcode") : v.transcode;
        v.targetBitrate = o.has("targetBitrate") ? o.getInt("targetBitrate") : v.targetBitrate;
        return v;
    }

    private String[] fields() {
        return new String[]{areaSetMeta, video, preview, splits, String.valueOf(maxQuadraticSize), String.valueOf(transcode), String.valueOf(targetBitrate)};
    }

    @Override
    public void hash(HashCalculator c) {
        for (String s : fields()) {
            c.update(s);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertiesVideo && java.util.Arrays.equals(fields(), ((PropertiesVideo) o).fields());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(fields());
    }
}
