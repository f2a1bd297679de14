/*
 * Builds the express-checkout cart screen as one vertical stack of views, rebuilt from scratch on
 * each setModel call. Projects are sorted by id and grouped by shipping group. For each group it
 * shows a header with the product type, one row per project, photo-pack savings rows, and rows for
 * delivery cost, estimated shipping time and taxes. A coupon section and a total-and-terms section
 * follow. Coupon changes call back into ExpressCheckout.update, and the buy-button accessors only
 * work after setModel has created the total view.
 */
package de.brilaro.cewe.applib.core.ui.task.checkoutexpress.cart;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.checkoutexpress.ExpressCheckout;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelCart;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelPhotopack;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.ModelProject;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.couponDelivery.ViewControllerCoupon;
import de.brilaro.core.i18n.Money;
import de.brilaro.projectmanager.meta.DTProjectType;
import de.brilaro.shoppingcart.CostType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * displays the shopping cart containing all ordered photo projects
 **/
public class ViewExpressCheckoutShoppingCart extends LinearLayout
{

	/**
	 * Supplies the Android context for every child view and, in onDeleteCoupon, access to the
	 * CWMCart module.
	 */
	private UIController    mController;
	/**
	 * Created by setModel. It stays null until the first non-null model, which getBuyButtonBottom
	 * guards against and enableBtnBuy does not.
	 */
	private ViewTotalNTerms mViewTotal;

	/**
	 * Receives update() whenever the coupon is changed or deleted, so the cart can be recalculated
	 * and redrawn.
	 */
	private ExpressCheckout       mExpressCheckout;
	/**
	 * Recreated on every setModel, so the listener attached to it always belongs to the current
	 * view tree.
	 */
	private ViewControllerCoupon mViewCoupon;

	public ViewExpressCheckoutShoppingCart(UIController controller, ExpressCheckout expressCheckout)
	{
		// The LinearLayout is bound to the controller's context, the same one used for the child
		// views built in setModel.
		super(controller.getContext());

		mController = controller;
		mExpressCheckout = expressCheckout;
		// Only bottom padding is set, giving the total section space below it.
		setPadding(0, 0, 0, UIProperties.GetPadding());
	}

	/**
	 * The model, listener and alignment are only used for this build and are not kept, except
	 * through the child views created here.
	 */
	public void setModel(final ModelCart model, ViewTotalNTerms.TermsAndBuyListener listener, ViewTotalNTerms.BUY_BUTTON_ALIGNMENT buy_button_alignment)
	{
		// setModel can be called repeatedly, and without clearing, each call would stack a second
		// copy of the cart below the first. A null model therefore leaves an empty view, but
		// mViewTotal still points to the view removed here.
		removeAllViews();
		setOrientation(LinearLayout.VERTICAL);

		if (model == null)
		{
			return;
		}

		/* lets collect all shipping groups in the cart */
		List<String> shippingGroups = new ArrayList<>();
		// The list returned by getProjects is sorted in place below, so the caller's model sees
		// the new order too.
		List<ModelProject> modelProjects = model.getProjects();

		Collections.sort(modelProjects, new Comparator<ModelProject>()
		{
			@Override
			public int compare(ModelProject lhs, ModelProject rhs)
			{

				// Any pair where either project or either id is null counts as equal, so those
				// projects keep no defined position relative to the others.
				if (null == lhs || null == lhs.getProjectId() || null == rhs || null == rhs.getProjectId())
				{
					return 0;
				}
				return lhs.getProjectId().compareTo(rhs.getProjectId());
			}
		});

		// Groups are collected in order of first appearance in the sorted list, with no
		// duplicates. Projects in groups A, B, A give [A, B]. Projects with a null group never
		// enter the list and so are never displayed.
		for (int i = 0; i < modelProjects.size(); i++)
		{
			String projectGroup = modelProjects.get(i).getShippingGroup();

			if (projectGroup != null && !shippingGroups.contains(projectGroup))
			{
				shippingGroups.add(projectGroup);
			}
		}

		// Tablets get twice the standard margin. This value is used as the horizontal inset for
		// every row and most top margins.
		int margin;
		if (UIProperties.IsScreenTablet())
		{
			margin = UIProperties.GetMargin() * 2;
		} else
		{
			margin = UIProperties.GetMargin();
		}
		// Created lazily on the first matching project and then shared by all groups, so every
		// group's rows end up in this single container.
		LinearLayout shippingProductsLinearLayout = null;
		/* run through the shipping goups */
		for (int idxShippingGroup = 0; idxShippingGroup < shippingGroups.size(); idxShippingGroup++)
		{
			/* get the shipping group */
			String shippingGroupName = shippingGroups.get(idxShippingGroup);
			// Reset for each group so that only the group's first project produces a header line.
			boolean isFirstProductOfGroup = true;

			/* add each project in the shipping group to the view */
			for (int idx = 0; idx < modelProjects.size(); idx++)
			{
				/* get the model project */
				ModelProject orderProject = modelProjects.get(idx);

				// Every group name came from a project in this same list, so at least one project
				// matches. That guarantees the container is non-null by the time the group summary
				// is added below.
				if (shippingGroupName.equals(orderProject.getShippingGroup()))
				{
					if (shippingProductsLinearLayout == null)
					{
						shippingProductsLinearLayout = new LinearLayout(getContext());
						shippingProductsLinearLayout.setOrientation(LinearLayout.VERTICAL);
					}

					// The header label comes from the first project's type in this group, even if
					// later projects in the group are of other types.
					if (isFirstProductOfGroup)
					{


						RelativeLayout rl = new RelativeLayout(mController.getContext());
						TextView textView = new TextView(mController.getContext());

						// The project type string is read from the project summary and mapped to a
						// localized label by mapProjectManagerIdToString.
						DTProjectType projectType = orderProject.getProjectSummary().getAbstraction(DTProjectType.class).assertOk().get();
						String prettyName = mapProjectManagerIdToString(projectType.getValue(), mController.getContext());

						textView.setText(prettyName);
						textView.setTextSize(16);
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						rlp.setMargins(margin, 0, 0, 0);

						rl.addView(textView, rlp);

						shippingProductsLinearLayout.addView(rl, createListParams(MARGIN.SMALL));

						isFirstProductOfGroup = false;
					}

					// Each project row gets the light background and the inset margin, plus a 1dp
					// bottom gap from MARGIN.SMALL.
					View entry = createEntry(orderProject);
					entry.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
					int vpadding = UIProperties.GetMargin();
					entry.setPadding(margin, vpadding, margin, vpadding);
					shippingProductsLinearLayout.addView(entry, createListParams(MARGIN.SMALL));
				}
			}

			// Per-group summary block, placed after that group's project rows. It collects the
			// photo-pack, delivery, shipping-time and tax rows.
			LinearLayout ll = new LinearLayout(getContext());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(getContext().getResources().getColor(R.color.light_background));
			shippingProductsLinearLayout.addView(ll, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			/* get photo packs for this shipping group */
			List<ModelPhotopack> photopackModels = model.getPhotopackModels();
			// Photo packs belong to the whole cart and are filtered here by group name. Only packs
			// that actually had units used in this order get a row.
			if (photopackModels != null && photopackModels.size() > 0) {
				for (ModelPhotopack photopack : photopackModels) {
					if (photopack.getUsedUnitsOfPhotopack() > 0 && shippingGroupName.equals(photopack.getShippingGroup())) {
						// For example, 3 used units give "3×". Before the order there were 10
						// units, so the remaining count is max(0, 10 - 3) = 7. With 2 units before
						// and 5 used, the max clamps the count to 0 instead of -3.
						String multiplier = "" + photopack.getUsedUnitsOfPhotopack() + "×";
						String reducedArtMaount = "" + Math.max(0, photopack.getAmountBeforeOrdering() - photopack.getUsedUnitsOfPhotopack());
						String amount = getContext().getString(R.string.product_pack_short, photopack.getArtName(), reducedArtMaount, "" + photopack.getAmountBeforeOrdering());
						// The saved amount is shown as a negative money value, with a minus sign
						// put in front of the formatted string.
						String savedMoney = "-" + Formatter.formatMoney(getContext(), photopack.getSavedMoney());

						{
							RelativeLayout rl = new RelativeLayout(mController.getContext());

							TextView useIncludedCount = new TextView(mController.getContext());
							// An id is needed so includedArtName can be placed RIGHT_OF this view.
							// It only has to be unique within this RelativeLayout.
							useIncludedCount.setId(123455);
							useIncludedCount.setText(multiplier);
							useIncludedCount.setTextSize(16);
							RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							rlp.setMargins(margin, margin, 0, 0);
							rl.addView(useIncludedCount, rlp);

							TextView includedArtName = new TextView(mController.getContext());
							includedArtName.setText(amount);
							includedArtName.setTextSize(16);
							rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							rlp.addRule(RelativeLayout.RIGHT_OF, useIncludedCount.getId());
							rlp.setMargins(UIProperties.GetPadding(), margin, margin, 0);
							rl.addView(includedArtName, rlp);

							// Pinned to the top right of the row so the amount lines up with the
							// left-hand label.
							TextView freeText = new TextView(getContext());
							freeText.setId(1234);
							freeText.setSingleLine(true);
							freeText.setSelected(true);
							freeText.setTextSize(16);
							freeText.setText(savedMoney);
							rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							rlp.setMargins(0, margin, margin, 0);
							rl.addView(freeText, rlp);

							LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							llp.bottomMargin = margin;
							ll.addView(rl, llp);
						}
					}
				}
			}

			// The delivery row appears only when the calculated cart has costs for this group. It
			// shows the gross shipping cost.
			if (model.getCalculatedCart().getShippingGroupCosts(shippingGroupName) != null && shippingProductsLinearLayout != null) {
				String shippingCost = Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroupName).getCost(CostType.SHIPPING).getGross());
				if (shippingCost != null) {

					RelativeLayout rl = new RelativeLayout(mController.getContext());

					TextView textView = new TextView(mController.getContext());
					textView.setText(mController.getContext().getString(R.string.libcewe1_priceview_title_delivery));
					textView.setTextSize(16);
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					rlp.setMargins(margin, margin, 0, 0);
					rl.addView(textView, rlp);

					TextView freeText = new TextView(getContext());
					freeText.setId(1234);
					freeText.setTextSize(16);
					freeText.setSingleLine(true);
					freeText.setSelected(true);
					freeText.setText(shippingCost);
					rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					rlp.setMargins(0, margin, margin, 0);
					rl.addView(freeText, rlp);

					ll.addView(rl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}

			}

			// Shipping times are looked up by group name. A group with no entry in the map gets no
			// estimate row.
			if (model.getCalculatedCart().getShippingTimes() != null && shippingProductsLinearLayout != null) {
				String time = model.getCalculatedCart().getShippingTimes().get(shippingGroupName);
				if (time != null) {
					RelativeLayout relativeLayout = new RelativeLayout(mController.getContext());
					TextView estimatedText = new TextView(mController.getContext());
					// Gray text at 70% opacity sets the estimate apart from the price rows.
					estimatedText.setTextColor(getContext().getResources().getColor(R.color.textGray));
					estimatedText.setAlpha(0.7f);
					estimatedText.setText(getContext().getString(R.string.cart_estimatedshipping, time));
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					rlp.setMargins(margin, 0, 0, 0);
					relativeLayout.addView(estimatedText, rlp);

					LinearLayout.LayoutParams layoutPara = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutPara.bottomMargin = margin;
					ll.addView(relativeLayout, layoutPara);
				}
			}


			// When there are no group costs, the string is null and the && stops before the costs
			// are read again. The row is also skipped when the gross tax value is 0.
			String salesTaxInEuro = model.getCalculatedCart().getShippingGroupCosts(shippingGroupName) == null ? null : Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroupName).getCost(CostType.SALES_TAX).getGross());
			if (salesTaxInEuro != null && model.getCalculatedCart().getShippingGroupCosts(shippingGroupName).getCost(CostType.SALES_TAX).getGross().getValue() != 0) {

				RelativeLayout rl = new RelativeLayout(mController.getContext());

				TextView textView = new TextView(mController.getContext());

				textView.setText(getContext().getString(R.string.c_price_sales_tax));
				textView.setTextSize(16);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rlp.setMargins(margin, margin, 0, 0);

				rl.addView(textView, rlp);

				TextView freeText = new TextView(getContext());
				freeText.setId(1234);
				freeText.setSingleLine(true);
				freeText.setTextSize(16);
				freeText.setSelected(true);

				freeText.setText(salesTaxInEuro);
				rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rlp.setMargins(0, margin, margin, 0);

				rl.addView(freeText, rlp);
				LinearLayout.LayoutParams layoutPara = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutPara.bottomMargin = margin;
				ll.addView(rl, layoutPara);
			}

			// Same rule as the sales-tax row: no group costs or a zero gross value means no row.
			String provincialSalesTaxInEuro = model.getCalculatedCart().getShippingGroupCosts(shippingGroupName) == null ? null : Formatter.formatMoney(mController.getContext(), model.getCalculatedCart().getShippingGroupCosts(shippingGroupName).getCost(CostType.PROVINCIAL_SALES_TAX).getGross());
			if (provincialSalesTaxInEuro != null && model.getCalculatedCart().getShippingGroupCosts(shippingGroupName).getCost(CostType.PROVINCIAL_SALES_TAX).getGross().getValue() != 0) {

				RelativeLayout rl = new RelativeLayout(mController.getContext());

				TextView textView = new TextView(mController.getContext());
				textView.setText(getContext().getString(R.string.c_price_provincial_sales_tax));
				textView.setTextSize(16);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				rlp.setMargins(margin, margin, 0, 0);

				rl.addView(textView, rlp);

				TextView freeText = new TextView(getContext());
				freeText.setId(1234);
				freeText.setSingleLine(true);
				freeText.setSelected(true);
				freeText.setTextSize(16);
				freeText.setText(provincialSalesTaxInEuro);
				rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rlp.setMargins(0, margin, margin, 0);

				rl.addView(freeText, rlp);
				LinearLayout.LayoutParams layoutPara = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutPara.bottomMargin = margin;
				ll.addView(rl, layoutPara);
			}
		}

		// Stays null when no project has a shipping group. In that case only the coupon and total
		// sections are shown.
		if (shippingProductsLinearLayout != null)
		{
			addView(shippingProductsLinearLayout, createListParams(MARGIN.BIG));
		}

		mViewCoupon = new ViewControllerCoupon(mController);
		// Both callbacks end in mExpressCheckout.update(), so the screen is rebuilt from the
		// recalculated cart.
		mViewCoupon.setListener(new ViewControllerCoupon.IViewCoupon()
		{
			@Override
			public void onChangeCoupon()
			{
				mExpressCheckout.update();
			}

			@Override
			public void onDeleteCoupon()
			{
				// Deleting clears the coupon data stored on the shared cart module before the
				// update, so the recalculation runs without it.
				CWMCart cart = mController.getCEWE().getModule(CWMCart.class);
				cart.getProperties().setCouponData(null);
				mExpressCheckout.update();
			}
		});
		addView(mViewCoupon, createListParams(MARGIN.BIG));
		// The total coupon refund from the model is shown inside the coupon section.
		Money couponRefund = model.getTotalCouponRefund();
		mViewCoupon.setPrice(couponRefund);

		// Added last, so the total and the buy button sit below the coupon section.
		mViewTotal = new ViewTotalNTerms(mController, 16, buy_button_alignment);
		mViewTotal.setModel(model.getTotal());
		mViewTotal.setListener(listener);
		addView(mViewTotal, createListParams(MARGIN.BIG));

	}

	/**
	 * Turns a project type string into a localized product label by exact, case-sensitive
	 * comparison. Several types share a label, and any unmatched type falls back to
	 * productgroup_more. The argument must be non-null because equals is called on it.
	 */
	public static String mapProjectManagerIdToString(String dtProjectType,  Context context)
	{
		if (dtProjectType.equals("cwbook"))
		{
			return context.getString(R.string.pl_product_photobook);
		}
		if (dtProjectType.equals("cwpurebook"))
		{
			return context.getString(R.string.pl_product_photobook_pure);
		}
		if (dtProjectType.equals("cwphotoscreen"))
		{
			return context.getString(R.string.st_tile_title_photoscreens);
		}
		if (dtProjectType.equals("cwwalldeco"))
		{
			return context.getString(R.string.st_tile_title_photoscreens);
		}
		if (dtProjectType.equals("cwcalendar"))
		{
			return  context.getString(R.string.calendars);
		}
		if (dtProjectType.equals("cwmobilecase"))
		{
			return  context.getString(R.string.st_subtop_mobilecase);
		}
		if (dtProjectType.equals("cwpostcard"))
		{
			return  context.getString(R.string.postcard);
		}
		if (dtProjectType.equals("cwposter"))
		{
			return  context.getString(R.string.st_tile_title_photoscreens);
		}
		if (dtProjectType.equals("cwprintcreative"))
		{
			return  context.getString(R.string.fotos);
		}

		if (dtProjectType.equals("PHOTO_DESK_OMS"))
		{
			return  context.getString(R.string.fotos);
		}
		if (dtProjectType.equals("PHOTO_DESK_XTCI"))
		{
			return  context.getString(R.string.fotos);
		}
		if (dtProjectType.equals("cwadventcalendar"))
		{
			return  context.getString(R.string.calendars);
		}
		if (dtProjectType.equals("cwcard"))
		{
			return  context.getString(R.string.pl_product_greetingcards);
		}
		return context.getString(R.string.productgroup_more);
	}

	/**
	 * Passes measuring straight to LinearLayout, without changes.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Chooses the bottom gap createListParams puts under each child.
	 */
	public enum MARGIN
	{NONE, SMALL, BIG}

	/* provides layout parameters for the viewlist */
	private LinearLayout.LayoutParams createListParams(MARGIN margin)
	{
		// Every child spans the full width and is as tall as its content. Only the bottom margin
		// differs between the cases.
		LinearLayout.LayoutParams result = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		if (margin == MARGIN.NONE)
		{
			result.setMargins(0, 0, 0, 0);
		} else if (margin == MARGIN.SMALL)
		{
			/* 1dp - smallest moderately visible line possible */
			result.setMargins(0, 0, 0, UIProperties.dipToPix(1));
		} else
		{
			// Reached for BIG and also for any other value, including null, giving the minimum
			// standard margin from UIProperties.
			result.setMargins(0, 0, 0, UIProperties.GetMarginMin());
		}

		return result;
	}

	/**
	 * Protected so a subclass can supply a different project row. setModel styles and pads
	 * whatever view this returns.
	 */
	protected ViewOrderProject createEntry(ModelProject model)
	{
		ViewOrderProject item = new ViewOrderProject(getContext());
		item.setModel(model);
		return item;
	}

	/**
	 * Creates a section displaying the delivery options and coupon of the cart.
	 */
	protected View getViewDeliveryAndCoupon(ModelCart model)
	{
		// Builds a delivery and coupon section from the calculated cart.
		return new ViewOrderDeliveryNCoupon(getContext(), model.getCalculatedCart());
	}

	/**
	 * Returns 0 until setModel has created the total view. Otherwise it passes on that view's
	 * buy-button Y position.
	 */
	public int getBuyButtonBottom()
	{
		if (mViewTotal != null)
		{
			return mViewTotal.getBuyButtonY();
		}

		return 0;
	}

	/**
	 * Must only be called after setModel with a non-null model, since mViewTotal is dereferenced
	 * without a null check.
	 */
	public void enableBtnBuy()
	{
		mViewTotal.enableBtnBuy();
	}

}
