/*
 * Turns a page object into an order position part built on the TxTObject base. With an article id
 * it becomes a content part carrying that id; without one it becomes a layer part. Either way it
 * gets the file name, no file size and quantity one.
 */
package de.brilaro.cewe.ordertxt.model;

import de.brilaro.cewe.xtci.model.OrderPositionPart;

public class TxTContent extends TxTObject {
    Integer articleId;
    String contentId;

    public Integer getArticleId() {
        return articleId;
    }

    public void setArticleId(Integer articleId) {
        this.articleId = articleId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public OrderPositionPart asOrderPositionPart() {
        OrderPositionPart p = super.asOrderPositionPart();
        if (articleId != null) {
            p.setArtId(articleId);
            p.setType("content");
        } else {
            p.setType("layer");
        }

        // getFile must return non-null here, since toString is called on its result.
        p.setFilename(getFile().toString());
        p.setFilesize(null);

        p.setQuantity( 1 );
        return p;
    }


}
