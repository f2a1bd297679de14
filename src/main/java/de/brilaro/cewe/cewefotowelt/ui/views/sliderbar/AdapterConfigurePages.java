package de.brilaro.cewe.cewefotowelt.ui.views.sliderbar;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import de.brilaro.cewe.applib.core.ui.Asterisks;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.core.i18n.Money;

import java.util.ArrayList;
import java.util.List;

/**
 * The page counts a photo book of the chosen article can have (from its least to its most pages,
 * in its page step), each with the book's price at that count.
 */
public class AdapterConfigurePages implements ISliderBar.ISliderBarAdapter {

	/** A page count and the price of the book with it. */
	public static class Item {
		private final int mPages;
		private final Money mPrice;

		Item(int pages, Money price) {
			mPages = pages;
			mPrice = price;
		}

		public int getPages() {
			return mPages;
		}

		public Money getPrice() {
			return mPrice;
		}
	}

	private final UIController<?> mController;
	private final List<Item> mItems = new ArrayList<>();

	public AdapterConfigurePages(UIController<?> controller, InfoAssistent settings) {
		mController = controller;
		ArticleProvider ap = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
		try {
			Article a = ap.getArticleById(settings.getIdArticle());
			int step = Math.max(1, ap.getPageStep(settings.getIdArticle()));
			for (int p = a.getMinPages(); p <= a.getMaxPages(); p += step) {
				Money price;
				try {
					price = ap.getArticlePrice(settings.getIdArticle(), p, DeliveryType.MAIL_ORDER);
				} catch (EntityNotFoundException e) {
					price = null;
				}
				mItems.add(new Item(p, price));
			}
		} catch (EntityNotFoundException e) {
			throw new IllegalStateException("no article " + settings.getIdArticle(), e);
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	public Item getItem(int position) {
		return mItems.get(position);
	}

	/** The number of pages at the position. */
	public int getTotalPages(int position) {
		return mItems.get(position).getPages();
	}

	@Override
	public View getPositionView(int position, View convertView) {
		TextView v = convertView instanceof TextView ? (TextView) convertView : new TextView(mController.getContext());
		v.setGravity(Gravity.CENTER);
		v.setBackgroundColor(0xE0212121);
		v.setTextColor(0xFFFFFFFF);
		v.setPadding(16, 8, 16, 8);
		Item item = mItems.get(position);
		String text = String.format(mController.getContext().getString(R.string.x_pages), item.getPages());
		if (item.getPrice() != null) {
			text += "\n" + Formatter.formatMoneyOf(mController.getContext(), item.getPrice(), Asterisks.LEVEL_ONE, false);
		}
		v.setText(text);
		return v;
	}
}
