package de.brilaro.cewe.poster;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;

import java.util.ArrayList;

/**
 * Order text of a poster: each page in document order, in the count ordered.
 */
public class PosterOrderTxTModelGenerator extends WDYPPM2OrderTxT implements OrderTxTModelGenerator, PosterOrderModel {

    private final CWResources mResources;
    private final java.util.function.Supplier<ProjectDocumentPoster> mDocument;

    public PosterOrderTxTModelGenerator(CWResources resources, CWProjectPoster project) {
        mResources = resources;
        mDocument = () -> project.getModel().get();
    }

    /**
     * The generator of a project opened by one of the older project managers.
     */
    public PosterOrderTxTModelGenerator(CWResources resources, de.brilaro.projectmanager.legacy.Project<?> project) {
        mResources = resources;
        mDocument = () -> (ProjectDocumentPoster) project.getData();
    }

    /**
     * The light document for price calculation: article, count and the page sizes, no files.
     */
    @Override
    public TxTDocument convertDocument(int count) throws Exception {
        ProjectDocumentPoster doc = mDocument.get();
        TxTDocument txt = new TxTDocument();
        txt.setArticleId(doc.getArticleIdAsInt());
        txt.setQuantity(count);
        txt.setPages(new ArrayList<TxTPage>());
        for (Group g : doc.getGroups()) {
            RectF bleed = g.getPlane(PlaneType.SinglePageBleed).getInset().asRectF();
            TxTPage page = new TxTPage();
            page.setPosition(txt.getPages().size());
            page.setObjects(new ArrayList<TxTObject>());
            page.setWidth(Scalar.UnitLength.length(bleed.width(), Scalar.UnitLength.TenthsOfAMillimeter));
            page.setHeight(Scalar.UnitLength.length(bleed.height(), Scalar.UnitLength.TenthsOfAMillimeter));
            txt.getPages().add(page);
        }
        txt.setPageCount(txt.getPages().size());
        return txt;
    }

    /**
     * The full document with the produced files of the pages.
     */
    @Override
    public TxTDocument produceDocument(ProducerContext context, int count) throws Exception {
        return convert(context, count);
    }
}
