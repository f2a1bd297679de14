package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.Bundle;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.InfoBundle;
import de.brilaro.cewe.applib.core.ui.task.info.licenses.license.LicenseFactory;
import de.brilaro.core.concurrent.Forked;

/**
 * The licences page: each bundle of the app with its licence and the libraries it uses with theirs.
 */
public class InfoViewLicenses extends AbsInfoView {

    public InfoViewLicenses(Context context) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int p = UIProperties.GetPadding();
        list.setPadding(p, p, p, p);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        addView(scroll);
        Forked.fork(() -> {
            java.util.List<Bundle> bundles = InfoBundle.getXMLBundles();
            main.run(() -> {
                for (Bundle b : bundles) {
                    TextView head = new TextView(context);
                    head.setTextSize(18);
                    head.setText(b.getName() + (b.getVersion() != null ? " " + b.getVersion() : ""));
                    list.addView(head);
                    TextView lic = new TextView(context);
                    lic.setText(LicenseFactory.getStringLicense(b.getLicense()));
                    list.addView(lic);
                    for (Bundle.Library l : b.getLibraries()) {
                        TextView row = new TextView(context);
                        row.setText("  " + l.getName() + (l.getVersion() != null ? " " + l.getVersion() : "") + " – "
                                + LicenseFactory.getStringLicense(l.getLicense()));
                        list.addView(row);
                    }
                }
            });
        });
    }
}
