package de.brilaro.cewe.adventcalendar;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.resources.CWResources;

/**
 * Order text of an advent calendar: each page in document order, in the count ordered.
 */
public class AdventCalendarOrderTxTModelGenerator extends WDYPPM2OrderTxT implements OrderTxTModelGenerator, AdventCalendarOrderModel {

    private final CWResources mResources;
    private final CWProjectAdventCalendar mProject;

    public AdventCalendarOrderTxTModelGenerator(CWResources resources, CWProjectAdventCalendar project) {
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
     * The full document with the produced files of the pages.
     */
    @Override
    public TxTDocument produceDocument(ProducerContext context, int count) throws Exception {
        return convert(context, count);
    }
}
