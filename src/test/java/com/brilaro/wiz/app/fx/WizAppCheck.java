package com.brilaro.wiz.app.fx;

import com.brilaro.wiz.app.fx.task.bookmark.ViewBookmarks;
import com.brilaro.wiz.app.fx.task.commits.ViewRepository;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Run under Xvfb (1280x1024) with a window manager and -Duser.home set: starts WizApp with one
 * bookmark (args[0]), opens it, and clicks "Repair / full history rebuild" in the menu bar, choosing
 * args[0] and then args[1] in the two folder dialogs. The working directory must be the parent of
 * both folders: the dialogs list it in their side bar. Exits with 0 when all went through.
 */
public class WizAppCheck {
    /**
     * Where the dialogs' title bar appears over the main window.
     */
    private static final Rectangle TITLE = new Rectangle(90, 92, 500, 18);

    public static void main(String[] args) {
        try {
            if (args[0].equals("--type")) {
                type(args[1], args[2]);
            } else {
                run(new File(args[0]), new File(args[1]));
            }
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            System.exit(1);
        }
    }

    private static void run(File repo, File dst) throws Exception {
        File config = new File(System.getProperty("user.home"), ".wizconfig");
        config.mkdirs();
        Util.write(new File(config, "bookmarks.xml"), new ArrayList<>(Arrays.asList(repo.getAbsolutePath())));

        new Thread(() -> Application.launch(WizApp.class)).start();
        Stage stage = null;
        for (int i = 0; i < 600 && stage == null; i++) {
            Thread.sleep(100);
            try {
                stage = onFx(60, () -> Window.getWindows().isEmpty() ? null : (Stage) Window.getWindows().get(0));
            } catch (IllegalStateException toolkitNotYetUp) {
                stage = null;
            }
        }
        final Stage window = stage;
        System.out.println("window: " + onFx(60, window::getTitle) + " " + onFx(60, window::isShowing));

        Parent root = window.getScene().getRoot();
        MenuBar menuBar = (MenuBar) root.lookup(".menu-bar");
        SplitPane split = (SplitPane) root.lookup(".split-pane");
        ViewBookmarks bookmarks = (ViewBookmarks) split.getItems().get(0);
        System.out.println("bookmarks: " + onFx(60, () -> bookmarks.getList().getItems()));
        onFx(60, () -> {
            bookmarks.getList().getSelectionModel().select(0);
            return null;
        });
        ViewRepository view = onFx(60, () -> (ViewRepository) split.getItems().get(1));
        System.out.println("history: " + onFx(60, () -> view.getCommits().getItems().size()));
        System.out.println("changes: " + onFx(60, () -> {
            view.getCommits().getSelectionModel().select(0);
            return view.getChanges().getItems();
        }));

        Menu repair = menuBar.getMenus().stream().filter(m -> m.getText().equals("Repair")).findFirst().get();
        MenuItem rebuild = repair.getItems().stream().filter(i -> i.getText().equals("full history rebuild")).findFirst().get();
        CountDownLatch repaired = new CountDownLatch(1);
        onFx(60, () -> {
            EventHandler<ActionEvent> handler = rebuild.getOnAction();
            rebuild.setOnAction(e -> {
                handler.handle(e);
                repaired.countDown();
            });
            return null;
        });
        Thread.sleep(1000);
        // a second process clicks the menu as a user does and answers the folder dialogs
        Process typist = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), WizAppCheck.class.getName(), "--type",
                repo.getCanonicalPath(), dst.getCanonicalPath()).redirectErrorStream(true).start();
        // the menu is fired once the typist has seen the screen without a dialog
        BufferedReader typistOut = new BufferedReader(new InputStreamReader(typist.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = typistOut.readLine()) != null && !line.equals("ready")) {
            System.out.println(line);
        }
        new Thread(() -> typistOut.lines().forEach(System.out::println)).start();
        PrintStream typistIn = new PrintStream(typist.getOutputStream(), true, "UTF-8");
        typistIn.println(onFx(60, () -> center(menuBar.lookupAll("*").stream()
                .filter(n -> n instanceof Labeled && "Repair".equals(((Labeled) n).getText())).findFirst().get())));
        for (int i = 0; i < 50 && !onFx(60, repair::isShowing); i++) {
            Thread.sleep(100);
        }
        if (!onFx(60, repair::isShowing)) {
            throw new IllegalStateException("a click on the menu bar opened no menu");
        }
        typistIn.println(onFx(60, () -> center(rebuild.getStyleableNode())));
        if (!repaired.await(240, TimeUnit.SECONDS) || typist.waitFor() != 0) {
            throw new IllegalStateException("the repair or the typist did not finish");
        }
        File archive = new File(dst, "archive.awiz");
        System.out.println("archive: " + archive.isFile() + " " + archive.length());
        Platform.exit();
    }

    private static String center(Node node) {
        Bounds b = node.localToScreen(node.getBoundsInLocal());
        return (int) b.getCenterX() + " " + (int) b.getCenterY();
    }

    /**
     * Clicks the two screen points read from stdin (the menu, then its item) and answers the two folder dialogs. The AWT robot runs in its own process, since it must not
     * share one with FX; it waits for each dialog by watching the screen where the dialog's title
     * bar shows up.
     */
    private static void type(String src, String dst) throws Exception {
        java.awt.Robot robot = new java.awt.Robot();
        robot.setAutoDelay(20);
        BufferedImage main = robot.createScreenCapture(TITLE);
        System.out.println("ready");
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (int i = 0; i < 2; i++) {
            String[] xy = in.readLine().split(" ");
            click(robot, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
        }
        BufferedImage first = waitForTitle(robot, main, null);
        choose(robot, src);
        waitForTitle(robot, main, first);
        choose(robot, dst);
    }

    private static BufferedImage waitForTitle(java.awt.Robot robot, BufferedImage main, BufferedImage previous) throws Exception {
        for (int i = 0; i < 600; i++) {
            Thread.sleep(100);
            BufferedImage now = robot.createScreenCapture(TITLE);
            if (!same(now, main) && (previous == null || !same(now, previous))) {
                // let the dialog finish drawing
                Thread.sleep(1500);
                return robot.createScreenCapture(TITLE);
            }
        }
        throw new IllegalStateException("no folder dialog appeared");
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Leaves the dialog's "Recent" view by opening the working folder from the side bar, types the
     * folder into the location field and presses "Open".
     */
    private static void choose(java.awt.Robot robot, String dir) throws Exception {
        click(robot, 140, 243);
        Thread.sleep(500);
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_L);
        robot.keyRelease(KeyEvent.VK_L);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        Thread.sleep(300);
        for (char c : dir.toCharArray()) {
            typeChar(robot, c);
        }
        Thread.sleep(800);
        click(robot, 1139, 907);
    }

    private static void click(java.awt.Robot robot, int x, int y) {
        robot.mouseMove(x, y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }

    private static void typeChar(java.awt.Robot robot, char c) {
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

    static <T> T onFx(int seconds, FxCall<T> call) throws Exception {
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
        if (!done.await(seconds, TimeUnit.SECONDS)) {
            throw new IllegalStateException("FX thread did not answer");
        }
        if (err.get() != null) {
            throw err.get();
        }
        return res.get();
    }
}
