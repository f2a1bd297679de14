package de.brilaro.cewe.cewefotowelt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.brilaro.cewe.applib.core.ui.task.my_account.UIS_MyAccount;
import de.brilaro.cewe.applib.core.ui.task.my_account.ViewMyAccountChangeEmail;
import de.brilaro.cewe.cewefotowelt.ui.task.startscreen_new.UIS_MainStart;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * My account from the app's start: the side menu's my account logs in at the ordering
 * server (a wrong password is told to the user), greets the user by the name it keeps, and changes
 * the user's e-mail address (the login).
 */
@RunWith(RobolectricTestRunner.class)
public class MyAccountAppTest {

    /** Clicks the shown button with the text (a dialog's title may read the same). */
    private static void press(ActivityCeweFotowelt act, String text) throws InterruptedException {
        java.util.List<View> all = new java.util.ArrayList<>();
        for (View root : AppRun.windows(act)) {
            AppRun.collect(root, all);
        }
        for (View v : all) {
            if (v instanceof android.widget.Button && text.equals(String.valueOf(((android.widget.Button) v).getText()))) {
                v.performClick();
                AppRun.settle(1);
                return;
            }
        }
        throw new AssertionError("no button " + text + ": " + AppRun.screenTexts(act));
    }

    @Test
    public void myAccountLogsInGreetsAndChangesTheEmail() throws Exception {
        try (AppRun run = new AppRun()) {
            run.xtci.addUser("anna@mail.example", "secret");
            run.setupDone();
            ActivityCeweFotowelt act = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));

            WorkspaceAppTest.sideMenu(run, act, "My account");
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MyAccount, 20));
            WorkspaceAppTest.showsSoon(act, "E-mail", 20);
            AppRun.type(act, "E-mail", "anna@mail.example");
            // a wrong password: the user is told
            AppRun.type(act, "Password", "wrong");
            press(act, "Log in");
            WorkspaceAppTest.showsSoon(act, "E-mail address or password is wrong.", 20);
            press(act, "OK");
            AppRun.type(act, "Password", "secret");
            press(act, "Log in");
            WorkspaceAppTest.showsSoon(act, "E-mail address", 20);
            WorkspaceAppTest.showsSoon(act, "Hello Anna Example", 20);
            // the refusal was told alone: no crash report is asked for
            assertNull(AppRun.find(act, "An error occurred. Send a report so it can be fixed?"));

            AppRun.tap(act, "E-mail address");
            WorkspaceAppTest.showsSoon(act, "Save", 20);
            AppRun.type(act, "anna@mail.example", "anna.new@mail.example");
            press(act, "Save");
            XTCIService xtci = run.controller().getCEWE().getModule(CWMXTCIService.class).getXTCI();
            assertTrue(AppRun.waitFor(() -> "anna.new@mail.example".equals(xtci.getLoginName()), 20));
            assertEquals("anna.new@mail.example", xtci.getUser().getContent().getLogin().getValue());
        }
    }

    @Test
    public void savingTheEmailBeforeTheUserIsLoadedKeepsTheNewsletter() throws Exception {
        try (AppRun run = new AppRun()) {
            run.xtci.addUser("anna@mail.example", "secret");
            run.setupDone();
            ActivityCeweFotowelt act = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));
            XTCIService xtci = run.controller().getCEWE().getModule(CWMXTCIService.class).getXTCI();
            xtci.login("anna@mail.example", "secret");
            xtci.updateUser("anna@mail.example", "secret", true);

            // Save is pressed at once, before the form has the user (and its newsletter choice)
            ViewMyAccountChangeEmail form = new ViewMyAccountChangeEmail(run.controller(), xtci, null, null);
            java.util.List<View> all = new java.util.ArrayList<>();
            all.add(form);
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i) instanceof ViewGroup) {
                    for (int c = 0; c < ((ViewGroup) all.get(i)).getChildCount(); c++) {
                        all.add(((ViewGroup) all.get(i)).getChildAt(c));
                    }
                } else if (all.get(i) instanceof EditText) {
                    ((EditText) all.get(i)).setText("anna.new@mail.example");
                }
            }
            for (View v : all) {
                if (v instanceof android.widget.Button && "Save".equals(String.valueOf(((android.widget.Button) v).getText()))) {
                    v.performClick();
                }
            }
            assertTrue(AppRun.waitFor(() -> "anna.new@mail.example".equals(xtci.getLoginName()), 20));
            assertTrue(xtci.getUser().getContent().getAcceptNewsLetter().getValue());
        }
    }

    @Test
    public void aNewUserRegistersFromTheLoginDialog() throws Exception {
        try (AppRun run = new AppRun()) {
            run.setupDone();
            ActivityCeweFotowelt act = run.start();
            assertTrue(AppRun.waitFor(() -> run.screen() instanceof UIS_MainStart, 60));

            WorkspaceAppTest.sideMenu(run, act, "My account");
            WorkspaceAppTest.showsSoon(act, "Register", 20);
            AppRun.tap(act, "Register");
            WorkspaceAppTest.showsSoon(act, "First name", 20);
            AppRun.type(act, "First name", "Erika");
            AppRun.type(act, "Last name", "Muster");
            AppRun.type(act, "E-mail", "erika@mail.example");
            AppRun.type(act, "Password", "geheim12");
            AppRun.tap(act, "Register");
            WorkspaceAppTest.showsSoon(act, "Hello Erika Muster", 20);
            assertEquals("erika@mail.example", run.controller().getCEWE().getModule(CWMXTCIService.class).getXTCI().getLoginName());
        }
    }
}
