package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineDynamic;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlineEmailDynamic;
import de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic.HotlinePhoneDynamic;
import de.brilaro.core.concurrent.Forked;

/**
 * The customer service page: the hotline's text, its phone numbers (a tap dials) and mail addresses (a tap writes),
 * and the service's web page.
 */
public class InfoViewCustomerService extends AbsInfoView {

    private final LinearLayout mList;

    public InfoViewCustomerService(Context context) {
        super(context);
        mList = new LinearLayout(context);
        mList.setOrientation(LinearLayout.VERTICAL);
        int p = UIProperties.GetPadding();
        mList.setPadding(p, p, p, p);
        TextView title = new TextView(context);
        title.setText(R.string.customer_service);
        title.setTextSize(20);
        mList.addView(title);
        addView(mList);
        UIController<?> ctrl = UIController.getInstance(context);
        Forked.fork(() -> {
            HotlineDynamic hotline = new HotlineDynamic(ctrl);
            main.run(() -> show(hotline));
        });
    }

    private void show(HotlineDynamic hotline) {
        Context c = getContext();
        TextView text = new TextView(c);
        text.setText(hotline.getText().isEmpty() ? c.getString(R.string.info_no_hotline) : hotline.getText());
        mList.addView(text);
        for (HotlinePhoneDynamic phone : hotline.getPhones()) {
            Button b = new Button(c);
            b.setText(phone.getNumber());
            b.setOnClickListener(v -> start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.getNumber().replaceAll("[^+0-9]", "")))));
            mList.addView(b);
        }
        for (HotlineEmailDynamic mail : hotline.getEmails()) {
            Button b = new Button(c);
            b.setText(mail.getAddress());
            b.setOnClickListener(v -> start(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail.getAddress()))));
            mList.addView(b);
        }
        if (!hotline.getLink().isEmpty()) {
            Button b = new Button(c);
            b.setText(R.string.info_customer_service_web);
            b.setOnClickListener(v -> UIController.openBrowser(c, hotline.getLink()));
            mList.addView(b);
        }
    }

    private void start(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on the device handles this intent
        }
    }
}
