/*
 * Builds a start-screen product tile: an inner relative layout with a title at top left, a
 * subtitle below it or at the bottom, a centred product image, a price at bottom right and
 * optional extra text, all styled through the ICeweScreen passed in. Clicks go through a static
 * guard shared by every tile, so only the first tap on any tile runs its listener until
 * enableProductTiles is called or another tile is built. The product image is loaded when the tile
 * is attached and destroyed on detach. In debug tile-flipping mode an info button opens a dialog
 * whose right side shows either static tile content or a sorted sub-product list fetched once
 * through the supplied callable.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.DialogBuilderContent;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.sourcemanager.BmpInfoProvider_Err;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.FittingTextView;
import de.brilaro.android.views.ViewImage;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.Tile;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.debug.AbsUISDevelopment;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ICeweScreen;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.SplitView23;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewCenteredImage;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ViewHeaderContentFooter;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.ArticlePaper;
import de.brilaro.core.lang.RefObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import std.Callable;
import std.Err;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public class ViewProduct extends RelativeLayout {
	/**
	 * Static, so it is shared by all tiles: each constructor sets it, the first click on any tile
	 * clears it, and only enableProductTiles or a later constructor sets it again.
	 */
	private static boolean			sAreProductTilesEnabled;
	/**
	 * Matches a title with a '<' somewhere before a '>' on a single line, since '.' does not match
	 * line breaks; matching titles are parsed as HTML.
	 */
	private static Pattern			sHtmlPattern			= Pattern.compile(".*<.*>.*");
	/**
	 * Created in setLayout, loaded on attach, destroyed and set to null on detach.
	 */
	private ViewImage2				mProductImage;
	private ICeweScreen				ceweScreen;
	private Tile					model;
	/**
	 * Passed on unchanged to the info dialog content, which uses them to open the price list from
	 * its footer.
	 */
	private List<PriceListCategories>	mCategoriesForPriceList;
	private ArticleCategory				mSelectedPricelistCategory;


	/**
	 * Delegates with a null sub-product callable, so the info dialog can only show the static
	 * content.
	 */
	public ViewProduct(final ICeweScreen ceweScreen, Tile tile, final OnClickListener onClick, boolean isEnabled, List<PriceListCategories> categoriesForPriceList, ArticleCategory selectedPricelistCategory) {
		this(ceweScreen, tile, onClick, isEnabled, null, categoriesForPriceList, selectedPricelistCategory);
	}

	public ViewProduct(final ICeweScreen ceweScreen, final Tile tile, final OnClickListener onClick, boolean isEnabled,
					   final Callable<Result<List<SubProductInfo>, ? extends Err<?>>> productInfoCallable, List<PriceListCategories> categoriesForPriceList, ArticleCategory selectedPricelistCategory) {
		super(ceweScreen.getContext());
		this.ceweScreen = ceweScreen;
		this.model = tile;
		mCategoriesForPriceList = categoriesForPriceList;
		mSelectedPricelistCategory = selectedPricelistCategory;
		// Re-arms the shared guard whenever a tile is built, so a freshly built screen accepts one
		// click again.
		sAreProductTilesEnabled = true; /* Click-Guard */
		setId(23145);
		if(onClick != null) {
			// The guard is cleared before the listener runs, so a second tap on this or any other
			// tile is ignored until the guard is re-armed.
			setOnClickListener(v -> {
				if(sAreProductTilesEnabled) {
					sAreProductTilesEnabled = false;
					onClick.onClick(v);
				}
			});
		}
		// Must come before styling: it creates mProductImage and returns the inner layout that is
		// then enabled, styled and added.
		RelativeLayout relativeLayout = setLayout(productInfoCallable);
		relativeLayout.setEnabled(isEnabled);
		if(!isEnabled) {
			// A disabled tile stays visible at a quarter opacity; disabling the inner layout does
			// not remove the click listener set on this outer view.
			relativeLayout.setAlpha(0.25F);
		}
		if(tile.isImageAsBackground() && tile.getImageID() != null) {
			try {
				// get() blocks the constructor's thread until the background bitmap future
				// completes; on interruption or a failed load only a stack trace is printed and
				// neither styling call runs.
				ceweScreen.initStyleTileBackground(relativeLayout, ceweScreen.getStartScreenBitmapAsync(tile.getImageID()).get());
			} catch(InterruptedException e) {
				e.printStackTrace();
			} catch(ExecutionException e) {
				e.printStackTrace();
			}
		} else {
			ceweScreen.initStyleTile(relativeLayout);
		}
		addView(relativeLayout);
	}

	/**
	 * Re-opens the shared click guard for every tile once a click has been handled.
	 */
	public static void enableProductTiles() {
		sAreProductTilesEnabled = true;
	}

	/**
	 * An image ID is resolved on a background task and the bitmap is posted back; otherwise a
	 * data-source image gets padding and loads asynchronously; with neither, the view is left
	 * unchanged.
	 */
	void setProductImage(final ViewCenteredImage productImage) {
		if(productImage == null) {
			return;
		}

		if(model.getImageID() != null) {
			Task.create(Exec.inBackground(), () -> {
				final Bitmap startScreenBitmap = ceweScreen.getStartScreenBitmap(model.getImageID());
				if(startScreenBitmap != null) {
					// post hands the bitmap to the UI thread that owns the view; a null bitmap
					// sets nothing.
					post(() -> productImage.setImage(startScreenBitmap));
				}
				return Result.none();
			});
		} else if(model.getImageFromDatasource() != null) {
			// The same base padding is used on all sides, then corrected by the tile's left-right
			// and top-bottom values, so left equals right and top equals bottom.
			int padding = UIProperties.dipToPix(50, 30, 30, 20);
			padding += model.getCustomImagePaddingCorrectionLeftRight();
			int paddingVer = UIProperties.dipToPix(50, 30, 30, 20);
			paddingVer += model.getCustomImagePaddingCorrectionTopBottom();
			productImage.setPadding(padding, paddingVer, padding, paddingVer);
			productImage.setImageAsync(SM.getDSP(), model.getImageFromDatasource());
		}
	}

	/**
	 * Same loading rules as the ViewCenteredImage overload, applied to the tile's own image view
	 * when it is attached.
	 */
	void setProductImage(final ViewImage2 productImage) {
		if(productImage == null) {
			return;
		}

		if(model.getImageID() != null) {
			Task.create(Exec.inBackground(), () -> {
				final Bitmap startScreenBitmap = ceweScreen.getStartScreenBitmap(model.getImageID());
				if(startScreenBitmap != null) {
					post(() -> productImage.setImage(startScreenBitmap));
				}
				return Result.none();
			});
		} else if(model.getImageFromDatasource() != null) {
			int padding = UIProperties.dipToPix(50, 30, 30, 20);
			padding += model.getCustomImagePaddingCorrectionLeftRight();
			int paddingVer = UIProperties.dipToPix(50, 30, 30, 20);
			paddingVer += model.getCustomImagePaddingCorrectionTopBottom();
			productImage.setPadding(padding, paddingVer, padding, paddingVer);
			productImage.setImageAsync(SM.getDSP(), model.getImageFromDatasource());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// mProductImage is null after an earlier detach, in which case this call returns without
		// loading.
		setProductImage(mProductImage);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mProductImage != null) {
			// Releases the image view and drops the reference, so a later attach skips loading.
			mProductImage.destroy();
		}
		mProductImage = null;
	}

	/**
	 * The ids set here are what the ABOVE and BELOW rules refer to, so changing an id means
	 * changing the rule that names it.
	 */
	private RelativeLayout setLayout(final Callable<Result<List<SubProductInfo>, ? extends Err<?>>> productInfoCallable) {
		RelativeLayout relativeLayout = new RelativeLayout(ceweScreen.getContext());
		mProductImage = new ViewImage2(ceweScreen.getContext());
		mProductImage.setInfoButtonEnabled(true);
		mProductImage.addBitmapInfoProvider(new BmpInfoProvider_Err(ceweScreen.getUIController()));
		// Transparent error and loading colours let the tile style show through while the image is
		// loading or has failed.
		mProductImage.setErrorColor(Color.TRANSPARENT);
		mProductImage.setLoadingColor(Color.TRANSPARENT);

		FittingTextView textTitle = new FittingTextView(ceweScreen.getContext());
		String title = model.getTitle();
		if(sHtmlPattern.matcher(title).matches()) {
			textTitle.setText(Html.fromHtml(title));
		} else {
			textTitle.setText(title);
		}
		textTitle.setId(1234);
		// Tablets use the big text size, other screens the medium one.
		textTitle.setTextSize(ceweScreen.getTextSizeType(), UIProperties.IsScreenTablet() ? ceweScreen.getTextSizeBig() : ceweScreen.getTextSizeMed());
		// The first value is three quarters of the current size in dip, e.g. 15 for a 20 dip
		// title; the other two are the full size.
		textTitle.setFontSize(UIProperties.pixToDip(textTitle.getTextSize()) * (3.f / 4.f), UIProperties.pixToDip(textTitle.getTextSize()), UIProperties.pixToDip(textTitle.getTextSize()));

		int margin = ceweScreen.getMarginMed();
		// Base padding in pixels: 8 dip on tablets, 3 dip elsewhere; later margins use quarter or
		// half of it.
		int padding = UIProperties.dipToPix(UIProperties.IsScreenTablet() ? 8 : 3);

		LayoutParams paramsTopLeft = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsTopLeft.setMargins(margin, margin, 0, 0);
		paramsTopLeft.addRule(ALIGN_PARENT_LEFT);
		paramsTopLeft.addRule(ALIGN_PARENT_TOP);
		relativeLayout.addView(textTitle, paramsTopLeft);

		// Created before the subtitle so its id can anchor the subtitle with ABOVE, even though
		// its text and params are only set further down.
		TextView textBottomRight = new TextView(ceweScreen.getContext());
		textBottomRight.setId(3219);

		FittingTextView textSubtitle;
		String subtitle = model.getSubtitle();
		textSubtitle = new FittingTextView(ceweScreen.getContext());
		textSubtitle.setId(3214);
		textSubtitle.setLineSpacing(0, 1.1f);
		textSubtitle.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeSmall());
		if(subtitle != null) {
			// Only subtitles with a list or line-break tag are parsed as HTML with the custom tag
			// handler; any other text is set plainly and its first fitting size is a quarter of
			// the current size.
			if(subtitle.contains("<ul>") || subtitle.contains("<br/>")) {
				textSubtitle.setText(WDYHtml.fromHtml(subtitle, Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler()));
			} else {
				textSubtitle.setText(subtitle);
				textSubtitle.setFontSize(UIProperties.pixToDip(textSubtitle.getTextSize()) * (1.f / 4.f), UIProperties.pixToDip(textSubtitle.getTextSize()), UIProperties.pixToDip(textSubtitle.getTextSize()));
			}
		}
		//2nd Line: Subtitle/Details
		if(model.isTextAlignedBottom()) {
			//Single textLine (subtitle) at bottom-left
			LayoutParams paramsBottomLeft = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Top margin is a quarter of padding, e.g. 8 px gives 2 px after the int cast.
			paramsBottomLeft.setMargins(margin, (int) (padding * 0.25f), 0, 0);
			// With extra bottom-right text the subtitle sits above that text view and hugs its
			// bottom edge; otherwise it is pinned to the tile's bottom.
			if(model.getAdditionalBottomRightText() != null) {
				paramsBottomLeft.addRule(ABOVE, textBottomRight.getId());
				textSubtitle.setPadding(0, 0, 0, 0);
				textSubtitle.setGravity(Gravity.BOTTOM);
			} else {
				paramsBottomLeft.addRule(ALIGN_PARENT_BOTTOM);
			}
			relativeLayout.addView(textSubtitle, paramsBottomLeft);
		} else {
			/* second textLine (subtitle) at top-left (below title) --> can be multiline*/
			LayoutParams paramsSecondline = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Top margin is half of padding, e.g. 8 px gives 4 px.
			paramsSecondline.setMargins(margin, (int) (padding * 0.5f), 0, 0);
			paramsSecondline.addRule(BELOW, textTitle.getId());
			relativeLayout.addView(textSubtitle, paramsSecondline);
		}

		TextView textPrice;

		// third line: price at bottom right
		textPrice = new TextView(ceweScreen.getContext());
		textPrice.setId(5123);
		textPrice.setText(model.getPrice());
		textPrice.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeSmall());

		//if no background-image is set (fullsize), the central imageview has margins (image is smaller) and price and additional text get padding around instead of margins
		if(!model.isImageAsBackground()) {
			//IMAGE CENTER
			LayoutParams paramsCenterLeft = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			paramsCenterLeft.setMargins(padding, padding, padding, padding);
			paramsCenterLeft.addRule(BELOW, textSubtitle.getId());
			paramsCenterLeft.addRule(ABOVE, textPrice.getId());
			paramsCenterLeft.addRule(CENTER_HORIZONTAL);
			relativeLayout.addView(mProductImage, paramsCenterLeft);
		}
		// The info button exists only in the debug tile-flipping mode and only for tiles that ask
		// for it.
		if(AbsUISDevelopment.DEBUG_FLIPPING_TILES && model.hasInfoButton()) {
			final ViewImage imageButton = new ViewImage(ceweScreen.getContext());
			Bitmap bitmapOrg = Utils.colorBitmap(getContext(), R.drawable.ico_info, getContext().getResources().getColor(R.color.cd_main));
			imageButton.setDrawable(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmapOrg, UIProperties.dipToPix(70, 50), UIProperties.dipToPix(70, 50), true)));
			imageButton.setBackgroundResource(R.drawable.activated_background);
			imageButton.setMaxWidth(UIProperties.dipToPix(70, 50));
			imageButton.setMaxHeight(UIProperties.dipToPix(70, 50));
			imageButton.setPadding(margin, margin, margin, margin);
			imageButton.setOnClickListener(new OnClickListener() {
				// Cache held per button: the sub-product list is fetched once and reused on later
				// taps, and isFetching drops taps while a fetch runs.
				List<SubProductInfo> subProductInfo = null;
				boolean isFetching = false;

				@Override
				public void onClick(View view) {
					if(productInfoCallable != null) {
						if(subProductInfo == null) {
							if(isFetching) {
								return;
							}
							isFetching = true;
							// The callable runs in the background and the result is handled on the
							// main thread; on failure nothing is shown and the cache stays null,
							// so the next tap fetches again.
							Task.create(Exec.inBackground(), productInfoCallable).whenDone(Exec.inMain(), result -> {
								isFetching = false;
								if(result.isOk()) {
									subProductInfo = result.get();
									showInfoDialog(subProductInfo);
								}
								return Result.noValue();
							});
						} else {
							showInfoDialog(subProductInfo);
						}
					} else {
						// Without a callable the dialog shows the static tile content.
						showInfoDialog(null);
					}
				}
			});
			RelativeLayout.LayoutParams paramsInfoImage = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramsInfoImage.addRule(ALIGN_PARENT_LEFT);
			paramsInfoImage.addRule(ALIGN_PARENT_BOTTOM);
			relativeLayout.addView(imageButton, paramsInfoImage);
		}

		//If set, additional text is displayed at bottom right
		if(model.getAdditionalBottomRightText() != null) {
			textBottomRight.setText(model.getAdditionalBottomRightText());
			textBottomRight.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeMed());

			LayoutParams paramsBottomRight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramsBottomRight.setMargins(0, 0, margin, margin);
			paramsBottomRight.addRule(ALIGN_PARENT_BOTTOM, textTitle.getId());
			paramsBottomRight.addRule(ALIGN_PARENT_RIGHT);
			//add invisible view to force minHeight of text
			if(!model.isImageAsBackground()) {
				textBottomRight.setPadding(0, 0, 0, margin);
			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(margin, margin);
				params.addRule(ALIGN_PARENT_RIGHT);
				params.addRule(ALIGN_PARENT_BOTTOM);
				View button = new View(getContext());
				button.setId(123456);
				relativeLayout.addView(button, params);

				paramsBottomRight = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				paramsBottomRight.addRule(ABOVE, button.getId());
				paramsBottomRight.addRule(ALIGN_PARENT_RIGHT);
				paramsBottomRight.addRule(ALIGN_BOTTOM);


				int innerMargin = UIProperties.GetPadding();
				textBottomRight.setPadding(innerMargin, 0, innerMargin, 0);

			}
			relativeLayout.addView(textBottomRight, paramsBottomRight);
		}

		//if background-image is not set (fullsize), the central imageview has margins (image is smaller) and price and additional text get padding around instead of margins
		paramsTopLeft = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsTopLeft.setMargins(0, 0, margin, margin);
		paramsTopLeft.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		paramsTopLeft.addRule(ALIGN_PARENT_RIGHT, TRUE);
		if(!model.isImageAsBackground()) {
			textPrice.setPadding(0, 0, 0, margin);
		} else {
			//add invisible view to force minHeight of price
			paramsTopLeft = new RelativeLayout.LayoutParams(margin, margin);
			paramsTopLeft.addRule(ALIGN_PARENT_RIGHT, TRUE);
			paramsTopLeft.addRule(ALIGN_PARENT_BOTTOM, TRUE);
			View button = new View(getContext());
			button.setId(123456);
			relativeLayout.addView(button, paramsTopLeft);

			// Only a non-empty price gets its own params and the styled tile box; otherwise the
			// price view is added with the corner view's margin-sized params.
			if(model.getPrice() != null && !model.getPrice().isEmpty()) {
				paramsTopLeft = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				paramsTopLeft.addRule(ABOVE, button.getId());
				paramsTopLeft.addRule(ALIGN_PARENT_RIGHT, TRUE);
				paramsTopLeft.addRule(ALIGN_BOTTOM, TRUE);

				int innerMargin = UIProperties.GetPadding();
				textPrice.setPadding(innerMargin, innerMargin, innerMargin, 0);
				ceweScreen.initStyleTile(textPrice);
			}
		}
		relativeLayout.addView(textPrice, paramsTopLeft);
		return relativeLayout;
	}

	/**
	 * Shows a split dialog with the tile image on the left and, on the right, static content when
	 * subProductInfo is null or the sorted sub-product list otherwise.
	 */
	private void showInfoDialog(List<SubProductInfo> subProductInfo) {
		final SplitView23 view = new SplitView23(getContext());
		RefObject ref = new RefObject<>();
		view.setRightSideContent(
				subProductInfo == null ?
						new ViewDialogStaticContent(ceweScreen.getContext(), ceweScreen, model, mCategoriesForPriceList, mSelectedPricelistCategory)
						: new ViewDialogDynamicContent(ceweScreen.getContext(), subProductInfo, ceweScreen, model, mCategoriesForPriceList, mSelectedPricelistCategory));

		ViewCenteredImage mDialogProductImage = new ViewCenteredImage(getContext());
		view.setLeftSideContent(mDialogProductImage);
		// Reuses the tile's loading rules for the dialog's image view.
		setProductImage(mDialogProductImage);

		// Landscape gets a minimum width of two thirds of the controller width, portrait a minimum
		// height of half its height, e.g. width 1200 gives 800; with auto-dismiss off and cancel
		// hidden, only the next button closes it.
		boolean isLandscapeMode = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		ref.set(UtilDialog.createOptionalFullscreenWrapped(UIController.getInstance(getContext()), view, null, 0.8f, (isLandscapeMode) ? DialogBuilderContent.SizeSpecDlg.contentMinWidth(ceweScreen.getUIController().getWidth() * 2 / 3) : DialogBuilderContent.SizeSpecDlg.contentMinHeight(ceweScreen.getUIController().getHeight() * 1 / 2)).setAutoDismiss(false).setCancelButtonVisible(false).setNextButtonListener(dialog -> dialog.dismiss()).create().show());
	}

	@Override
	protected void finalize() {
		// Releases the child views and the product image when the tile is garbage collected.
		AbsUIS.destroyRecursive(this);
		if(mProductImage != null) {
			mProductImage.destroy();
		}
	}


	/**
	 * Right side of the info dialog for fetched sub-products: a title and price header, a list
	 * sorted by paper then price, an optional teaser above the rows and a footer with delivery
	 * time and a price disclaimer.
	 */
	public static class ViewDialogDynamicContent extends ViewHeaderContentFooter {
		PTE_Cewe.ListenerOnClick mListenerOnClickPip;

		public ViewDialogDynamicContent(Context context, List<SubProductInfo> subProductInfos, ICeweScreen ceweScreen, Tile model, List<PriceListCategories> categoriesForPriceList, ArticleCategory selectedPricelistCategory) {
			super(context);
			this.setPadding(ceweScreen.getMarginMed(), 0, ceweScreen.getMarginMed(), 0);
			// Smartphones get a minimum height of two thirds of the controller height, e.g. 1920
			// gives 1280; other screens half of it.
			if(UIProperties.IsScreenSmarphone()) {
				this.setMinimumHeight((int) (ceweScreen.getUIController().getHeight() / 1.5f));
			} else {
				this.setMinimumHeight(ceweScreen.getUIController().getHeight() / 2);
			}
			LinearLayout linearLayout = new LinearLayout(context);
			linearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			setContent(linearLayout);

			/* create header (title & price) */
			LinearLayout headerLayout = new LinearLayout(context);
			headerLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			headerLayout.setOrientation(LinearLayout.HORIZONTAL);
			headerLayout.setPadding(0, 0, 0, ceweScreen.getMarginSmall());
			// The header row is added only when there is a title or a price.
			if((model.getTitle() != null) || (model.getPrice() != null)) {
				linearLayout.addView(headerLayout);
			}
			if(model.getTitle() != null) {
				LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramsText.weight = 1;
			final TextView tile = new TextView(ceweScreen.getContext());
			tile.setText(Html.fromHtml(model.getTitle()));
			tile.setId(1234);
			tile.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeBig());
			tile.setLayoutParams(paramsText);
				headerLayout.addView(tile);
			}
			LinearLayout.LayoutParams paramsText;
			// The tile price appears in the header only when the first sub-product has no price of
			// its own; the list must not be null, and an empty list shows no price here.
			if((model.getPrice() != null) && (subProductInfos.size() > 0) && (subProductInfos.get(0).getPrice() == null)) {
				paramsText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			paramsText.weight = 0;
			final TextView price = new TextView(ceweScreen.getContext());
			price.setText(model.getPrice());
			price.setId(1234);
			price.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeMed());
			price.setGravity(Gravity.RIGHT);
			price.setLayoutParams(paramsText);
				headerLayout.addView(price);
			}

			//sort by paper type, then by price
			Collections.sort(subProductInfos, new Comparator<SubProductInfo>() {
				final ArticlePaper []	paperOrder	= new ArticlePaper[] {
						ArticlePaper.PPremiumGlossy,
						ArticlePaper.PPremiumMatt,
						ArticlePaper.PPremiumPerlmut,
						ArticlePaper.PSilkRaster,
						ArticlePaper.PFineArtMatt,
				};

				@Override
				public int compare(final SubProductInfo o1, final SubProductInfo o2) {
					// Keeps only the digits. For example, "12,99 €" becomes 1299. A missing price counts as -1.
					int o1sub = o1.getPrice() == null ? -1 : Integer.parseInt(o1.getPrice().replaceAll("[\\D]", ""));
					int o2sub = o2.getPrice() == null ? -1 : Integer.parseInt(o2.getPrice().replaceAll("[\\D]", ""));
					int oo1 = -1;
					int oo2 = -1;

					for(int i = 0; i < paperOrder.length; i++) {
						if(o1.getTitle().contains(paperOrder[i].name())) {
							oo1 = i;
							break;
						}
					}
					for(int i = 0; i < paperOrder.length; i++) {
						if(o2.getTitle().contains(paperOrder[i].name())) {
							oo2 = i;
							break;
						}
					}
					// E.g. a PPremiumMatt title (index 1) against a PSilkRaster title (index 3)
					// gives -2, so the Matt entry comes first whatever the prices.
					int tmp = oo1 - oo2;
					if(tmp != 0)
						return tmp;
					// Same paper: "9,99" (999) sorts before "12,99" (1299), and a missing price
					// (-1) before both.
					return Integer.compare(o1sub, o2sub);
				}
			});
			ListView listView = new ListView(ceweScreen.getContext());
			paramsText = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// Weight 1 lets the list take the height left under the header.
			paramsText.weight = 1;
			listView.setLayoutParams(paramsText);
			listView.setDivider(null);
			linearLayout.addView(listView);
			// Teaser, delivery time and disclaimer are list header and footer views, so they
			// scroll with the rows.
			if(model.getTeaser() != null) {
				final TextView teaser = new TextView(ceweScreen.getContext());
				teaser.setText(model.getTeaser());
				teaser.setId(1234);
				teaser.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeMed());
				teaser.setPadding(0, 0, 0, ceweScreen.getMarginSmall());
				listView.addHeaderView(teaser);
			}
			LinearLayout footerLayout = new LinearLayout(ceweScreen.getContext());
			footerLayout.setOrientation(LinearLayout.VERTICAL);
			listView.addFooterView(footerLayout);

			if(model.getDeliveryTime() != null) {
				final TextView delivery = new TextView(ceweScreen.getContext());
				delivery.setText(model.getDeliveryTime());
				delivery.setId(1234);
				delivery.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeMed());
				delivery.setPadding(0, ceweScreen.getMarginSmall(), 0, 0);
				footerLayout.addView(delivery);
			}

			final TextView footer = new TextView(ceweScreen.getContext());
			footer.setText(Html.fromHtml(PriceDisclaimer.getPriceDisclaimer(ceweScreen.getUIController(), PriceDisclaimer.DisclaimerType.NORMAL, true)));
			footer.setId(1234);
			footer.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeSmall() - 1);
			footer.setPadding(0, ceweScreen.getMarginBig(), 0, 0);
			footer.setTextColor(Color.GRAY);
			// Tapping the disclaimer opens the price list with the tile's categories and then
			// notifies the listener set through setListenerOnClickPiP, passing null.
			footer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ceweScreen.openPriceList(categoriesForPriceList, selectedPricelistCategory);
					if(mListenerOnClickPip != null) {
						mListenerOnClickPip.onClick(null);
					}
				}
			});
			footerLayout.addView(footer);
			// The adapter gets the list after sorting, so rows appear in comparator order.
			listView.setAdapter(new AdapterSubProductInfo(subProductInfos, ceweScreen.getTextSizeType(), ceweScreen.getTextSizeMed(), ceweScreen.getUIController()));
		}

		/**
		 * Optional; when set, it is called after the price list opens from the footer.
		 */
		public void setListenerOnClickPiP(PTE_Cewe.ListenerOnClick listenerOnClickPip) {
			mListenerOnClickPip = listenerOnClickPip;
		}
	}
}
