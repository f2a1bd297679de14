package de.brilaro.cewe.resources;

import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.XTCIServiceException;
import de.brilaro.cewe.xtci.enums.CreditCard;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.DiscountType;
import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.enums.PaymentMethod;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.enums.TransferModel;
import de.brilaro.cewe.xtci.internal.ReloadableResourcesCache;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.i18n.CountryCode;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import std.datasource.DataSource;

/**
 * Gives access to one shop's articles, add-ons, papers, covers, prices, shipment and payment data,
 * and has two update methods that work through a JDBC connection. Methods that declare
 * EntityNotFoundException can fail on lookup; the others declare no checked exception.
 */
public interface ArticleProvider {
    List<AddOn> getAddOnByArticle(int id) throws EntityNotFoundException;

    /**
     * @return The add on
     * @throws IllegalArgumentException If {@link #hasAddon(int)} is false
     */
    AddOn getAddOnById(int addOnId) throws EntityNotFoundException;

    /**
     * @return The list of supported add on hids
     */
    List<Integer> getAddOns() throws EntityNotFoundException;

    /**
     * Returns the list of available additional products refer to a given shop article with the given category (like {@link AddonCategory#Box}
     */
    List<AddOn> getAddOnsByArticle(int articleId, AddonCategory addonCategory) throws EntityNotFoundException;

    /**
     * Returns the AddonCategory that defines the AddOn that can be choosen for additional pages
     *
     * @param articleId the hid of the{@link Article}
     * @return the searched value
     */
    AddonCategory getAdditionalPagesAddonCategory(int articleId) throws EntityNotFoundException;

    /**
     * Returns the preset addon categories that determine the possible addons
     * which can be associated to this article
     */
    Set<AddonCategory> getAddonCategories(int articleHid);

    /**
     * When called without selected categories, the varargs array is empty rather than null.
     */
    Set<AddonCategory> getAddonCategories(int articleHid, AddonCategory... selectedAddonCategories) throws EntityNotFoundException;

    /**
     * Returns the price for an add-on
     *
     * @throws IllegalArgumentException If the article has not enabled the provided addon hid, refer to {@link #getAddOnByArticle(int articleId)}
     */
    Money getAddonPrice(int articleId, int addOnId, int quantity, int pages, DeliveryType deliveryType) throws EntityNotFoundException;

    /**
     * Returns the price for an add-on
     *
     * @throws IllegalArgumentException If the article has not enabled the provided addon hid, refer to {@link #getAddOnByArticle(int articleId)}
     * @deprecated Use {@link #getAddonPrice(int, int, int, int, DeliveryType)} instead!
     */
    @Deprecated
    Money getAddonPrice(int articleId, int addOnId, int quantity, DeliveryType deliveryType) throws EntityNotFoundException;

    /**
     * Returns the Article for the specific combination of the properties.
     */
    Article getArticle(ArticleCategory category, ArticleCover cover, ArticlePaper paper) throws EntityNotFoundException;

    Money getArticleBasePrice(int articleId) throws EntityNotFoundException;

    Article getArticleById(final int articleId) throws EntityNotFoundException;

    int getArticleByType(String type) throws EntityNotFoundException;

    /**
     * The no-argument overload declares no exception, while the per-article overload can throw
     * EntityNotFoundException.
     */
    List<ArticleCategory> getArticleCategories();


    List<ArticleCategory> getArticleCategories(int articlehid)throws EntityNotFoundException;

    Money getArticlePrice(int articleId, int pages, DeliveryType deliveryType) throws EntityNotFoundException;

    List<Integer> getArticles();

    List<Integer> getArticles(ArticleCategory category);

    List<Integer> getArticles(ArticleCategory category, ArticlePaper paper);

    List<String> getBlockedArticles() throws EntityNotFoundException;

    Money getCheapestArticleBasePrice(ArticleCategory selCategory) throws EntityNotFoundException;

    Money getCheapestArticleBasePrice(ArticleCategory selCategory, ArticlePaper selPaper) throws EntityNotFoundException;

    Map<ArticlePaper, Integer> getCheapestPapers(ArticleCategory articleCategory) throws EntityNotFoundException;

    List<Country> getCountries() throws EntityNotFoundException;

    /**
     * Unlike getPaper, this declares no EntityNotFoundException.
     */
    ArticleCover getCover(int i);

    Map<ArticleCover, Integer> getCovers(ArticleCategory category) throws EntityNotFoundException;

    Map<ArticleCover, Integer> getCovers(ArticleCategory selCategory, ArticlePaper paper) throws EntityNotFoundException;

    String getCreditCardName(CreditCard c) throws EntityNotFoundException;

    CurrencyCode getCurrency() throws EntityNotFoundException;

    List<DeliveryType> getDeliveryTypes() throws EntityNotFoundException;

    List<DeliveryType> getDeliveryTypes(int articleId) throws EntityNotFoundException;

    List<DeliveryType> getDeliveryTypes(ArticleCategory selCategory) throws EntityNotFoundException;

    List<DiscountType> getDiscountTypes() throws EntityNotFoundException;

    InputSource getInputSource() throws EntityNotFoundException;

    /**
     * Returns the international postcard postage in eurocents or null, if the
     * shop does not have a proper postage.
     */
    Integer getInternationalPostcardPostage();

    int getKeyaccount() throws EntityNotFoundException;

    Date getLastUpdated() throws EntityNotFoundException;

    Locale getLocale() throws EntityNotFoundException;

    String getName(int languageId) throws EntityNotFoundException;

    String getNameForShipmentMethod(ShipmentMethod shipmentMethod) throws EntityNotFoundException;

    /**
     * Returns a constant page step that must be considered when adding pages or returns 1 by default.
     */
    int getPageStep(int articleId) throws EntityNotFoundException;

    ArticlePaper getPaper(int i) throws EntityNotFoundException;

    /**
     * Each paper maps to a list of Integers here, while the overload that also takes a cover maps
     * each paper to a single Integer.
     */
    Map<ArticlePaper, List<Integer>> getPapers(ArticleCategory category) throws EntityNotFoundException;

    Map<ArticlePaper, Integer> getPapers(ArticleCategory category, ArticleCover cover) throws EntityNotFoundException;

    String getPaymentName(PaymentMethod p) throws EntityNotFoundException;

    Money getPaymentPrice(PaymentMethod p) throws EntityNotFoundException;

    CountryCode getPrimaryCountry() throws EntityNotFoundException;

    List<ServiceApiResource> getServiceApiResources() throws EntityNotFoundException;

    Money getShipmentFees(DeliveryType deliveryType, int articleQuantity) throws EntityNotFoundException;

    Money getShipmentFees(ShipmentMethod m, DeliveryType deliveryType, int articleQuantity) throws EntityNotFoundException;

    /**
     * Fully qualified because the imported ShipmentMethod is the enum from xtci.enums, and this
     * returns the model class with the same simple name.
     */
    List<de.brilaro.cewe.xtci.model.ShipmentMethod> getShipmentMethods() throws EntityNotFoundException;

    int getShippingGroupOfArticle(int articlehid) throws EntityNotFoundException;

    List<TransferModel> getTransferModels() throws EntityNotFoundException;

    List<Transfer> getTransfers() throws EntityNotFoundException;

    double getVATShare() throws EntityNotFoundException;

    /**
     * getAddOnById is documented to throw IllegalArgumentException when this is false, so check
     * here first to avoid that exception.
     */
    boolean hasAddon(int i);

    /**
     * getArticleById declares EntityNotFoundException, and this check lets callers test for an
     * article without catching it.
     */
    boolean hasArticle(int articleHid);

    boolean hasArticlesWithAllCategories(ArticleCategory... categories);

    boolean hasCategory(ArticleCategory addonCategory);

    boolean hasPhotosSofort();

    boolean isSupportedCMP();

    boolean pricesIncludesVAT() throws EntityNotFoundException;

    /**
     * Unlike updateName, this declares no checked exceptions, so failures cannot reach callers as
     * SQLException or XTCI exceptions.
     */
    void updateKeyaccountLogos(DataSource src, XTCIService svc, Connection con, ReloadableResourcesCache cache);

    /**
     * Can fail with SQLException, XTCIException or XTCIServiceException, all checked, so each must
     * be handled or passed on by the caller.
     */
    void updateName(final Connection con, final XTCIService service) throws SQLException, XTCIException, XTCIServiceException;
}
