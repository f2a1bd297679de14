package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.brilaro.cewe.applib.core.modules.CWMSetup;
import de.brilaro.cewe.applib.core.ui.task.info.UIS_Info;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.xtci.CWCXTCIService;

/**
 * The info pages: the customer service page shows the hotline the ordering server gives (its phone and
 * mail as buttons); the legal notice comes from the server's terms; the privacy policy is shared as mail with its file
 * attached; the licences name what the build ships.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    @Test
    public void customerServiceAndLegalNoticeComeFromTheOrderingServer() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt activity = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 40));
            run.controller().setGoingForward(() -> new UIS_Info(run.controller(), 0));
            assertTrue(AppRun.waitFor(() -> AppRun.find(activity, "+49 441 1234567") != null, 30));
            assertTrue(AppRun.find(activity, "service@fotoshop.example") != null);

            run.controller().setGoingForward(() -> new UIS_Info(run.controller(), 1));
            assertTrue(AppRun.waitFor(() -> AppRun.find(activity, "Legal notice") != null, 30));
            AppRun.tap(activity, "Legal notice");
            assertTrue(AppRun.screenTexts(activity).toString(),
                    AppRun.waitFor(() -> AppRun.find(activity, "Musterstr. 1") != null, 30));

            // the privacy policy shared as mail: the mail app gets the page's file through the app's file provider
            activity.onBackPressed();
            assertTrue(AppRun.waitFor(() -> AppRun.find(activity, "Privacy policy") != null, 30));
            AppRun.tap(activity, "Privacy policy");
            assertTrue(AppRun.waitFor(() -> AppRun.find(activity, "We keep your photos only to print your order.") != null, 30));
            List<View> views = new ArrayList<>();
            AppRun.collect(activity.getWindow().getDecorView(), views);
            views.stream().filter(v -> v instanceof AppCompatImageButton).reduce((a, b) -> b).get().performClick();
            Intent mail = shadowOf(run.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("de.brilaro.cewe.cewefotowelt.provider", file.getAuthority());
            try (InputStream in = activity.getContentResolver().openInputStream(file)) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("We keep your photos only to print your order."));
            }

            // the licences name each library the build ships (pom.xml's dependencies but test, provided and system) with its version
            activity.onBackPressed();
            assertTrue(AppRun.waitFor(() -> AppRun.find(activity, "Licences") != null, 30));
            AppRun.tap(activity, "Licences");
            AppRun.settle(1);
            String pom = new String(Files.readAllBytes(Paths.get("pom.xml")), StandardCharsets.UTF_8);
            Matcher dep = Pattern.compile("<dependency>(.*?)</dependency>", Pattern.DOTALL).matcher(pom.substring(pom.indexOf("</dependencyManagement>")));
            while (dep.find()) {
                if (!dep.group(1).matches("(?s).*<scope>(test|provided|system)</scope>.*")) {
                    Matcher v = Pattern.compile("<version>([^<]+)</version>").matcher(dep.group(1));
                    assertTrue(dep.group(1), v.find());
                    String version = v.group(1);
                    if (version.startsWith("${")) {
                        Matcher p = Pattern.compile("<" + Pattern.quote(version.substring(2, version.length() - 1)) + ">([^<]+)<").matcher(pom);
                        assertTrue(version, p.find());
                        version = p.group(1);
                    }
                    String listed = " " + version + " ";
                    assertTrue(dep.group(1) + AppRun.screenTexts(activity), AppRun.screenTexts(activity).stream().anyMatch(t -> t.contains(listed)));
                }
            }
        }
    }
}
