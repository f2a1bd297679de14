package com.brilaro.wiz.app.fx.task.bookmark;

import com.brilaro.wiz.app.fx.Util;
import com.brilaro.wiz.app.fx.WizApp;

import java.io.File;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * The bookmarked repository folders, kept in bookmarks.xml of the app's config folder. Selecting
 * one shows it as the repository view.
 */
public class ViewBookmarks extends VBox {
    private final WizApp app;
    private final ListView<String> list = new ListView<>();
    private final File file;

    public ViewBookmarks(WizApp app) {
        this.app = app;
        this.file = new File(app.getFolderHome(), "bookmarks.xml");
        setSpacing(4);
        setPadding(new Insets(28, 4, 4, 4));

        ArrayList<String> stored = Util.read(file, new ArrayList<>());
        list.getItems().setAll(stored);
        VBox.setVgrow(list, Priority.ALWAYS);
        list.getSelectionModel().selectedItemProperty().addListener((prop, oldVal, newVal) -> {
            if (newVal != null) {
                app.showRepository(new File(newVal));
            }
        });

        Button add = new Button("Add…");
        add.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("please choose a wiz repository");
            File dir = chooser.showDialog(getScene() == null ? null : getScene().getWindow());
            if (dir != null) {
                addBookmark(dir);
            }
        });
        Button remove = new Button("Remove");
        remove.setOnAction(e -> {
            String sel = list.getSelectionModel().getSelectedItem();
            if (sel != null) {
                list.getItems().remove(sel);
                app.remove(new File(sel));
                save();
            }
        });

        getChildren().addAll(new Label("Bookmarks"), list, new HBox(4, add, remove));
    }

    public void addBookmark(File folder) {
        String path = folder.getAbsolutePath();
        if (!list.getItems().contains(path)) {
            list.getItems().add(path);
            save();
        }
        list.getSelectionModel().select(path);
    }

    public ListView<String> getList() {
        return list;
    }

    private void save() {
        Util.write(file, new ArrayList<>(list.getItems()));
    }
}
