package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderingDetailsResponseContent implements Serializable {
    @Element(name = "groups")
    private Groups groups;
    @Element(name = "order_sources")
    private OrderSources orderSources;
    @Element(name = "currencies")
    private Currencies currencies;
    @Element(name = "countries")
    private Countries countries;
    @Element(name = "languages")
    private Languages languages;
    @Element(name = "doi")
    private Doi doi;
    @Element(name = "client_strategy_exceptions")
    private ClientStrategyExceptions clientStrategyExceptions;
    @Element(name = "pay_methods")
    private PayMethods payMethods;
    @Element(name = "credit_cards")
    private CreditCards creditCards;
    @Element(name = "online_transfer_methods")
    private OnlineTransferMethods onlineTransferMethods;
    @Element(name = "shipment_methods")
    private ShipmentMethods shipmentMethods;
    @Element(name = "service_api_resources")
    private ServiceApiResources serviceApiResources;

    /**
    * Equal when the groups (id and last change), the first currency, country and language and the
    * double-opt-in strategy are the same: what the resource database was built from.
    */
    public boolean equalsInImportantAspects(OrderingDetailsResponseContent o) {
    if (o == null) {
    return false;
    }
    if (!java.util.Objects.equals(groupKeys(this), groupKeys(o))) {
    return false;
    }
    if (!java.util.Objects.equals(firstCurrency(this), firstCurrency(o))
    || !java.util.Objects.equals(firstCountry(this), firstCountry(o))
    || !java.util.Objects.equals(firstLanguage(this), firstLanguage(o))) {
    return false;
    }
    int d1 = doi == null ? -1 : doi.getValue();
    int d2 = o.doi == null ? -1 : o.doi.getValue();
    return d1 == d2;
    }
    
    private static List<String> groupKeys(OrderingDetailsResponseContent c) {
    List<String> keys = new ArrayList<>();
    if (c.groups != null && c.groups.getGroups() != null) {
    for (Group g : c.groups.getGroups()) {
    keys.add(g.getId() + "@" + (g.getLastChange() == null ? "" : g.getLastChange().getTime()));
    }
    }
    java.util.Collections.sort(keys);
    return keys;
    }
    
    private static String firstCurrency(OrderingDetailsResponseContent c) {
    return c.currencies == null || c.currencies.getCurrencies() == null || c.currencies.getCurrencies().isEmpty()
    ? null : c.currencies.getCurrencies().get(0).getId();
    }
    
    private static String firstCountry(OrderingDetailsResponseContent c) {
    return c.countries == null || c.countries.getCountries() == null || c.countries.getCountries().isEmpty()
    ? null : c.countries.getCountries().get(0).getId();
    }
    
    private static String firstLanguage(OrderingDetailsResponseContent c) {
    return c.languages == null || c.languages.getLanguages() == null || c.languages.getLanguages().isEmpty()
    ? null : c.languages.getLanguages().get(0).getId();
    }
    
    public Groups getGroups() {
        return groups;
    }

    public void setGroups(Groups groups) {
        this.groups = groups;
    }

    public OrderSources getOrderSources() {
        return orderSources;
    }

    public void setOrderSources(OrderSources orderSources) {
        this.orderSources = orderSources;
    }

    public Currencies getCurrencies() {
        return currencies;
    }

    public void setCurrencies(Currencies currencies) {
        this.currencies = currencies;
    }

    public Countries getCountries() {
        return countries;
    }

    public void setCountries(Countries countries) {
        this.countries = countries;
    }

    public Languages getLanguages() {
        return languages;
    }

    public void setLanguages(Languages languages) {
        this.languages = languages;
    }

    public Doi getDoi() {
        return doi;
    }

    public void setDoi(Doi doi) {
        this.doi = doi;
    }

    public ClientStrategyExceptions getClientStrategyExceptions() {
        return clientStrategyExceptions;
    }

    public void setClientStrategyExceptions(ClientStrategyExceptions clientStrategyExceptions) {
        this.clientStrategyExceptions = clientStrategyExceptions;
    }

    public PayMethods getPayMethods() {
        return payMethods;
    }

    public void setPayMethods(PayMethods payMethods) {
        this.payMethods = payMethods;
    }

    public CreditCards getCreditCards() {
        return creditCards;
    }

    public void setCreditCards(CreditCards creditCards) {
        this.creditCards = creditCards;
    }

    public OnlineTransferMethods getOnlineTransferMethods() {
        return onlineTransferMethods;
    }

    public void setOnlineTransferMethods(OnlineTransferMethods onlineTransferMethods) {
        this.onlineTransferMethods = onlineTransferMethods;
    }

    public ShipmentMethods getShipmentMethods() {
        return shipmentMethods;
    }

    public void setShipmentMethods(ShipmentMethods shipmentMethods) {
        this.shipmentMethods = shipmentMethods;
    }

    public ServiceApiResources getServiceApiResources() {
        return serviceApiResources;
    }

    public void setServiceApiResources(ServiceApiResources serviceApiResources) {
        this.serviceApiResources = serviceApiResources;
    }

}
