/*
 * Shows the discovered DFM services as a list inside a dialog and reports which one the user
 * picks. showAsDialog builds the view, wraps it in a dialog and sets up two ways to close it.
 * Picking a row closes the dialog, has GCD drop the list dialog and then calls the caller's
 * listener. Any other dismissal also drops the list and, in addition, calls restoreWifi. Rows come
 * in through addPrinter or setPrinters, each of which adds a display row and the matching
 * DNSSD_Info in step, so a row's position is the index of its service in mSearchResults.
 */
package de.brilaro.dfm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilaro.dnssd.DNSSD_Info;
import com.brilaro.dnssd.DNSSD_Scan;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogContent;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.LocToAnchor;
import de.brilaro.android.core.ui.model.AdapterArray;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked.MCSHClickedListener;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert;
import de.brilaro.android.views.ViewMenuItemIconText.MenuItemIconText;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.cwDfmApi.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import junit.framework.Assert;

class ViewListOfDFMs extends LinearLayout {
	private MVW_ScrollListVert mViewlist;
	private ListenerOnClickPrinter mListener;
	private DialogContent mDialog;
	/**
	 * Passes null for both the anchor view and its location.
	 */
	public static ViewListOfDFMs showAsDialog(final Context ctx, final ListenerOnClickPrinter l, final HelperUIDFM.DfmSelector  selector) {
		return showAsDialog(ctx, l, null, null, selector);
	}

	public static ViewListOfDFMs showAsDialog(final Context ctx, final ListenerOnClickPrinter l,
			final View anchorView, final LocToAnchor loc, HelperUIDFM.DfmSelector selector) {
		final ViewListOfDFMs ms = new ViewListOfDFMs(ctx , selector);
		final DialogContent dlg = Dlg.buildContent(ctx).setContent(ms).setAnchor(anchorView,loc)
				.create();
		// The view keeps a reference to its dialog so that dismiss() can close it from outside.
		ms.setDialogParent(dlg);

		// Wraps the caller's listener so that a pick closes the dialog first and only then
		// notifies l, which may be null.
		ms.setListener(new ListenerOnClickPrinter() {

			@Override
			public void onClickPrinter(final DNSSD_Info printer) {

				// Replaces the dismiss listener set below before dismissing, so a dismissal caused
				// by a pick drops the list dialog but skips restoreWifi.
				dlg.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogContent>() {
					@Override
					public void onDismiss(DialogContent dlg, boolean cancelled) {
						GCD.submit("dropDFMList", new Callable<Object>(){
							@Override
							public Object call() throws Exception {
								HelperUIDFM.dropViewListDialog();
								return null;
							}
						});

					}
				});
				// This triggers the replacement listener just installed, and l is called only
				// after the dialog has been told to close.
				dlg.dismiss();

				if (l != null) {
					l.onClickPrinter(printer);
				}
			}
		});
		// Handles closing without a pick: drops the list dialog through GCD and calls restoreWifi
		// with null arguments.
		dlg.setOnDismissListener(new Dialog.ListenerOnDismiss<DialogContent>() {
			@Override
			public void onDismiss(DialogContent content, boolean cancelled) {
				GCD.submit("dropDFMList", new Callable<Object>(){
					@Override
					public Object call() throws Exception {
						HelperUIDFM.dropViewListDialog();
						return null;
					}
				});
				HelperUIDFM.restoreWifi(ctx, null, null);
			}
		});
		dlg.show();
		return ms;
	}

	/**
	 * The default accepts every service, but the constructor always overwrites it with its
	 * argument, and addPrinter calls it without a null check, so the selector passed in must not
	 * be null.
	 */
	private HelperUIDFM.DfmSelector selector= new HelperUIDFM.DfmSelector() {

		@Override
		public boolean showDfm(DNSSD_Info info) {
			return true;
		}
	};

	private void setDialogParent(final DialogContent dialog) {
		mDialog = dialog;
	}

	public DialogContent getDialogParent() {
		return mDialog;
	}

	/**
	 * Does nothing until showAsDialog has attached a dialog.
	 */
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	public ViewListOfDFMs(Context ctx, final HelperUIDFM.DfmSelector selector) {
		super(ctx);
		this.selector = selector;
		// Created before setPrinters(null) at the end of the constructor, which goes through the
		// adapter and this list.
		mSearchResults = new ArrayList<DNSSD_Info>();
		setBackgroundColor(Color.WHITE);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		final int p = UIProperties.GetPadding();

		setPadding(p, p, p, p);

		mIconSize = UIProperties.dipToPix(80);

		mISize = UIProperties.dipToPix(50);

		final AdapterPrinters adapter = new AdapterPrinters(
				ctx);

		// Turns on alternate-row shading in AdapterPrinters.setText.
		adapter.setEnabledSeparator(true);

		mViewlist = new MVW_ScrollListVert(ctx);
		mViewlist.setGravity(Gravity.FILL);
		mViewlist.setAdapter(adapter);
		mViewlist.setChildrenClickable(true);

		// Maps a click to the service it shows: the adapter's item id is used as the index into
		// mSearchResults, which depends on rows and results being added in the same order. Clicks
		// before setListener are ignored.
		mViewlist.getClickedHandler().registerListner(new MCSHClickedListener() {

			@Override
			public void onClicked(View v, int index) {

				final int i = (int) (adapter.getItemId(index));

				// Throws an AssertionFailedError if the index reaches past the stored results.
				Assert.assertTrue(i < mSearchResults.size());

				if (mListener != null) {
					mListener.onClickPrinter(mSearchResults.get(i));
				}

			}
		});

		final TextView choosePrinterTitle = new TextView(ctx);
		choosePrinterTitle.setTextSize(20);
		choosePrinterTitle.setTypeface(Typeface.DEFAULT_BOLD);
		choosePrinterTitle.setTextColor(Color.BLACK);
		choosePrinterTitle.setText(R.string.dfm_choose);

		addView(choosePrinterTitle, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		final View horzLine = new View(ctx);

		horzLine.setBackgroundColor(0xFF9F9F9F);

		LayoutParams horzLP = new LayoutParams(LayoutParams.MATCH_PARENT,
				UIProperties.dipToPix(2));
		horzLP.topMargin = UIProperties.dipToPix(2);
		horzLP.leftMargin = UIProperties.dipToPix(2);
		horzLP.rightMargin = UIProperties.dipToPix(2);

		addView(horzLine, horzLP);

		final LayoutParams vertLP = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		vertLP.topMargin = UIProperties.dipToPix(10);

		addView(mViewlist, vertLP);
		// Starts with an empty row array; services are then added one at a time through
		// addPrinter.
		setPrinters(null);

	}

	/**
	 * Replaces the adapter's rows with one per scan result, and null leaves the list empty. Each
	 * row is added in the same order as its DNSSD_Info is appended to mSearchResults.
	 */
	private void setPrinters(final DNSSD_Scan scan) {
		final AdapterPrinters adapter=  (AdapterPrinters) mViewlist
		.getAdapter();

		adapter.setTextColor(0xFF333333);

		final ArrayList<MenuItemIconText> array = new ArrayList<MenuItemIconText>();

		if (scan != null) {
			for (int i = 0; i < scan.getNumberOfResults(); i++) {
				final DNSSD_Info info = scan.getResult(i);

				String title = info.getName();
				// A TXT entry named desc, when present, replaces the service name as the row
				// title: a service named printer-3 with desc set to Front desk shows Front desk.
				String desc = info.getInfo("desc");

				if (desc != null) {
					title = desc;
				}

				final MenuItemIconText mi = new MenuItemIconText(R.drawable.icons_dfm, title);
				array.add(mi);

				mSearchResults.add(info);
			}
		}

		adapter.setArray(array);
	}

	/**
	 * Synchronized so that each call adds its row and its result as a pair. Services the selector
	 * rejects are dropped before either list changes.
	 */
	public synchronized void addPrinter(DNSSD_Info info) {

		if (!selector.showDfm(info)) {
			return;
		}
		final AdapterPrinters adapter = (AdapterPrinters) mViewlist
				.getAdapter();

		final String name = info.getName();
		String title = name;
		String desc = info.getInfo("desc");
		if (desc != null) {
			title = desc;
		}

		final MenuItemIconText mi = new MenuItemIconText(R.drawable.icons_dfm, title);

		adapter.getArray().add(mi);

		// Needed so the list view redraws with the row just added to the adapter's backing array.
		adapter.notifyDataSetChanged();

		// add it to search results
		mSearchResults.add(info);
	}

	protected int mIconSize;

	protected int mISize;

	private ArrayList<DNSSD_Info> mSearchResults;

	public void setListener(final ListenerOnClickPrinter l) {
		mListener = l;
	}

	/**
	 * Receives the DNSSD_Info behind the clicked row.
	 */
	public static interface ListenerOnClickPrinter {
		public void onClickPrinter(DNSSD_Info printer);
	}

	/**
	 * The rows of the list: each kiosk's icon and title, rows shaded in turn when separated.
	 */
	private static class AdapterPrinters extends AdapterArray<MenuItemIconText> {
		/**
		 * When true, odd positions get a light grey background.
		 */
		private boolean mSeparator;
		private int mTextColor = Color.BLACK;

		AdapterPrinters(final Context ctx) {
			super(ctx, null);
		}

		void setEnabledSeparator(final boolean enabled) {
			mSeparator = enabled;
		}

		void setTextColor(final int color) {
			mTextColor = color;
		}

		@Override
		protected void setText(final MenuItemIconText item, final TextView textView, final int position) {
			textView.setText(item.getText(mContext));
			textView.setTextColor(mTextColor);
			// Puts the item's icon to the left of the text, padded by the standard padding.
			textView.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
			textView.setCompoundDrawablePadding(UIProperties.GetPadding());
			// With separators on, positions 1, 3, 5 and so on are shaded and even positions stay
			// transparent; with separators off, every row is transparent.
			textView.setBackgroundColor(mSeparator && position % 2 == 1 ? 0xFFF0F0F0 : Color.TRANSPARENT);
		}
	}

}
