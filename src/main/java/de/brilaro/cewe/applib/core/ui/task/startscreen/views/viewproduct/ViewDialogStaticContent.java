/*
 * Builds a vertical dialog body from a Tile. It holds an optional title and price row, then an
 * optional teaser, static main text, available sizes, delivery time, graphic and price disclaimer.
 * Each part is added only when the tile supplies it, always in this fixed order. The disclaimer
 * appears only together with a price. Tapping it opens the price list with the given preselection
 * and category, then notifies the listener set through setListenerOnClickPiP, if there is one.
 */
package de.brilaro.cewe.applib.core.ui.task.startscreen.views.viewproduct;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.PriceDisclaimer;
import de.brilaro.cewe.applib.core.ui.model.Tile;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.touch.PTE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.PriceListCategories;
import de.brilaro.cewe.applib.core.ui.task.startscreen.views.ICeweScreen;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;

import java.util.ArrayList;
import java.util.List;

public class ViewDialogStaticContent extends LinearLayout {

	private ICeweScreen ceweScreen;

	PTE_Cewe.ListenerOnClick mListenerOnClickPip;

	public ViewDialogStaticContent(final Context context, final ICeweScreen ceweScreen, final Tile mTile, final List<PriceListCategories> preSelect,
		final ArticleCategory selectedCategory) {

		super(context);
		this.ceweScreen = ceweScreen;

		// Left and right padding use the screen's medium margin; top and bottom stay 0.
		setPadding(ceweScreen.getMarginMed(), 0, ceweScreen.getMarginMed(), 0);

		// allHorizontal stacks all parts vertically, while vertical1 below lays out title and
		// price side by side.
		final LinearLayout allHorizontal = new LinearLayout(context);
		allHorizontal.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		allHorizontal.setOrientation(LinearLayout.VERTICAL);
		addView(allHorizontal);

		final LinearLayout vertical1 = new LinearLayout(context);
		vertical1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		vertical1.setOrientation(LinearLayout.HORIZONTAL);
		vertical1.setPadding(0, 0, 0, ceweScreen.getMarginSmall());

		// The row is attached only when it will hold at least a title or a price.
		if (mTile.getTitle() != null || mTile.getPrice() != null) {
			allHorizontal.addView(vertical1);
		}

		if (mTile.getTitle() != null) {

			LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the title take the row's free width, which pushes the price, with
			// weight 0, to the right edge.
			layoutParam.weight = 1;

			TextView titleView = new TextView(ceweScreen.getContext());
			// The title is parsed as HTML, so markup in it is rendered instead of shown as text.
			titleView.setText(Html.fromHtml(mTile.getTitle()));
			titleView.setId(1234);
			titleView.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeBig());
			titleView.setLayoutParams(layoutParam);
			vertical1.addView(titleView);
		}
		if (mTile.getPrice() != null) {

			LayoutParams layoutParam1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParam1.weight = 0;

			TextView priceView = new TextView(ceweScreen.getContext());
			priceView.setText(mTile.getPrice());
			priceView.setId(1234);
			priceView.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeMed());
			priceView.setGravity(Gravity.RIGHT);
			priceView.setLayoutParams(layoutParam1);
			vertical1.addView(priceView);
		}
		if (mTile.getTeaser() != null) {
			TextView teaserView = new TextView(ceweScreen.getContext());
			teaserView.setText(mTile.getTeaser());
			teaserView.setId(1234);
			teaserView.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeMed());
			teaserView.setPadding(0, 0, 0, ceweScreen.getMarginSmall());
			allHorizontal.addView(teaserView);
		}
		if (mTile.getStaticMainText() != null) {
			TextView staticContentView = new TextView(ceweScreen.getContext());
			// The static text goes through WDYHtml with a CustomTagHandler, unlike the title,
			// which uses the platform Html parser.
			staticContentView.setText(WDYHtml.fromHtml(mTile.getStaticMainText(), 63, null, new CustomTagHandler()));
			staticContentView.setId(1234);
			staticContentView.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeMed());
			staticContentView.setPadding(0, 0, 0, ceweScreen.getMarginSmall());
			allHorizontal.addView(staticContentView);

		}

		if (mTile.getAvailableCategories() != null) {
			TextView teaserView = new TextView(ceweScreen.getContext());
			teaserView.setText(getAvailableSizesString(mTile.getAvailableCategories()));
			teaserView.setId(1234);
			teaserView.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeMed());
			teaserView.setPadding(0, 0, 0, ceweScreen.getMarginSmall());
			allHorizontal.addView(teaserView);
		}

		if (mTile.getDeliveryTime() != null) {
			TextView teaserView = new TextView(ceweScreen.getContext());
			teaserView.setText(mTile.getDeliveryTime());
			teaserView.setId(1234);
			teaserView.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeMed());
			teaserView.setPadding(0, 0, 0, ceweScreen.getMarginSmall());
			allHorizontal.addView(teaserView);
		}

		// A resource id of 0 means the tile has no graphic.
		if (mTile.getGraphicRes() != 0) {
			ViewImage2 image = new ViewImage2(ceweScreen.getContext());
			image.setImage(mTile.getGraphicRes());
			allHorizontal.addView(image);

		}

		allHorizontal.setPadding(0, 0, 0, UIProperties.GetPadding());

		// The disclaimer is tied to the price: a tile without a price shows neither.
		if (mTile.getPrice() != null) {
			TextView priceDisclaimerView = new TextView(ceweScreen.getContext());
			priceDisclaimerView.setText(Html
				.fromHtml(PriceDisclaimer.getPriceDisclaimer(ceweScreen.getUIController(), PriceDisclaimer.DisclaimerType.NORMAL, true)));
			priceDisclaimerView.setId(1234);
			// The disclaimer text is one unit smaller than the screen's small text size, in the
			// screen's own size unit.
			priceDisclaimerView.setTextSize(ceweScreen.getTextSizeType(), ceweScreen.getTextSizeSmall() - 1);
			priceDisclaimerView.setPadding(0, ceweScreen.getMarginBig(), 0, 0);
			priceDisclaimerView.setTextColor(Color.GRAY);
			priceDisclaimerView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener is called with a null view after the price list has been
					// opened.
					ceweScreen.openPriceList(preSelect, selectedCategory);
					if (mListenerOnClickPip != null) {
						mListenerOnClickPip.onClick(null);

					}
				}
			});
			allHorizontal.addView(priceDisclaimerView);
		}
	}

	/**
	 * Stores the listener that the disclaimer's click handler calls; it may stay null, in which
	 * case only the price list opens.
	 */
	public void setListenerOnClickPiP(PTE_Cewe.ListenerOnClick mListenerOnClickPip) {
		this.mListenerOnClickPip = mListenerOnClickPip;
	}

	/**
	 * Joins the readable print size of each category with ", "; for example, sizes A, B and C give
	 * "A, B, C". The joined text is inserted into the st_tile_available_sizes string.
	 */
	private String getAvailableSizesString(ArrayList<ArticleCategory> availableCategories) {
		String sizes = "";
		for (ArticleCategory size : availableCategories) {
			sizes += UtilProductInfo.getReadablePrintSize(ceweScreen.getContext(), size,
				ceweScreen.getUIController().getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider());
			// No separator follows the last category, which is found by reference, or a size whose
			// readable text is blank. The readable size is computed a second time for this check.
			if (size != availableCategories.get(availableCategories.size() - 1) && !UtilProductInfo
				.getReadablePrintSize(ceweScreen.getContext(), size, ceweScreen.getUIController().getCEWE().getModule(CWMResources.class).getFactory()
					.getArticleProvider()).trim().isEmpty()) {
				sizes += ", ";
			}
		}
		return ceweScreen.getContext().getString(R.string.st_tile_available_sizes, sizes);
	}
}
