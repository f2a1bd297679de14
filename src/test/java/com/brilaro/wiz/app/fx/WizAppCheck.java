package com.brilaro.wiz.app.fx;

import com.brilaro.wiz.app.fx.task.bookmark.ViewBookmarks;
import com.brilaro.wiz.app.fx.task.commits.ViewRepository;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Run under Xvfb with a window manager and -Duser.home set: starts WizApp with one bookmark
 * (args[0]), opens it, and runs "Repair / full history rebuild" from the menu, choosing args[0] and
 * then args[1] in the two folder dialogs. The working directory must be the parent of both folders:
 * the dialogs list it in their side bar.
 */
public class WizAppCheck {
    public static void main(String[] args) throws Exception {
        if (args[0].equals("--type")) {
            // a separate process types, since the AWT robot must not share the process with FX
            for (int i = 1; i < args.length; i++) {
                choose(new File(args[i]));
            }
            return;
        }
        File repo = new File(args[0]);
        File dst = new File(args[1]);
        File config = new File(System.getProperty("user.home"), ".wizconfig");
        config.mkdirs();
        Util.write(new File(config, "bookmarks.xml"), new ArrayList<>(Arrays.asList(repo.getAbsolutePath())));

        new Thread(() -> Application.launch(WizApp.class)).start();
        Stage stage = null;
        for (int i = 0; i < 200 && stage == null; i++) {
            Thread.sleep(100);
            try {
                stage = onFx(() -> Window.getWindows().isEmpty() ? null : (Stage) Window.getWindows().get(0));
            } catch (IllegalStateException toolkitNotYetUp) {
                stage = null;
            }
        }
        final Stage window = stage;
        System.out.println("window: " + onFx(window::getTitle) + " " + onFx(window::isShowing));

        StackPane root = (StackPane) window.getScene().getRoot();
        MenuBar menuBar = (MenuBar) root.getChildren().get(0);
        SplitPane split = (SplitPane) root.getChildren().get(1);
        ViewBookmarks bookmarks = (ViewBookmarks) split.getItems().get(0);
        System.out.println("bookmarks: " + onFx(() -> bookmarks.getList().getItems()));
        onFx(() -> {
            bookmarks.getList().getSelectionModel().select(0);
            return null;
        });
        ViewRepository view = onFx(() -> (ViewRepository) split.getItems().get(1));
        System.out.println("history: " + onFx(() -> view.getCommits().getItems().size()));
        System.out.println("changes: " + onFx(() -> {
            view.getCommits().getSelectionModel().select(0);
            return view.getChanges().getItems();
        }));

        MenuItem rebuild = null;
        for (Menu m : menuBar.getMenus()) {
            for (MenuItem item : m.getItems()) {
                if (m.getText().equals("Repair") && item.getText().equals("full history rebuild")) {
                    rebuild = item;
                }
            }
        }
        MenuItem fire = rebuild;
        // the two folder dialogs block the handler; the typing runs from the dialogs' event loop
        Process typist = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), WizAppCheck.class.getName(), "--type",
                repo.getCanonicalPath(), dst.getCanonicalPath()).inheritIO().start();
        onFx(() -> {
            fire.fire();
            return null;
        });
        typist.waitFor();
        File archive = new File(dst, "archive.awiz");
        System.out.println("archive: " + archive.isFile() + " " + archive.length());
        Platform.exit();
        System.exit(0);
    }

    /**
     * Types the folder into the open GTK folder dialog (its location field) and accepts it. The
     * AWT robot sends the keys through the X server, since the FX thread is inside the dialog.
     */
    private static void choose(File dir) throws Exception {
        java.awt.Robot robot = new java.awt.Robot();
        robot.setAutoDelay(20);
        Thread.sleep(4000);
        // leave the "Recent" view: open the working folder from the side bar
        robot.mouseMove(140, 243);
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(300);
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_L);
        robot.keyRelease(KeyEvent.VK_L);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        Thread.sleep(300);
        for (char c : dir.getAbsolutePath().toCharArray()) {
            type(robot, c);
        }
        Thread.sleep(500);
        // the dialog's "Open" button
        robot.mouseMove(1139, 907);
        robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
        Thread.sleep(800);
    }

    private static void type(java.awt.Robot robot, char c) {
        boolean shift = Character.isUpperCase(c) || c == '_';
        int code = c == '/' ? KeyEvent.VK_SLASH : c == '.' ? KeyEvent.VK_PERIOD : c == '-' || c == '_' ? KeyEvent.VK_MINUS
                : KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(c));
        if (shift) {
            robot.keyPress(KeyEvent.VK_SHIFT);
        }
        robot.keyPress(code);
        robot.keyRelease(code);
        if (shift) {
            robot.keyRelease(KeyEvent.VK_SHIFT);
        }
    }

    interface FxCall<T> {
        T call() throws Exception;
    }

    static <T> T onFx(FxCall<T> call) throws Exception {
        AtomicReference<T> res = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                res.set(call.call());
            } catch (Exception e) {
                err.set(e);
            } finally {
                done.countDown();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("FX thread did not answer");
        }
        if (err.get() != null) {
            throw err.get();
        }
        return res.get();
    }
}
