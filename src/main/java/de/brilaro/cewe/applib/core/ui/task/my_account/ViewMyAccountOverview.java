/*
 * Builds the account overview screen: a greeting header shown only when isAccount is true, and a
 * list of the detail pages that are valid for the controller. For accounts it also adds a footer
 * with the last used store. The header starts with the account label and is replaced by a greeting
 * once the billing address loads. The footer is built on a forked thread. That thread waits for
 * the layout-settled condition, which the LayoutSettledChecker signals or resets and which follows
 * this view's attach and detach calls, and then posts the footer to the main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.pricelist_new.ViewPriceListEntry;
import de.brilaro.cewe.applib.core.utils.LayoutSettledChecker;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SimpleCondition;

public class ViewMyAccountOverview extends LinearLayout {
    /**
     * Shared by the layout checker, which signals and resets it, and the forked footer thread,
     * which waits on it.
     */
    SimpleCondition mSettled = new SimpleCondition();
    /**
     * The anonymous subclass mirrors each settled or unsettled transition into mSettled, so a
     * waiter proceeds only while the layout is settled.
     */
    LayoutSettledChecker mChecker = new LayoutSettledChecker(this) {
        @Override
        protected void onLayoutStateChanged(boolean settled) {
            super.onLayoutStateChanged(settled);
            if (settled) {
                mSettled.signal();
            } else {
                mSettled.reset();
            }
        }
    };

    public ViewMyAccountOverview(UIController controller, XTCIService service, AdapterView.OnItemClickListener onClick,
                                 boolean isAccount) {
        super(controller.getContext());
        // ViewGroups skip drawing by default, and setWillNotDraw(false) lets this layout's onDraw
        // run.
        setWillNotDraw(false);
        setOrientation(VERTICAL);

        if (isAccount) {

            final LinearLayout l = new LinearLayout(getContext());
            final TextView header = new TextView(getContext());
            l.setOrientation(VERTICAL);
            header.setText(R.string.nav_account);
            header.setTextAppearance(getContext(), UIProperties.IsScreenTablet() ? R.style.TextAppearance_Medium :
                    R.style.TextAppearance_SmallerMedium);
            l.addView(header);
            l.setPadding(UIProperties.GetMargin() * 2, UIProperties.GetMargin() * 2, UIProperties.GetMargin() * 2,
                    UIProperties.GetMargin() * 2);

            // User properties are tracked only on success. A failed lookup still shows the
            // greeting, with an empty string in place of the first and last name that are
            // otherwise joined by a space.
            service.getBillingAddressAsync().addCallback(new PostFutureCallback<Address>() {
                @Override
                protected void onCompleted(Address address) {
                    ViewMyAccountChangeBilling.trackUserProperties(address, controller);
                    header.setText(getContext().getString(R.string.my_account_overview_greeting_text,
                            address.getFirstname() + " " + address.getLastname()));
                }

                @Override
                protected void onFailed(Throwable e) {
                    header.setText(getContext().getString(R.string.my_account_overview_greeting_text, ""));
                }
            });
            addView(l);
        }
        final ListView lv = new ListView(getContext());
        lv.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // Each adapter method re-reads getValidValues, so the count, item and id follow
                // the current valid pages. The item id is the page enum's ordinal, which the click
                // listener receives as its id argument.
                return UIS_MyAccount.DetailPage.getValidValues(controller).size();
            }

            @Override
            public String getItem(int i) {
                return controller.getResources()
                        .getString(UIS_MyAccount.DetailPage.getValidValues(controller).get(i).stringRes);
            }

            @Override
            public long getItemId(int i) {
                return UIS_MyAccount.DetailPage.getValidValues(controller).get(i).ordinal();
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A new entry is built on every call, and the recycled view argument is ignored.
                final ViewPriceListEntry entry = new ViewPriceListEntry(controller.getContext());
                entry.setPadding(UIProperties.GetMargin() * 2, UIProperties.GetMargin() * 2,
                        UIProperties.GetMargin() * 2, UIProperties.GetMargin() * 2);

                entry.setTitle(getItem(i));
                return entry;
            }
        });
        lv.setOnItemClickListener(onClick);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        if (isAccount) {
            // A null store or a failed lookup leaves the list without a footer.
            service.getLastStoreAsync().addCallback(new FutureCallback<StoreLocation>() {
                @Override
                public void onSuccess(final StoreLocation result) {
                    if (result != null) {
                        Forked.fork(() -> {
                            final ViewLastFilial lf = new ViewLastFilial(controller.getContext(), result);

                            lf.setPadding(UIProperties.GetMargin() * 2, UIProperties.GetMargin() * 2,
                                    UIProperties.GetMargin() * 2, UIProperties.GetMargin() * 2);
                            try {
                                // Waits at most 1000 ms for a settled layout; on timeout or
                                // interrupt the footer is not added. On success, the 100 ms delay
                                // defers addFooterView on the main thread.
                                if (mSettled.await(1000)) {
                                    main.runDelayed(() -> {
                                        lv.addFooterView(lf);
                                    }, 100);
                                }
                            } catch (InterruptedException e) {
                                // interrupted, the footer is not added
                            }

                        });
                    }
                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
        }
        // A height of 0 with weight 1 makes the list fill the space left below the header.
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
        param.weight = 1;
        addView(lv, param);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Forwarding attach and detach keeps the checker's settled tracking tied to the window.
        mChecker.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mChecker.onDetachedFromWindow();
    }
}
