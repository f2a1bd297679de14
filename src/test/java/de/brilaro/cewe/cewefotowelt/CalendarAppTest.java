package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilaro.wdg.Dimension;

import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentStyleCAL;
import de.brilaro.cewe.applib.calendar.ui.task.assistent.UIS_AssistentTitleCAL;
import de.brilaro.cewe.applib.calendar.ui.task.editor.UIS_EditorCalendar;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.calendar.CWProjectCalendar;
import de.brilaro.cewe.calendar.CalendarEditor;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import std.datasource.DS;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * A wall calendar from the app's start: the start screen's calendar format and paper lead
 * to the assistant, whose style step takes the chosen style and whose last step the title, first
 * month and year; it makes the calendar and opens it in the editor, whose month pages show that
 * year's days;
 * with photos on its pages it is ordered into the cart.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarAppTest {

    /** The construction manual of the stand-in resource set's wall calendar (article 1101), A4 portrait. */
    private static final String MANUAL = "<manual version=\"1\"><production printDensity=\"300\"/>"
            + "<plane id=\"SinglePageCut\" left=\"0\" top=\"0\" width=\"2100\" height=\"2970\"/>"
            + "<plane id=\"SinglePageBleed\" left=\"-30\" top=\"-30\" width=\"2160\" height=\"3030\"/>"
            + "<plane id=\"SinglePageSafe\" left=\"100\" top=\"100\" width=\"1900\" height=\"2770\"/></manual>";

    @Test
    public void calendarMadeInTheAssistantShowsItsYearInTheEditor() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt activity = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 180));
            UIController c = run.controller();
            // the manual as the resource download puts it into the resource store
            assertTrue(DS.writeText(c.getCEWE().getModule(CWMResources.class).getFactory().getResources(),
                    Path.create("manuals", "1101.xml"), "UTF-8", MANUAL).isOk());

            // the start screen: the calendars, their A4 format and its paper lead to the assistant's style step
            AppRun.tap(activity, "Calendars");
            assertTrue(AppRun.waitFor(() -> AppRun.screenTexts(activity).contains("A4 portrait"), 30));
            AppRun.tap(activity, "A4 portrait");
            assertTrue(AppRun.waitFor(() -> AppRun.screenTexts(activity).contains("Photo paper glossy"), 30));
            AppRun.tap(activity, "Photo paper glossy");
            assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> run.screen() instanceof UIS_AssistentStyleCAL, 60));
            // a switch asked for while the last one still runs is dropped
            AppRun.settle(2);
            AppRun.tap(activity, "CAL-A4-1");
            AppRun.tap(activity, "Take this style");
            assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> run.screen() instanceof UIS_AssistentTitleCAL, 60));
            AppRun.settle(2);
            ((android.widget.EditText) AppRun.firstEdit((android.view.ViewGroup) activity.getWindow().getDecorView())).setText("Unser Jahr");
            ((UIS_AssistentTitleCAL) run.screen()).setStart(1, 2028);
            AppRun.tap(activity, "Next");
            assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> run.screen() instanceof UIS_EditorCalendar, 120));

            CWProjectCalendar calendar = (CWProjectCalendar) ((UIS_EditorCalendar<?, ?>) run.screen()).getProject();
            assertEquals(13, calendar.getModel().get().getGroups().size());
            assertEquals("CAL-A4-1", calendar.getModel().get().getSettings().getDesignId());
            assertEquals("Unser Jahr", calendar.getDisplayName());
            // February 2028 (a leap year) is the first month; the twelfth is January 2029
            String first = DS.readText(calendar.getData(), Path.create(CalendarEditor.CALENDARIUM_DIR, GroupId.getMonth(1) + ".svg"), "UTF-8").get();
            assertTrue(first, first.contains(" 2028</text>") && first.contains(">29</text>") && !first.contains(">30</text>"));
            String last = DS.readText(calendar.getData(), Path.create(CalendarEditor.CALENDARIUM_DIR, GroupId.getMonth(12) + ".svg"), "UTF-8").get();
            assertTrue(last, last.contains(" 2029</text>") && last.contains(">31</text>"));
            assertFalse(last.contains(">32</text>"));

            // a photo on every page, then the order: the check's warnings are passed, the calendar goes into the cart
            java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3000, 2000, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
            Path photo = Path.create("photos", "winter.jpg");
            assertTrue(DS.writeBytes(calendar.getData(), photo, jpg.toByteArray()).isOk());
            Id id = DS.get(calendar.getData(), photo).get().get(DTId.class).get();
            for (Group g : calendar.getModel().get().getGroups()) {
                for (Area a : g.getSortedAreas()) {
                    AreaImage image = a.getAbstraction(AreaImage.class);
                    if (image != null) {
                        image.setImage(id, 3000, 2000);
                        UtilWDYPPM.scale_cropCenter(new Dimension(3000, 2000), image);
                    }
                }
            }
            assertTrue(calendar.save(CWProject.SafeKind.User).isOk());
            AppRun.settle(2);
            AppRun.tap(activity, "Order");
            CWMCart cart = c.getCEWE().getModule(CWMCart.class);
            assertTrue(AppRun.screenTexts(activity).toString(), AppRun.waitFor(() -> {
                if (AppRun.screenTexts(activity).contains(activity.getString(de.brilaro.cewe.applib.core.R.string.check_ppm_order_anyway))) {
                    try {
                        AppRun.tap(activity, activity.getString(de.brilaro.cewe.applib.core.R.string.check_ppm_order_anyway));
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return cart.getCartmanager().getCart().getOrders().stream().anyMatch(o -> calendar.getId().equals(o.getContentId()));
            }, 120));
        }
    }
}
