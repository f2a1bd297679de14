package de.brilaro.cewe.photoscreen;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.resources.CWResources;

/**
 * Order text of a photo screen: its one page, in the count ordered.
 */
public class PhotoscreenOrderTxTModelGenerator extends WDYPPM2OrderTxT implements OrderTxTModelGenerator, PhotoscreenOrderModel {

    private final CWResources mResources;
    private final CWProjectPhotoscreen mProject;

    public PhotoscreenOrderTxTModelGenerator(CWResources resources, CWProjectPhotoscreen project) {
        mResources = resources;
        mProject = project;
    }

    /**
     * The light document for price calculation: article, count and the page sizes, no files.
     */
    @Override
    public TxTDocument convertDocument(int count) throws Exception {
        return convertLightDocument(mProject.getModel().get(), count);
    }

    /**
     * The full document with the produced files of the page.
     */
    @Override
    public TxTDocument produceDocument(ProducerContext context, int count) throws Exception {
        return convert(context, count);
    }
}
