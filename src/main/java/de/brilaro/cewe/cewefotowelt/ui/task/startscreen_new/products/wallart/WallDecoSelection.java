package de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.products.wallart;

/**
 * The chosen wall decoration article (format and paper), which a new poster project is made of.
 */
public class WallDecoSelection {
    private final int mArticleId;

    public WallDecoSelection(int articleId) {
        mArticleId = articleId;
    }

    public int getArticleId() {
        return mArticleId;
    }
}
