package de.brilaro.cewe.postcard;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.ppm.WDYPPM2OrderTxT;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtmlWithAddress;
import de.brilaro.cewe.wdyppm.v1.UID;
import de.brilaro.cewe.xtci.model.Address;

/**
 * Order text of a postcard (image side and address side): each page in document order, in the count ordered.
 */
public class PostcardOrderTxTModelGenerator extends WDYPPM2OrderTxT implements OrderTxTModelGenerator, PostcardOrderModel {

    private final CWResources mResources;
    private final CWProjectPostcard mProject;

    public PostcardOrderTxTModelGenerator(CWResources resources, CWProjectPostcard project) {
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

    /**
     * The recipient of the address side as XTCI address; null while the address side shows the
     * placeholder address or has no address area.
     */
    @Override
    public Address getShippingAddress() {
        ProjectDocumentPostcard doc = mProject.getModel().get();
        Area area = doc.getArea(UID.ARTWORK_ADDRESS);
        AreaHtmlWithAddress html = area == null ? null : area.getAbstraction(AreaHtmlWithAddress.class);
        if (html == null || html.isPlaceholderAddress()) {
            return null;
        }
        de.brilaro.cewe.wdyppm.v1.Address a = html.getAddress();
        Address r = new Address();
        r.setSalutation(a.getSalutation());
        r.setTitle(a.getTitle());
        r.setFirstname(a.getFirstname());
        r.setLastname(a.getLastname());
        r.setCompany(a.getCompany());
        r.setStreet(a.getStreet());
        r.setHouse_no(a.getHouse_no());
        r.setZip(a.getZip());
        r.setCity(a.getCity());
        r.setArea(a.getCityPart());
        r.setStateProvince(a.getStateProvince());
        r.setCountry(a.getCountry());
        r.setIsoCountry(a.getIsoCountry());
        return r;
    }
}
