package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.views.HtmlTextView;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.core.concurrent.Forked;

/**
 * A legal page (legal notice, terms and conditions, privacy policy) as the ordering server gives it, to read and
 * share by mail.
 */
public class InfoViewHtml extends AbsInfoShareableView {

    /** The legal texts of the ordering server. */
    public enum Kind {
        LEGAL_NOTICE, TERMS_AND_CONDITIONS, PRIVACY_POLICY
    }

    private final Kind         mKind;
    private final int          mTitle;
    private final HtmlTextView mText;
    private volatile String    mHtml;

    public InfoViewHtml(Context context, Kind kind, int title) {
        super(context);
        mKind = kind;
        mTitle = title;
        mText = new HtmlTextView(context);
        mText.setMovementMethod(LinkMovementMethod.getInstance());
        int p = UIProperties.GetPadding();
        mText.setPadding(p, p, p, p);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(mText);
        addView(scroll);
        UIController<?> ctrl = UIController.getInstance(context);
        Forked.fork(() -> {
            XTCIService xtci = ctrl.getCEWE().getModule(CWMXTCIService.class).getXTCI();
            String html;
            switch (kind) {
                case LEGAL_NOTICE:
                    html = TimedCacheTerms.getLegalNotice(ctrl, xtci);
                    break;
                case TERMS_AND_CONDITIONS:
                    html = TimedCacheTerms.getTermsAndConditions(ctrl, xtci);
                    break;
                default:
                    html = TimedCacheTerms.getPrivacyPolicy(ctrl, xtci);
                    break;
            }
            mHtml = html;
            main.run(() -> mText.setText(html));
        });
    }

    public Kind getKind() {
        return mKind;
    }

    @Override
    public void setCustomActionBarView(UIController.CWActionbarConfigurator configurator) {
        configurator.setCustomView(createShareButton());
    }

    @Override
    public void share() {
        AbsUISInfo.sendHtml(getContext(), mHtml, getContext().getString(mTitle));
    }
}
