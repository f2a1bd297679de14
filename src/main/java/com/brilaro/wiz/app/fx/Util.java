/*
 * Static helpers for the JavaFX app: an OS check, saving and loading a single object as JavaBeans
 * XML, an error dialog that shows a throwable's stack trace, and a one-character marker for each
 * tree entry status. read is the tolerant counterpart to write. A file written by write can be
 * read back, while a missing or unreadable file yields the caller's default instead of an error.
 */
package com.brilaro.wiz.app.fx;

import com.brilaro.wiz.tree.TreeEntryStatus;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.slf4j.LoggerFactory;

import std.Panic;

public class Util {


    /**
     * Mac detection rests only on the os.name prefix; if the property is missing, the result is
     * false.
     */
    public static boolean isOSX() {
        String osName = System.getProperty("os.name");
        if (osName != null) {
            return osName.startsWith("Mac");
        }

        return false;
    }

    /**
     * Overwrites the file with the XML form of ser. The encoder is closed before the stream, since
     * try resources close in reverse order. An IOException from opening or closing becomes an
     * unchecked Panic.
     */
    public static void write(File file, Object ser) {
        try (FileOutputStream out = new FileOutputStream(file);
             XMLEncoder enc = new XMLEncoder(out)) {
            enc.writeObject(ser);
        } catch (IOException e) {
            throw new Panic(e);
        }
    }

    /**
     * Returns defVal when the file is absent, when it decodes to null, or when any exception
     * occurs while opening or decoding; such exceptions are logged as a warning. The cast to T is
     * unchecked, so a stored object of another type surfaces only at the caller, as a
     * ClassCastException.
     */
    public static <T> T read(File file, T defVal) {
        if (!file.exists()) {
            return defVal;
        }
        try (FileInputStream in = new FileInputStream(file);
             XMLDecoder dec = new XMLDecoder(in)) {
            Object v = dec.readObject();
            if (v == null) {
                return defVal;
            }
            return (T) v;
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(Util.class).warn("failed to load: ", e);
        }
        return defVal;
    }

    /**
     * Prints and logs the throwable, then blocks in showAndWait until the user closes the dialog.
     * It therefore has to run on the JavaFX application thread, which is why WizApp posts it with
     * Platform.runLater.
     */
    public static void showErrDlg(Throwable e) {
        e.printStackTrace();
        LoggerFactory.getLogger(Util.class).warn("failed ", e);
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Whoops!");
        alert.setHeaderText("Whoops, something’s not right, the app stopped unexpectedly!");
        alert.setContentText("We want to fix this so it doesn’t happen again.  Please write a short description of what occurred.  It’s also useful if you provide your email so we can contact you for further diagnostics (if required), and we’ll let you know once it’s resolved. Not to worry, we will not use your email for marketing.\n\nThanks so much for using our app and for working with us to make it even better!\nAcme Development Team");

// Create expandable Exception.
        StringWriter sw = new StringWriter();
        // The full stack trace is rendered to a string through a PrintWriter over a StringWriter.
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String exceptionText = sw.toString();

        Label label = new Label("The exception stacktrace was:");

        TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        // Unbounded max sizes and ALWAYS grow priorities let the text area fill the expanded
        // section when the dialog is resized.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);

// Set expandable Exception into the dialog pane.
        alert.getDialogPane().setExpandableContent(expContent);

        alert.showAndWait();
    }

    /**
     * Maps each of the four statuses to a one-character display marker; any other value reaches
     * the Panic after the switch.
     */
    public static String getActionSymbol(TreeEntryStatus status){
        switch (status){
            case Modified:
                return "…";
            case Added:
                return "+";
            case Removed:
                return "-";
            case Unchanged:
                return " ";
        }

        throw new Panic();
    }
}
