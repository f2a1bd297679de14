package de.brilaro.cewe.applib.core.ui.task.info.hotlinedynamic;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.TimedCacheTerms;
import de.brilaro.cewe.xtci.CWMXTCIService;
import std.annotations.NotInMain;

/**
 * The hotline of the partner as the ordering server tells it (cached with the terms): its text, the phone numbers
 * and mail addresses found in it, and the service's web page.
 */
public class HotlineDynamic {
    static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");
    static final Pattern PHONE = Pattern.compile("\\+?\\(?[0-9][0-9 ()/\\-]{5,}[0-9]");

    private final String                    mText;
    private final String                    mLink;
    private final List<HotlinePhoneDynamic> mPhones = new ArrayList<>();
    private final List<HotlineEmailDynamic> mEmails = new ArrayList<>();

    @NotInMain
    public HotlineDynamic(UIController<?> controller) {
        this(TimedCacheTerms.loadOrFetchTerms(controller, controller.getCEWE().getModule(CWMXTCIService.class).getXTCI()));
    }

    private HotlineDynamic(TimedCacheTerms.Terms terms) {
        this(terms.customerService, terms.customerServiceLink);
    }

    /**
     * @param text the hotline text (HTML tags are ignored)
     */
    public HotlineDynamic(String text, String link) {
        mText = text == null ? "" : text.replaceAll("<[^>]*>", " ").replaceAll("[ \\t]+", " ").trim();
        mLink = link == null ? "" : link;
        Set<String> mails = new LinkedHashSet<>();
        Matcher m = EMAIL.matcher(mText);
        while (m.find()) {
            mails.add(m.group());
        }
        for (String a : mails) {
            mEmails.add(new HotlineEmailDynamic(a));
        }
        String withoutMails = EMAIL.matcher(mText).replaceAll(" ");
        Set<String> phones = new LinkedHashSet<>();
        m = PHONE.matcher(withoutMails);
        while (m.find()) {
            String digits = m.group().replaceAll("[^0-9]", "");
            if (digits.length() >= 6) {
                phones.add(m.group().trim());
            }
        }
        for (String p : phones) {
            mPhones.add(new HotlinePhoneDynamic(p));
        }
    }

    public String getText() {
        return mText;
    }

    public String getLink() {
        return mLink;
    }

    public List<HotlinePhoneDynamic> getPhones() {
        return mPhones;
    }

    public List<HotlineEmailDynamic> getEmails() {
        return mEmails;
    }
}
