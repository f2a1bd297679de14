/*
 * JavaFX window made of a split pane: a bookmark list on the left and a detail area that shows the
 * repository chosen through showRepository. Opened repositories are cached per folder in
 * openRepos, and every access synchronizes on that map, so ensureOpen opens a folder only once
 * until remove destroys it. start creates the settings folder under the user home and builds the
 * menus, including a repair action that runs a full history rebuild from one chosen folder into
 * another. It also installs a default uncaught-exception handler that shows the error dialog on
 * the FX thread.
 */
package com.brilaro.wiz.app.fx;

import com.brilaro.wiz.Options;
import com.brilaro.wiz.Repair;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.app.fx.task.bookmark.ViewBookmarks;
import com.brilaro.wiz.app.fx.task.commits.ViewRepository;

import io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.slf4j.LoggerFactory;

import std.Panic;

public class WizApp extends Application {

    /**
     * Content of the detail pane: an empty StackPane at first, which showRepository swaps for a
     * repository view.
     */
    private Node currentView;
    private SplitPane splitPane;
    /**
     * Opened repositories keyed by folder; reads and writes all happen while synchronized on this
     * map.
     */
    private final Map<File, Wiz> openRepos = new HashMap<>();
    private final Resources resources = new Resources();
    private File folderHome;
    public static void main(String[] args) {
        launch(args);
    }

    public Resources getResources() {
        return resources;
    }


    /**
     * Opens the folder if needed, then replaces the detail pane. The old view is removed and the
     * new ViewRepository is appended at the end, so it stays after the bookmarks pane.
     */
    public void showRepository(File folder) {
        synchronized (openRepos) {
            ensureOpen(folder);
            Wiz wiz = openRepos.get(folder);
            if (currentView != null) {
                splitPane.getItems().remove(currentView);
            }
            currentView = new ViewRepository(this, wiz);
            splitPane.getItems().add(currentView);
        }


    }

    /**
     * Only the first call for a folder opens it; later calls find it in the map. On an IOException
     * nothing is stored, and the error is rethrown as a Panic.
     */
    public void ensureOpen(File folder) {
        synchronized (openRepos) {
            Wiz wiz = openRepos.get(folder);
            if (wiz == null) {
                try {
                    wiz = Wiz.createOrOpen(folder);
                    openRepos.put(folder, wiz);
                } catch (IOException e) {
                    throw new Panic(e);
                }
            }
        }
    }

    /**
     * Removing a folder that is not open does nothing. An open one is destroyed and forgotten, so
     * a later ensureOpen opens a new instance.
     */
    public void remove(File folder) {
        synchronized (openRepos) {
            Wiz removed = openRepos.remove(folder);
            if (removed != null) {
                removed.destroy();
            }
        }
    }

    @Override
    public void start(Stage primaryStage) throws Files.AccessDeniedException {
        // Settings live in .wizconfig under the user home; mkdirs may throw the
        // AccessDeniedException that start declares.
        folderHome = new File(System.getProperty("user.home"),".wizconfig");
        Files.mkdirs(folderHome);

        primaryStage.setTitle("Wiz 0.1.0 Alpha");

        Menu file = new Menu("File");
        Menu repair = new Menu("Repair");
        MenuItem fourceAllRebuild = new MenuItem("full history rebuild");
        repair.getItems().add(fourceAllRebuild);

        // Two directory dialogs run in order, and cancelling either one stops before any repair.
        // The repair then runs on the FX thread with default V1 options; an IOException is only
        // logged.
        fourceAllRebuild.setOnAction(event -> {
            DirectoryChooser dir = new DirectoryChooser();
            dir.setTitle("please choose the source wiz repository");
            File srcHome = dir.showDialog(null);
            if (srcHome == null) {
                return;
            }
            dir = new DirectoryChooser();
            dir.setTitle("please choose the destination where the repaired file is placed");
            File destHome = dir.showDialog(null);
            if (destHome == null) {
                return;
            }

            Repair r = new Repair(srcHome, destHome);
            try {
                r.repair(Options.OptionsBuilder.createDefaultV1().create(),Repair.RepairMode.FULL_HISTORY_REBUILD);
            } catch (IOException e) {
                LoggerFactory.getLogger(this.getClass()).error("failed to repair",e);
            }
        });


        Menu help = new Menu("Help");
        MenuItem newProject = new MenuItem("hallo");
        file.getItems().add(newProject);

        MenuBar menuBar = new MenuBar();
        menuBar.getMenus().addAll(file, repair, help);
        // On macOS the menu bar moves into the system menu bar instead of staying inside the
        // window.
        if (Util.isOSX()) {
            menuBar.setUseSystemMenuBar(true);
        }

        currentView = new StackPane();
        splitPane = new SplitPane();

        //workflow: master / detail views
        splitPane.getItems().add(new ViewBookmarks(this));
        splitPane.getItems().add(currentView);
        // Divider positions are fractions of the pane width; the first one puts the divider at 30
        // percent.
        splitPane.setDividerPositions(new double[]{.3, .6});

        BorderPane rootPanel = new BorderPane(splitPane);
        rootPanel.setTop(menuBar);
        Scene scene = new Scene(rootPanel, 800, 600);
        primaryStage.setScene(scene);
        // Focus changes of the window are forwarded only while a ViewRepository is shown.
        primaryStage.focusedProperty().addListener((prop, oldval, newval) -> {
            if (currentView instanceof ViewRepository) {
                ((ViewRepository) currentView).onStageFocusChanged(newval);
            }
        });
        primaryStage.show();

        // Uncaught exceptions from any thread end up in the error dialog. The dialog is posted
        // with runLater because it must be built and shown on the FX thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Platform.runLater(() -> Util.showErrDlg(e));
        });

    }

    /**
     * Null until start has run, because start is what sets it.
     */
    public File getFolderHome(){
        return folderHome;
    }
}
