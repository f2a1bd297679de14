package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * An article of the price list with its shipping group and prices.
 */
@Root(name = "article")
public class Article implements Serializable, PricesContainer {
    @Attribute(name = "id")
    private int id;
    @Attribute(name = "group")
    private int group;
    @Attribute(name = "editor_name")
    private String editorName;
    @Attribute(name = "page_step")
    private int pageStep;
    @Element(name = "base_prices")
    private Prices basePrices;
    @Element(name = "discount_prices")
    private Prices discountPrices;
    @Element(name = "order_txt_lines")
    private ArticleOrderTxtLines orderTxtLines;
    @Attribute(name = "type")
    private String type;
    @Attribute(name = "cover")
    private String cover;
    @Attribute(name = "min_pages")
    private int minPages;
    @Attribute(name = "max_pages")
    private int maxPages;
    @Element(name = "size", required = false)
    private ArticleSize size;
    @Element(name = "shipping_times")
    private OrderCalculationShippingTimes shippingTimes;

    public String getType() {
        return type;
    }

    public String getCover() {
        return cover;
    }

    public int getMinPages() {
        return minPages;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public OrderCalculationShippingTimes getShippingTimes() {
        return shippingTimes;
    }

    public ArticleOrderTxtLines getOrderTxtLines() {
        return orderTxtLines;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String getEditorName() {
        return editorName;
    }

    public void setEditorName(String editorName) {
        this.editorName = editorName;
    }

    public int getPageStep() {
        return pageStep;
    }

    public void setPageStep(int pageStep) {
        this.pageStep = pageStep;
    }

    public Prices getBasePrices() {
        return basePrices;
    }

    public void setBasePrices(Prices basePrices) {
        this.basePrices = basePrices;
    }

    public Prices getDiscountPrices() {
        return discountPrices;
    }

    public void setDiscountPrices(Prices discountPrices) {
        this.discountPrices = discountPrices;
    }

    /**
     * The article's format, null when it has none.
     */
    public ArticleSize getSize() {
        return size;
    }

    public void setSize(ArticleSize size) {
        this.size = size;
    }
}
