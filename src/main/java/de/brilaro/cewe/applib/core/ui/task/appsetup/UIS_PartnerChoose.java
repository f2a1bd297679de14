package de.brilaro.cewe.applib.core.ui.task.appsetup;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.UtilCountrySelection;
import de.brilaro.cewe.applib.core.ui.views.future.DefaultFutureManager;
import de.brilaro.cewe.resources.provider.keyaccountgroupprovider.KeyaccountGroupProvider;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.i18n.CountryCode;
import std.services.ServiceContainer;
import std.services.ServiceDSL;
import std.services.Services;

/**
 * The first run's partner choice: the partners (country and language) of the app's keyaccount group, the one for the
 * device's locale chosen; "next" stores the choice in the setup and lets the start go on.
 */
public class UIS_PartnerChoose extends AbsUserInterfaceState<UIController<?>> {
    private static final Logger LOG = LoggerFactory.getLogger(UIS_PartnerChoose.class);

    private final List<KeyaccountGroupProvider.Entry> mEntries = new ArrayList<>();
    private final RadioGroup mChoices;
    private final Button     mNext;
    private final Runnable   mOnChosen;

    /**
     * @param defaultEntry         the partner chosen at first, null for the first one
     * @param deactivatedCountries countries (ISO codes) whose partners are left out
     * @param onChosen             run after the choice is stored, null for nothing
     */
    public UIS_PartnerChoose(UIController<?> controller, KeyaccountGroupProvider.Entry defaultEntry, String keyaccountGroup,
                             List<String> deactivatedCountries, Runnable onChosen) throws SwitchingException {
        super(controller, "partner choose");
        mOnChosen = onChosen;
        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        int p = UIProperties.GetPadding();
        box.setPadding(p, p, p, p);
        TextView title = new TextView(mContext);
        title.setText(R.string.partner_choose_title);
        title.setTextSize(20);
        box.addView(title);
        mChoices = new RadioGroup(mContext);
        ScrollView scroll = new ScrollView(mContext);
        scroll.addView(mChoices);
        box.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        mNext = new Button(mContext);
        mNext.setText(R.string.partner_choose_next);
        mNext.setEnabled(false);
        mNext.setOnClickListener(v -> choose());
        box.addView(mNext, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(box);

        Forked.fork(() -> {
            List<KeyaccountGroupProvider.Entry> entries = new ArrayList<>();
            try {
                for (KeyaccountGroupProvider.Entry e : UtilCountrySelection.getPartnerEntries(controller, keyaccountGroup)) {
                    String c = e.getLocale().getCountry().toUpperCase(Locale.ROOT);
                    if (deactivatedCountries == null || !deactivatedCountries.contains(c)) {
                        entries.add(e);
                    }
                }
            } catch (Exception e) {
                LOG.error("cannot read the partners of {}", keyaccountGroup, e);
                main.run(() -> DefaultFutureManager.showExceptionDialog(mController, e, null, null, null));
            }
            main.run(() -> show(entries, defaultEntry));
        });
    }

    private void show(List<KeyaccountGroupProvider.Entry> entries, KeyaccountGroupProvider.Entry defaultEntry) {
        mEntries.clear();
        mEntries.addAll(entries);
        mChoices.removeAllViews();
        for (int i = 0; i < entries.size(); i++) {
            Locale l = entries.get(i).getLocale();
            RadioButton b = new RadioButton(mContext);
            b.setId(i + 1);
            b.setText(l.getDisplayCountry(l) + " (" + l.getDisplayLanguage(l) + ")");
            mChoices.addView(b);
            if (entries.get(i).equals(defaultEntry) || (defaultEntry == null && i == 0)) {
                b.setChecked(true);
            }
        }
        if (mChoices.getCheckedRadioButtonId() == -1 && !entries.isEmpty()) {
            mChoices.check(1);
        }
        mNext.setEnabled(!entries.isEmpty());
    }

    /**
     * @return the partner chosen, null while none is
     */
    public KeyaccountGroupProvider.Entry getChosen() {
        int id = mChoices.getCheckedRadioButtonId();
        return id >= 1 && id <= mEntries.size() ? mEntries.get(id - 1) : null;
    }

    private void choose() {
        KeyaccountGroupProvider.Entry chosen = getChosen();
        if (chosen == null) {
            return;
        }
        mNext.setEnabled(false);
        Forked.fork(() -> {
            try {
                CWMSetup.finishSetup(mContext, mController.getCEWE(), chosen.getKeyaccountId(),
                        CountryCode.getByCode(chosen.getLocale().getCountry()), AbsAnalyticsCewe.PartnerSelectionType.MANUAL);
            } catch (Exception e) {
                LOG.error("cannot store the partner choice", e);
                main.run(() -> {
                    mNext.setEnabled(true);
                    DefaultFutureManager.showExceptionDialog(mController, e, null, null, null);
                });
                return;
            }
            main.run(() -> mController.setGoingForward(() -> new UIS_Wait(mController, false)));
            // the setup module waits (provided into the container) until the choice is made
            Services.runOnce(mController, ServiceDSL.ifExport(CWMSetup.class, ServiceContainer.ServiceStatus.Running), CWMSetup.class,
                    CWMSetup::setupFinished);
            if (mOnChosen != null) {
                main.run(mOnChosen);
            }
        });
    }

    @Override
    protected void release() {
    }
}
