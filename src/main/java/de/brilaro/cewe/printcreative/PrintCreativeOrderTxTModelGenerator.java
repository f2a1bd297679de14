package de.brilaro.cewe.printcreative;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.Scalar;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTMultipleModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ordertxt.model.TxTObject;
import de.brilaro.cewe.ordertxt.model.TxTPage;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.core.lang.RefInt;

import java.util.ArrayList;
import java.util.List;

/**
 * Order text of a creative print: each page is its own order position of the article declared
 * for that page, in the count ordered; the project's metafile goes with the last one.
 */
public class PrintCreativeOrderTxTModelGenerator extends WDYPPM2OrderTxT implements OrderTxTMultipleModelGenerator, PrintCreativeOrderModel {

    private final CWResources mResources;
    private final java.util.function.Supplier<ProjectDocumentCreativePrint> mDocument;

    public PrintCreativeOrderTxTModelGenerator(CWResources resources, CWProjectPrintCreative project) {
        mResources = resources;
        mDocument = () -> project.getModel().get();
    }

    /**
     * The generator of a project opened by one of the older project managers.
     */
    public PrintCreativeOrderTxTModelGenerator(CWResources resources, de.brilaro.projectmanager.legacy.Project<?> project) {
        mResources = resources;
        mDocument = () -> (ProjectDocumentCreativePrint) project.getData();
    }

    private static TxTDocument document(ProjectDocumentCreativePrint doc, Group g, int count) {
        TxTDocument txt = new TxTDocument();
        txt.setArticleId(doc.getPrintMeta(g.getId()).getArticleId());
        txt.setQuantity(count);
        txt.setPages(new ArrayList<TxTPage>());
        txt.setPageCount(1);
        return txt;
    }

    /**
     * The light documents for price calculation: article, count and page size per page.
     */
    @Override
    public List<TxTDocument> convertDocument(int count) throws Exception {
        ProjectDocumentCreativePrint doc = mDocument.get();
        List<TxTDocument> r = new ArrayList<>();
        for (Group g : doc.getGroups()) {
            TxTDocument txt = document(doc, g, count);
            RectF bleed = g.getPlane(PlaneType.SinglePageBleed).getInset().asRectF();
            TxTPage page = new TxTPage();
            page.setPosition(0);
            page.setObjects(new ArrayList<TxTObject>());
            page.setWidth(Scalar.UnitLength.length(bleed.width(), Scalar.UnitLength.TenthsOfAMillimeter));
            page.setHeight(Scalar.UnitLength.length(bleed.height(), Scalar.UnitLength.TenthsOfAMillimeter));
            txt.getPages().add(page);
            r.add(txt);
        }
        return r;
    }

    /**
     * The full documents with the produced files of each page.
     */
    @Override
    public List<TxTDocument> produceDocument(ProducerContext context, int count) throws Exception {
        ProjectDocumentCreativePrint doc = mDocument.get();
        // the producer's multiple-document path leaves the density to the generator
        if (context.getProductionDensity() == null) {
            context.setProductionDensity(mResources.getConstructionManualsProvider().getProductionDensity(doc.getArticleIdAsInt()));
        }
        List<TxTDocument> r = new ArrayList<>();
        RefInt countAll = new RefInt();
        for (Group g : doc.getGroups()) {
            TxTDocument txt = document(doc, g, count);
            RectF bleed = g.getPlane(PlaneType.SinglePageBleed).getInset().asRectF();
            RectF cut = g.getPlane(PlaneType.SinglePageCut).getInset().asRectF();
            txt.getPages().add(convertGenericPage(context, null, g, 0, bleed, cut, cut, countAll, doc.getAreaCount()));
            r.add(txt);
        }
        if (!r.isEmpty()) {
            setProjectMetaFile(r.get(r.size() - 1), context);
        }
        return r;
    }
}
