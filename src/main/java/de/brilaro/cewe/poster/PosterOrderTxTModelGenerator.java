package de.brilaro.cewe.poster;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.resources.CWResources;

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
        return convertLightDocument(mDocument.get(), count);
    }

    /**
     * The full document with the produced files of the pages.
     */
    @Override
    public TxTDocument produceDocument(ProducerContext context, int count) throws Exception {
        return convert(context, count);
    }
}
