/*
 * Builds a scrollable price-list detail view for one article or a whole article category, and
 * refills its price table each time the embedded spinner reports a new selection. initUI creates
 * the spinner, the table, a footnote text, the price disclaimer and the last-update date once. The
 * spinner listener then calls onChangeTable, which recomputes the rows inside a runnable handed to
 * ThreadUtils.switchThread. Each rebuild resets the shared footnote manager, loads and sorts the
 * articles, and appends base prices, add-ons, transfer costs and delivery time as parallel name
 * and value lists before passing both to the table. Interrupt.check calls between the steps let a
 * rebuild stop early, and the footnote text is posted through main.run.
 */
package de.brilaro.cewe.applib.core.ui.task.pricelist_new.pricelist_detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.AbsUIS_PriceList;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListFootnoteManager;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.android.core.utils.UtilOrientation;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.enums.ShipmentMethod;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.PricesContainer;
import de.brilaro.cewe.xtci.model.Transfer;
import de.brilaro.core.concurrent.Interrupt;
import de.brilaro.core.concurrent.ThreadUtils;
import de.brilaro.core.i18n.CurrencyCode;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.Pair;
import de.brilaro.core.text.UtilText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Rows reach the table as two lists, in which position i of the names belongs with position i of
 * the values, so every step below appends a name and a value together.
 */
public class ViewPriceListDetails extends ScrollView {
	/**
	 * Used as a row's value whenever a price lookup yields null, so the name still gets a matching
	 * value entry.
	 */
	public static final  String                      PRODUCT_DEFAULT_STRING    = "";
	/**
	 * Text size shared by the footnote, disclaimer and update-date views.
	 */
	public static final  int                         PRICE_LIST_TEXT_SIZE_SMALL = UIProperties.pix(12, 10);
	/**
	 * Thread of the latest table rebuild, passed back into ThreadUtils.switchThread on the next
	 * selection and replaced by what that call returns.
	 */
	Thread mChangeTable;
	/**
	 * Forwarded unchanged to the spinner's constructor.
	 */
	private boolean mHideUnnecessarySpinners;
	private UIController                             mController;
	/**
	 * Resource factory taken from the controller's module; every article, price, add-on and
	 * transfer lookup in this class goes through its article provider.
	 */
	private CWResources                              mCWResources;
	private AbsUIS_PriceList.IStringProviderPriceList mStringProvider;

	/**
	 * Read once in initUI and used to wrap the raw transfer cost sums in Money.
	 */
	private CurrencyCode                        mCurrency;
	/**
	 * Supplied by the caller; reset at the start of every rebuild, asked for the delivery-days
	 * marker, then turned into the footnote text.
	 */
	private PriceListFootnoteManager            mFootnoteManager;
	private ViewPriceListSpinner                mViewPriceListSpinner;
	private ViewPriceListTable                  mTableProduct;
	private TextView                            mFootnoteTv;

	/**
	 * All collaborators are stored before initUI runs, because it already needs the controller,
	 * resources and string provider. An articleId of -1 means the whole articleCategory is listed.
	 */
	public ViewPriceListDetails(UIController controller, int articleId, ArticleCategory articleCategory, boolean hideUnnecessarySpinnerLines, AbsUIS_PriceList.IStringProviderPriceList stringProvider, PriceListFootnoteManager footnoteManager){
		super(controller.getContext());
		mHideUnnecessarySpinners = hideUnnecessarySpinnerLines;
		mController = controller;
		mStringProvider = stringProvider;
		mCWResources = mController.getCEWE().getModule(CWMResources.class).getFactory();
		mFootnoteManager = footnoteManager;
		initUI(articleId, articleCategory);
	}

	/**
	 * Forwards to the spinner; the table stays empty until the spinner's listener fires
	 * onChangeTable.
	 */
	public void initLazy(){
		mViewPriceListSpinner.initLazy();
	}

	private void initUI(final int id, final ArticleCategory articleCategory){
		// MODEL
		try{
			mCurrency = mCWResources.getArticleProvider().getCurrency();
		}catch(EntityNotFoundException e1){

			return;
		}
		// UI
		final Context pContext = getContext();
		LinearLayout pMainLayout = new LinearLayout(getContext());
		pMainLayout.setOrientation(LinearLayout.VERTICAL);

		int padding = UIProperties.dipToPix(10f);

		// pMainLayout is the ScrollView's only child; the spinner-and-table block, footnotes,
		// disclaimer and update date are stacked into it in that order.
		addView(pMainLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout layout = new LinearLayout(pContext);
		layout.setOrientation(LinearLayout.VERTICAL);

		// Spinner for quantities

		mViewPriceListSpinner = new ViewPriceListSpinner(mController, articleCategory, mHideUnnecessarySpinners);
		mViewPriceListSpinner.setGravity(Gravity.CENTER_HORIZONTAL);
		// The lambda captures the constructor's id, so every spinner change rebuilds the table for
		// the same article or category with the newly chosen quantity, interval list and delivery
		// option.
		mViewPriceListSpinner.setListener((category, quantity, articleIds, option) -> ViewPriceListDetails.this.onChangeTable(id, category, quantity, articleIds, option));
		layout.addView(mViewPriceListSpinner, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

		// Table
		mTableProduct = new ViewPriceListTable(mController);
		TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		tableLayoutParams.topMargin = padding;
		layout.addView(mTableProduct, tableLayoutParams);

		final LinearLayout.LayoutParams headlinesView = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pMainLayout.addView(layout, headlinesView);

		mFootnoteTv = new TextView(pContext);
		mFootnoteTv.setPadding(padding, padding, padding, padding);
		mFootnoteTv.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
		mFootnoteTv.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));

		LinearLayout.LayoutParams priceTableFootnotesParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		priceTableFootnotesParams.gravity = Gravity.LEFT;
		pMainLayout.addView(mFootnoteTv, priceTableFootnotesParams);

		final TextView disclaimerTv = new TextView(pContext);
		String disclaimer = PriceDisclaimer.getPriceDisclaimer(mController, PriceDisclaimer.DisclaimerType.PRICELIST, false);
		// Underline tags are stripped only when both the opening and the closing tag occur, so the
		// disclaimer is rendered without underlining.
		if(disclaimer.contains("<u>") && disclaimer.contains("</u>")){
			disclaimer = disclaimer.replace("<u>", "");
			disclaimer = disclaimer.replace("</u>", "");
		}
		disclaimerTv.setText(WDYHtml.fromHtml(disclaimer, 63, null, new CustomTagHandler()));

		disclaimerTv.setPadding(padding, padding, padding, 0);
		disclaimerTv.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
		disclaimerTv.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
		LinearLayout.LayoutParams disclaimerLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		disclaimerLayoutParam.gravity = Gravity.RIGHT;
		pMainLayout.addView(disclaimerTv, disclaimerLayoutParam);

		final TextView headlineTextView = new TextView(pContext);
		headlineTextView.setGravity(Gravity.RIGHT);
		headlineTextView.setTextColor(getContext().getResources().getColor(R.color.text_color_pricelist_very_light));
		headlineTextView.setPadding(padding, 0, padding, padding);
		headlineTextView.setTextSize(PRICE_LIST_TEXT_SIZE_SMALL);
		final LinearLayout.LayoutParams headlineLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		headlineLayoutParam.gravity = Gravity.RIGHT;
		pMainLayout.addView(headlineTextView, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		Date date;
		// The update date is formatted with the pattern string from resources; a missing date
		// aborts construction with a RuntimeException instead of leaving the line empty.
		try{
			date = mCWResources.getArticleProvider().getLastUpdated();
			headlineTextView.setText(UtilText.createSimpleDateFormat(pContext.getResources().getString(R.string.pl_update_date_datepattern)).format(date));
		}catch(EntityNotFoundException e){
			throw new RuntimeException("It is not possible get the last updated");
		}

	}

	/**
	 * Called by the spinner listener with the chosen quantity, the list of interval quantities and
	 * a pair of selected id text and spinner type. An InterruptedException from any
	 * Interrupt.check ends the run quietly, leaving table and footnotes untouched.
	 */
	protected void onChangeTable(final int id, final ArticleCategory articleCategory, final int quantity, final List<Integer> intervalQuantities, final Pair<String, ViewPriceListSpinner.DeliverySpinnerType> itemId){
		mChangeTable = ThreadUtils.switchThread(mChangeTable, () -> {
			try{
				ArrayList<String> titleNames = new ArrayList<>();
				ArrayList<String> titleValues = new ArrayList<>();
				// Resetting first means the footnote text built at the end holds only the markers
				// requested during this rebuild.
				mFootnoteManager.reset();

				Interrupt.check();

				// Only one of delivery type and shipment method comes from the selection; the
				// other falls back to its default inside the helper.
				final DeliveryType deliveryArticle = getDeliveryType(itemId);
				final ShipmentMethod deliveryMethod = getShipmentMethod(itemId);
				try{
					List<Article> articles = getArticlesToShow(id, articleCategory);
					// When a single article id is given without a category, the first category the
					// provider lists for that article drives sorting, add-ons and transfers.
					ArticleCategory newCategory = id != -1 && articleCategory == null ? mCWResources.getArticleProvider().getArticleCategories(id).get(0) : articleCategory;

					Interrupt.check();

					// The first article decides for the whole list: a photobook that is not a pure
					// book enables page add-ons and the extra minimum-pages row.
					final boolean isPhotoBook = mCWResources.getArticleProvider().getArticleCategories(articles.get(0).getId()).contains(ArticleCategory.Photobook) && !mCWResources.getArticleProvider().getArticleCategories(articles.get(0).getId()).contains(ArticleCategory.PureBook);

					// Filled by addBaseArticle with the categories of every article whose price
					// lookup threw.
					final ArrayList<ArticleCategory> articlesWithPriceNotFound = new ArrayList<>();

					Interrupt.check();
					// Sorting before the loop fixes the order of the base-price rows.
					sortArticles(newCategory, articles);

					for(Article article : articles){

						Interrupt.check();

						List<String> addons = new ArrayList<>();

						// Dry run into throwaway lists: only whether any add-on row would appear
						// matters, and that choice picks the formatter for the base price. It runs
						// over all articles, not only the current one.
						addAddons(newCategory, quantity, addons, new ArrayList<>(), deliveryArticle, articles, isPhotoBook);

						addBaseArticle(quantity, intervalQuantities, titleNames, titleValues, deliveryArticle, isPhotoBook, articlesWithPriceNotFound, article, !addons.isEmpty(), newCategory);

					}

					Interrupt.check();

					// The real add-on pass appends its rows after all base-price rows.
					addAddons(newCategory, quantity, titleNames, titleValues, deliveryArticle, articles, isPhotoBook);

					Interrupt.check();

					addTransferPrices(newCategory, quantity, titleNames, titleValues, deliveryArticle, deliveryMethod);

					Interrupt.check();

					addDeliveryTime(titleNames, titleValues, articles, deliveryArticle);

					Interrupt.check();

					// The table title comes from the string provider for the resolved category,
					// not the one passed in.
					mTableProduct.setTitleTable(mStringProvider.getStringForProductCEWE(newCategory));

					Interrupt.check();

					// Names and values are handed over together once every section has been
					// appended.
					mTableProduct.setContent(titleNames, titleValues);
					Interrupt.check();

				}catch(EntityNotFoundException e){
					// A failed lookup logs a warning and leaves the table content as it was, while
					// the footnote text below is still refreshed.
					LoggerFactory.getLogger(getClass()).warn("failed", e);
				}

				final CharSequence txt = WDYHtml.fromHtml(mFootnoteManager.createFootnoteText(), 63, null, new CustomTagHandler());
				// HTML parsing happens on the worker; only the setText call is posted to the main
				// thread.
				main.run(() -> mFootnoteTv.setText(txt));
			}catch(InterruptedException ignored){
			}

		});
	}

	/**
	 * For postcards only the first article contributes add-ons, tracked by
	 * showOnlyFirstPostcardAddon. getBaseAddons returns a list for photobooks, postcards and
	 * greeting cards; for material categories it writes holder rows directly and returns null,
	 * which skips both the add-on loop and the video storage options here.
	 */
	private void addAddons(ArticleCategory category, int quantity, List<String> titleNames, List<String> titleValues, DeliveryType deliveryArticle, List<Article> articles,
						   boolean isPhotoBook) throws EntityNotFoundException, InterruptedException {

		boolean showOnlyFirstPostcardAddon = false;

		for(Article article : articles){

			if(category == ArticleCategory.Postcards){
				if(showOnlyFirstPostcardAddon){
					continue;
				}
				showOnlyFirstPostcardAddon = true;
			}

			List<AddOn> addons = null;

			addons = getBaseAddons(category, titleNames, titleValues, isPhotoBook, article, addons, deliveryArticle);

			if(addons != null){


				for(AddOn addon : addons){
					Interrupt.check();

					String addonName = addon.getName();
					// The add-on price is asked for the chosen quantity with the fixed argument 1
					// and the selected delivery type.
					Money addonPrice = mCWResources.getArticleProvider().getAddonPrice(article.getId(), quantity, addon.getId(), 1, deliveryArticle);
					String addonPriceStriked = addonPrice == null ? PRODUCT_DEFAULT_STRING : Formatter.formatMoney(getContext(), addonPrice, Asterisks.LEVEL_NONE);

					// A row is skipped when the same name already exists and the value at its last
					// occurrence equals the new formatted price. Example: an earlier row A at 1.00
					// makes a second A at 1.00 disappear, while A at 2.00 is appended as another A
					// row. The equal-size check keeps lastIndexOf valid in titleValues.
					if(!(titleNames.size() > 0 && titleNames.contains(addonName) && titleNames.size() == titleValues.size() && titleValues.get(titleNames.lastIndexOf(addonName)).equals(addonPriceStriked))){
						titleNames.add(addonName);
						titleValues.add(addonPriceStriked);
					}
				}
				// Greeting cards get no video storage rows.
				if(category != ArticleCategory.GreetingCard){
					addVideoStorageOptions(quantity, titleNames, titleValues, deliveryArticle, article);
				}
			}


		}
	}

	/**
	 * Collects the ids of all shown articles and asks UtilProductInfo for one shipping-time text;
	 * null adds no row.
	 */
	private void addDeliveryTime(List<String> titleNames, List<String> titleValues, List<Article> articles, DeliveryType deliveryArticle) throws InterruptedException {
		List<Integer> articleIds = new ArrayList<>();
		for(Article article : articles){
			Interrupt.check();
			articleIds.add(article.getId());
		}

		String shippingTimeDays = UtilProductInfo.getLongestAndShortestShippingTime(articleIds, mCWResources.getArticleProvider(), deliveryArticle);
		if(shippingTimeDays != null){
			// The text is parsed as a number only when it is one character long; any longer text
			// uses 5 just to pick the plural form of the day word. Example: "3" gives 3, "10"
			// gives 5.
			int shippingDays = shippingTimeDays.length() == 1 ? Integer.valueOf(shippingTimeDays) : 5;


			// The delivery-time label is followed by the manager's footnote marker for delivery
			// days.
			titleNames.add(getContext().getString(R.string.delivery_time) +

					mFootnoteManager.getFootnoteAddon(PriceListFootnoteManager.FootnoteType.DELIVERY_DAYS));

			titleValues.add(shippingTimeDays + " " + getContext().getResources().getQuantityString(R.plurals.day_x, shippingDays));
		}
	}

	/**
	 * Copies the transfer rows produced by getTransferOnCategory into the shared lists.
	 */
	private void addTransferPrices(ArticleCategory category, int quantity, List<String> titleNames, List<String> titleValues, DeliveryType deliveryArticle, ShipmentMethod deliveryMethod) throws InterruptedException {
		android.util.Pair<List<String>, List<String>> transferOnCategory = getTransferOnCategory(category, quantity, deliveryArticle, deliveryMethod);
		titleNames.addAll(transferOnCategory.first);
		titleValues.addAll(transferOnCategory.second);
	}

	/**
	 * Add-ons of the five video storage durations are merged, in order from 1 to 30 years, into
	 * the list returned for the first duration. Names already in titleNames are skipped, which
	 * also prevents the same option repeating across articles.
	 */
	private void addVideoStorageOptions(int quantity, List<String> titleNames, List<String> titleValues, DeliveryType deliveryArticle, Article article) throws EntityNotFoundException {
		List<AddOn> videoPrices = mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.VideoStorage1Year);
		videoPrices.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.VideoStorage3Years));
		videoPrices.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.VideoStorage5Years));
		videoPrices.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.VideoStorage10Years));
		videoPrices.addAll(mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.VideoStorage30Years));

		for(AddOn addon : videoPrices){
			if(!titleNames.contains(addon.getName())){
				titleNames.add(addon.getName());
				// A failed price lookup is logged and the name still gets PRODUCT_DEFAULT_STRING,
				// so both lists grow by one.
				Money videoPriceStriked = null;
				try{
					videoPriceStriked = mCWResources.getArticleProvider().getAddonPrice(article.getId(), quantity, addon.getId(), 1, deliveryArticle);
				}catch(EntityNotFoundException e){
					LoggerFactory.getLogger(getClass()).warn("failed to get video price", e);
				}
				titleValues.add(videoPriceStriked == null ? PRODUCT_DEFAULT_STRING : Formatter.formatMoney(getContext(), videoPriceStriked, Asterisks.LEVEL_NONE));
			}
		}
	}

	/**
	 * Photobooks get page add-ons matching the article's page step, postcards their postage
	 * add-ons, greeting cards design content without one excluded id. Material categories group
	 * wall-holder add-ons by editor name, keep the lowest known price per name and append them as
	 * rows. Example: two holders named H at 5 and 3 give one row H at 3; a stored null price is
	 * replaced by the first non-null one.
	 */
	private List<AddOn> getBaseAddons(ArticleCategory articleCategory, List<String> titleNames, List<String> titleValues, boolean isPhotoBook, Article article, List<AddOn> addons, DeliveryType deliveryArticle) throws EntityNotFoundException, InterruptedException {
		Interrupt.check();
		if(isPhotoBook){
			addons = mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.getAddonPagesForPageStep(article.getPageStep()));
		}else if(articleCategory == ArticleCategory.Postcards){
			AddonCategory portoPostcard = AddonCategory.PortoPostcard;
			addons = mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), portoPostcard);
		}else if(articleCategory == ArticleCategory.GreetingCard){
			addons = mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), AddonCategory.DesignContent);
			removePremiumDesignContent(addons);
		}
		else if(ArticleCategory.isMaterialCategory(articleCategory)){

			List<String> holderNames = new ArrayList<>();
			List<Money> holderPrices = new ArrayList<>();
			for(AddonCategory addonCategory : mCWResources.getArticleProvider().getAddonCategories(article.getId())){
				if(AddonCategory.isWallHolder(addonCategory)){
					Interrupt.check();
					List<AddOn> category = mCWResources.getArticleProvider().getAddOnsByArticle(article.getId(), addonCategory);
					for(AddOn addon : category){
						int indexOfHolder = holderNames.indexOf(addon.getEditorName());
						try{
							// Holder prices are looked up with quantity 0 and the fixed argument
							// 1; a holder whose lookup throws is left out.
							Money addonPrice = mCWResources.getArticleProvider().getAddonPrice(article.getId(), 0, addon.getId(), 1, deliveryArticle);
							// The first occurrence of a name is kept even when its price is null,
							// so later prices can fill it in.
							if(indexOfHolder < 0){
								holderNames.add(addon.getEditorName());
								holderPrices.add(addonPrice);
							}else if(addonPrice != null && (holderPrices.get(indexOfHolder) == null || addonPrice.getValue() < holderPrices.get(indexOfHolder).getValue())){
								holderPrices.set(indexOfHolder, addonPrice);
							}
						}catch(EntityNotFoundException e){
							// holder without a price is skipped
						}
					}
				}
			}

			// Rows are written only when both target lists are given.
			if(titleNames != null && titleValues != null){

				for(int i = 0; i < holderNames.size(); i++){
					Interrupt.check();
					titleNames.add(holderNames.get(i));
					titleValues.add(holderPrices.get(i) == null ? PRODUCT_DEFAULT_STRING : Formatter.formatMoney(getContext(), holderPrices.get(i), Asterisks.LEVEL_NONE));
				}
			}
		}
		return addons;
	}

	/**
	 * Removes every add-on with the fixed id; matches are collected first and removed afterwards,
	 * since removing inside the for-each would throw ConcurrentModificationException.
	 */
	private void removePremiumDesignContent(List<AddOn> addons) {
		List<AddOn> temp = new ArrayList<>();
		for(AddOn addOn : addons){
			if(addOn.getId() == 8034){
				temp.add(addOn);
			}
		}
		addons.removeAll(temp);
	}


	/**
	 * Returns ',' only for greeting cards while the device is not in landscape mode; every other
	 * case yields null and names stay on one line.
	 */
	Character getSplitCharacter(ArticleCategory category, String editorName) {
		if(ArticleCategory.GreetingCard.equals(category)){
			if(!UtilOrientation.isDeviceInLandscapeMode(mController)){
				return ',';
			}
		}
		return null;
	}

	/**
	 * Appends the article's name and price row. The price is looked up at the chosen quantity and,
	 * if none is found, at each lower interval quantity in turn. Example: intervals [1, 10, 50]
	 * and quantity 50 try 50, then 10, then 1. If the lookup at index 0 throws, the name is
	 * removed again. Returns the found price or null.
	 */
	@Nullable
	private Money addBaseArticle(int quantity, List<Integer> intervalQuantities, List<String> titleNames, List<String> titleValues, DeliveryType deliveryArticle,
								 boolean isPhotoBook, List<ArticleCategory> articlesWithPriceNotFound, Article article, boolean hasAddons, ArticleCategory category) throws EntityNotFoundException {
		String editorName = article.getEditorName();
		Character character = getSplitCharacter(category, editorName);
		if(character != null){
			int index = editorName.lastIndexOf(character);
			// The split uses the last comma and only when text follows it; "Card A, blue" becomes
			// "Card A<br/>blue".
			if(index >= 0 && index < editorName.length() - 1){
				editorName = String.format("%s<br/>%s", editorName.substring(0, index).trim(), editorName.substring(index + 1).trim());
			}
		}
		titleNames.add(editorName);
		int index = intervalQuantities.indexOf(quantity);
		Money articlePrice = null;
		do{
			int intervalQuantity = intervalQuantities.get(index);
			try{
				articlePrice = mCWResources.getArticleProvider().getArticlePrice(article.getId(), intervalQuantity, deliveryArticle);
			}catch(EntityNotFoundException e){
				Log.i(getClass().getSimpleName(), e.getMessage());
				if(index == 0){
					titleNames.remove(editorName);
				}
				// Every failing lookup adds all of the article's categories, so the list can hold
				// duplicates.
				articlesWithPriceNotFound.addAll(mCWResources.getArticleProvider().getArticleCategories(article.getId()));
			}
			index--;

		}while(articlePrice == null && index >= 0);

		if(articlePrice != null){
			// When add-ons exist, formatMoneyOf with false is used instead of formatMoney.
			if(hasAddons){
				titleValues.add(Formatter.formatMoneyOf(getContext(), articlePrice, Asterisks.LEVEL_NONE, false));
			}else{
				titleValues.add(Formatter.formatMoney(getContext(), articlePrice, Asterisks.LEVEL_NONE));
			}
			// Photobooks get a second row naming the article's minimum page count, with the same
			// price.
			if(isPhotoBook){
				titleNames.add(getContext().getResources().getString(R.string.basic_price_for_pages_without_price, article.getMinPages()));
				titleValues.add(Formatter.formatMoney(getContext(), articlePrice, Asterisks.LEVEL_NONE));
			}
		}
		return articlePrice;
	}

	/**
	 * Each sorter acts only for its own category and leaves the list unchanged otherwise.
	 */
	private void sortArticles(ArticleCategory category, List<Article> articles) {
		sortPhotoscreensAndPosters(category, articles);
		sortPhotoprints(category, articles);
		sortAdventCalendars(category, articles);
		sortWallDecos(category, articles);
		sortGreetingCards(category, articles);
	}

	@NonNull
	private List<Article> getArticlesToShow(int id, ArticleCategory articleCategory) throws EntityNotFoundException, InterruptedException {
		Interrupt.check();
		List<Integer> idsToArticles = id != -1 ? new ArrayList<>() : mCWResources.getArticleProvider().getArticles(articleCategory);
		if(id != -1){
			idsToArticles.add(id);
		}

		List<Article> articles = new ArrayList<>();
		for(Integer articleId : idsToArticles){
			Interrupt.check();
			articles.add(mCWResources.getArticleProvider().getArticleById(articleId));
		}
		return articles;
	}

	/**
	 * The first pair part is a numeric id text, parsed only when the spinner type matches;
	 * otherwise standard delivery is used.
	 */
	private ShipmentMethod getShipmentMethod(Pair<String, ViewPriceListSpinner.DeliverySpinnerType> itemId) {
		return itemId.getSecond() == ViewPriceListSpinner.DeliverySpinnerType.ShipmentMethod ? ShipmentMethod.fromId(Integer.valueOf(itemId.getFirst())) : ShipmentMethod.STANDARD_DELIVERY;
	}

	/**
	 * Same rule as getShipmentMethod, with mail order as the default delivery type.
	 */
	private DeliveryType getDeliveryType(Pair<String, ViewPriceListSpinner.DeliverySpinnerType> itemId) {
		return itemId.getSecond() == ViewPriceListSpinner.DeliverySpinnerType.DeliveryType ? DeliveryType.fromId(Integer.valueOf(itemId.getFirst())) : DeliveryType.MAIL_ORDER;
	}

	/**
	 * Ascending by the shorter side, so 10x15 and 15x10 compare equal at 10.
	 */
	private void sortPhotoprints(ArticleCategory articleCategory, List<Article> articles) {
		if(articleCategory == ArticleCategory.Photoprint){
			Collections.sort(articles,
							 (lhs, rhs) -> {

								 Integer lhsArticleId = Math.min(lhs.getSize().getHeight(), lhs.getSize().getWidth());
								 Integer rhsArticleId = Math.min(rhs.getSize().getHeight(), rhs.getSize().getWidth());

								 return lhsArticleId.compareTo(rhsArticleId);
							 });
		}
	}

	/**
	 * Ascending by base price; at equal prices, names containing a fixed lowercase marker word go
	 * after the others. A lookup failure prints the trace and counts as equal.
	 */
	private void sortAdventCalendars(ArticleCategory articleCategory, List<Article> articles) {
		if(articleCategory == ArticleCategory.AdventCalendar){
			Collections.sort(articles,
							 (lhs, rhs) -> {
								 try{
									 Money lhsPrice = mCWResources.getArticleProvider().getArticleBasePrice(lhs.getId());
									 Money rhsPrice = mCWResources.getArticleProvider().getArticleBasePrice(rhs.getId());
									 if(lhsPrice.getValue() < rhsPrice.getValue()){
										 return -1;
									 }else if(rhsPrice.getValue() < lhsPrice.getValue()){
										 return 1;
									 }else{

										 if(rhs.getEditorName().toLowerCase().contains("ferrero") && !lhs.getEditorName().toLowerCase().contains("ferrero")){
											 return -1;
										 }else if(lhs.getEditorName().toLowerCase().contains("ferrero") && !rhs.getEditorName().toLowerCase().contains("ferrero")){
											 return 1;
										 }
									 }

								 }catch(EntityNotFoundException e){
									 e.printStackTrace();
								 }

								 return 0;
							 });
		}
	}

	/**
	 * Material categories are sorted by height, then width, both ascending.
	 */
	private void sortWallDecos(ArticleCategory articleCategory, List<Article> articles) {
		if(!ArticleCategory.isMaterialCategory(articleCategory)){
			return;
		}
		Collections.sort(articles,
						 (lhs, rhs) -> {
							 int cmp = new Integer(lhs.getSize().getHeight()).compareTo(rhs.getSize().getHeight());
							 if(cmp != 0){
								 return cmp;
							 }
							 return new Integer(lhs.getSize().getWidth()).compareTo(rhs.getSize().getWidth());
						 });
	}


	/**
	 * Ascending by editor name in String natural order, which is case-sensitive.
	 */
	private void sortGreetingCards(ArticleCategory categories, List<Article> articles) {
		if(ArticleCategory.GreetingCard.equals(categories)){
			Collections.sort(articles, new Comparator<Article>() {
				@Override
				public int compare(Article lhs, Article rhs) {
					return lhs.getEditorName().compareTo(rhs.getEditorName());
				}
			});
		}
	}


	/**
	 * For posters, papers are looked up once into a map before sorting, so the comparator makes no
	 * provider calls. Order follows paperOrder; a paper not listed or not found gets index -1 and
	 * sorts first. Equal papers compare by height, then width. Photoscreens use only height, then
	 * width.
	 */
	private void sortPhotoscreensAndPosters(ArticleCategory category, List<Article> articles) {
		if(category == ArticleCategory.Poster){
			final Map<Integer, ArticlePaper> articleId2Paper = new HashMap<Integer, ArticlePaper>();
			for(Article article : articles){
				try{
					ArticlePaper paper = mCWResources.getArticleProvider().getPaper(article.getId());
					if(paper != null){
						articleId2Paper.put(article.getId(), paper);
					}
				}catch(EntityNotFoundException ignored){
					LoggerFactory.getLogger(ViewPriceListDetails.class).debug("failed to retrieve paper for Article: "+article.getId(), ignored);
				}
			}
			Collections.sort(articles,
							 new Comparator<Article>() {
								 ArticlePaper[] paperOrder = { ArticlePaper.PPremiumGlossy, ArticlePaper.PPremiumMatt, ArticlePaper.PPremiumPerlmut, ArticlePaper.PSilkRaster, ArticlePaper.PFineArtMatt };

								 int getPaperIndex(ArticlePaper paper) {
									 for(int i = 0; i < paperOrder.length; i++){
										 if(paperOrder[i] == paper){
											 return i;
										 }
									 }
									 return -1;
								 }

								 @Override
								 public int compare(Article lhs, Article rhs) {
									 ArticlePaper lhsPaper = articleId2Paper.get(lhs.getId());
									 ArticlePaper rhsPaper = articleId2Paper.get(rhs.getId());
									 int result = getPaperIndex(lhsPaper) - getPaperIndex(rhsPaper);
									 if(result != 0){
										 return result;
									 }
									 // same paper: order by height, then by width

									 if(lhs.getSize().getHeight() < rhs.getSize().getHeight()){
										 return -1;
									 }else if(lhs.getSize().getHeight() == rhs.getSize().getHeight()){
										 if(lhs.getSize().getWidth() < rhs.getSize().getWidth()){
											 return -1;
										 }
										 return lhs.getSize().getWidth() == rhs.getSize().getWidth() ? 0 : 1;
									 }
									 return 1;
								 }
							 });
		}else if(category == ArticleCategory.Photoscreen){

			Collections.sort(articles,
							 (lhs, rhs) -> {
								 if(lhs.getSize().getHeight() < rhs.getSize().getHeight()){
									 return -1;
								 }else if(lhs.getSize().getHeight() == rhs.getSize().getHeight()){
									 if(lhs.getSize().getWidth() < rhs.getSize().getWidth()){
										 return -1;
									 }
									 return lhs.getSize().getWidth() == rhs.getSize().getWidth() ? 0 : 1;
								 }
								 return 1;
							 });
		}
	}

	/**
	 * Uses the transfer group of the category's first article and builds rows for each transfer in
	 * that group. Model 2 transfers get one row per base price of that article matching input
	 * source and delivery type; others use the interval price for the quantity and are skipped
	 * when none applies. Shipment fees are added when the provider returns any. An empty category
	 * returns null; a lookup failure returns two empty lists.
	 */
	private android.util.Pair<List<String>, List<String>> getTransferOnCategory(ArticleCategory category, int quantity, DeliveryType deliveryType, ShipmentMethod shippingMethod) throws InterruptedException {
		try{
			List<Integer> articles = mCWResources.getArticleProvider().getArticles(category);
			if(articles.size() == 0){
				return null;
			}

			int article = articles.get(0);

			int transferGroup = mCWResources.getArticleProvider().getArticleById(article).getGroup();

			List<String> transferNames = new ArrayList<>();
			List<String> transferValues = new ArrayList<>();

			for(Transfer transfer : mCWResources.getArticleProvider().getTransfers()){
				Interrupt.check();

				if(transfer.getGroup() == transferGroup){
					if(transfer.getModel() == 2){
						// model 2: cost from the article's transfer base price plus unit price per further item
						List<Integer> articleIds = mCWResources.getArticleProvider().getArticles(category);
						Article article1 = mCWResources.getArticleProvider().getArticleById(articleIds.get(0));
						for(Price price : article1.getBasePrices().getPrices()){
							Interrupt.check();
							if(price.getInputSource() == mCWResources.getArticleProvider().getInputSource().getId() && price.getDeliveryType() == deliveryType.getId()){
								transferNames.add(transfer.getName());
								// Example: base price 200, unit price 50 and quantity 3 give 200 +
								// 50 * 2 = 300 before fees.
								long transferCost = price.getTransferBasePrice() + price.getTransferUnitPrice() * (quantity - 1);
								if(mCWResources.getArticleProvider().getShipmentFees(shippingMethod, deliveryType, mCWResources.getArticleProvider().getInputSource().getId()) != null){
									transferCost += mCWResources.getArticleProvider().getShipmentFees(shippingMethod, deliveryType, mCWResources.getArticleProvider().getInputSource().getId()).getValue();
								}
								transferValues.add(Formatter.formatMoney(getContext(), Money.moneyOf(mCurrency, transferCost), Asterisks.LEVEL_NONE));
							}
						}
					}else{
						long transferCost;
						try{
							transferCost = getTransferBasePrice(transfer, quantity, deliveryType);
						}catch(EntityNotFoundException e){
							LoggerFactory.getLogger(getClass()).warn("failed to get transfer price", e);
							continue;
						}
						transferNames.add(transfer.getName());
						if(mCWResources.getArticleProvider().getShipmentFees(shippingMethod, deliveryType, mCWResources.getArticleProvider().getInputSource().getId()) != null){
							transferCost += mCWResources.getArticleProvider().getShipmentFees(shippingMethod, deliveryType, mCWResources.getArticleProvider().getInputSource().getId()).getValue();
						}
						transferValues.add(Formatter.formatMoney(getContext(), Money.moneyOf(mCurrency, transferCost), Asterisks.LEVEL_NONE));
					}
				}
			}
			return new android.util.Pair<>(transferNames, transferValues);
		}catch(EntityNotFoundException e){
			e.printStackTrace();
		}
		return new android.util.Pair<>(new ArrayList<>(), new ArrayList<>());
	}


	/**
	 * Returns the price of the first interval containing quantity; throws EntityNotFoundException
	 * when none does, for instance when the list is empty.
	 */
	private Integer getTransferBasePrice(Transfer transfer, int quantity, DeliveryType deliveryType) throws EntityNotFoundException {
		List<PriceInterval> priceIntervals = getPriceIntervals(transfer, deliveryType);
		for(PriceInterval interval : priceIntervals){
			if(interval.contains(quantity)){
				return interval.price;
			}
		}
		throw new EntityNotFoundException("Missing prices for transfer with id: " + transfer.getId());
	}


	/**
	 * Builds consecutive intervals: the first base price matching delivery type and input source
	 * covers 1 up to Integer.MAX_VALUE. Each matching discount caps the previous interval at its
	 * quantity minus 1, at least 1, and opens a new one from its quantity. Example: base 100 and a
	 * discount of 80 from 10 give [1..9] at 100 and [10..MAX] at 80.
	 */
	private List<PriceInterval> getPriceIntervals(PricesContainer priceContainer, DeliveryType deliveryType) throws EntityNotFoundException {
		List<PriceInterval> priceIntervals = new ArrayList<>();
		int leftIntervalBorder = 1;
		final int defaultInputSourceGroup = mCWResources.getArticleProvider().getInputSource().getId();
		List<Price> basePrices = priceContainer.getBasePrices().getPrices();
		for(int i = 0; i < basePrices.size(); i++){
			Price price = basePrices.get(i);
			if(price.getDeliveryType() == deliveryType.getId() && price.getInputSource() == defaultInputSourceGroup){
				priceIntervals.add(new PriceInterval(leftIntervalBorder, Integer.MAX_VALUE, price.getPrice()));
				break;
			}
		}

		if(priceContainer.getDiscountPrices() != null){
			List<Price> discountPrices = priceContainer.getDiscountPrices().getPrices();
			for(int i = 0; i < discountPrices.size(); i++){
				Price discountPrice = discountPrices.get(i);
				if(discountPrice.getDeliveryType() == deliveryType.getId() && discountPrice.getInputSource() == defaultInputSourceGroup){
					priceIntervals.get(priceIntervals.size() - 1).maxQuantity = Math.max(1, discountPrice.getQuantity() - 1);
					priceIntervals.add(new PriceInterval(discountPrice.getQuantity(), Integer.MAX_VALUE, discountPrice.getPrice()));
				}
			}
		}
		return priceIntervals;
	}


	/**
	 * Quantity range with inclusive bounds and the price that applies inside it.
	 */
	private static class PriceInterval {

		private int minQuantity;
		private int maxQuantity;
		private int price;

		private PriceInterval(int min, int max, int price) {
			this.minQuantity = min;
			this.maxQuantity = max;
			this.price = price;
		}

		public boolean contains(int quantity) {
			return (quantity >= minQuantity) && (quantity <= maxQuantity);
		}
	}
}
