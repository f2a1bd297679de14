package de.brilaro.cewe.wdyppm.v1;

/**
 * Content produced in place of an area (e.g. a ready made design PDF): the marker value linking
 * it to its area (AREA_ALTERNATIVE_PRODUCTION_CONTENT), the file to send, its content id and
 * either its article id or the price class its article is looked up by.
 */
public class PropertiesReferencedContent {
    private String meta;
    private String contentPath;
    private String contentId;
    private Integer articleId;
    private String priceClass;

    public PropertiesReferencedContent() {
    }

    public PropertiesReferencedContent(String meta, String contentPath, String contentId, Integer articleId, String priceClass) {
        this.meta = meta;
        this.contentPath = contentPath;
        this.contentId = contentId;
        this.articleId = articleId;
        this.priceClass = priceClass;
    }

    public String getMeta() {
        return meta;
    }

    public String getContentPath() {
        return contentPath;
    }

    public String getContentId() {
        return contentId;
    }

    public Integer getArticleId() {
        return articleId;
    }

    public String getPriceClass() {
        return priceClass;
    }

    public de.brilaro.core.json.JSONObject toJSON() {
        de.brilaro.core.json.JSONObject o = new de.brilaro.core.json.JSONObject();
        o.put("meta", meta);
        o.put("contentPath", contentPath);
        o.put("contentId", contentId);
        if (articleId != null) {
            o.put("articleId", articleId.intValue());
        }
        o.put("priceClass", priceClass);
        return o;
    }

    public static PropertiesReferencedContent fromJSON(de.brilaro.core.json.JSONObject o) {
        return new PropertiesReferencedContent(o.has("meta") ? o.getString("meta") : null,
                o.has("contentPath") ? o.getString("contentPath") : null,
                o.has("contentId") ? o.getString("contentId") : null,
                o.has("articleId") ? o.getInt("articleId") : null,
                o.has("priceClass") ? o.getString("priceClass") : null);
    }
}
