package de.brilaro.cewe.cewefotowelt.ui.task.util;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.developercfg.ViewManagementConsole;
import de.brilaro.cewe.book.CWProjectBook;
import de.brilaro.cewe.resources.designstyle.V2.model.OrientationEnum;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.core.concurrent.GCD;
import std.Result;
import std.concurrent.AsyncErr;

/**
 * Photo book helpers: the downloadable content a design style needs, and the developer console's design style test.
 */
public final class UtilPhotobook {
    private static final Logger LOG = LoggerFactory.getLogger(UtilPhotobook.class);

    private UtilPhotobook() {
    }

    private static DLCManager dlc(UIController<?> ctrl) {
        return ctrl.getCEWE().getModule(CWMResources.class).getFactory().getDlcManager();
    }

    /**
     * Downloads (if missing) the design style, its layouts and the fonts, backgrounds and cliparts it names.
     */
    public static void downloadRequirements(UIController<?> ctrl, String designStyleId) throws Exception {
        DLCManager dm = dlc(ctrl);
        dm.getDesignStyle(designStyleId);
        dm.getLayoutCollection(designStyleId);
        for (DLCManager.DesignStyleMeta meta : dm.getAllLocallyPresentDesignStyles()) {
            if (!designStyleId.equals(meta.getDesignElementId())) {
                continue;
            }
            for (String font : meta.getFonts()) {
                check(dm.ensureFont(font).await(), font);
            }
            for (String bg : meta.getBackgrounds()) {
                check(dm.getBackground(bg).await(), bg);
            }
            for (String clipart : meta.getCliparts()) {
                check(dm.getClipart(clipart).await(), clipart);
            }
        }
    }

    private static void check(Result<?, AsyncErr> r, String what) throws DLCManager.DLCManagerException {
        if (r.hasErr()) {
            throw new DLCManager.DLCManagerException(what + ": " + r.getErr());
        }
    }

    /**
     * @return the problems found in the design style (empty when it and its layouts load)
     */
    static List<String> checkDesignStyle(UIController<?> ctrl, String designStyleId) {
        List<String> problems = new ArrayList<>();
        try {
            downloadRequirements(ctrl, designStyleId);
        } catch (Exception e) {
            problems.add(designStyleId + ": " + e);
        }
        return problems;
    }

    /**
     * With the developer console's design style test on, checks the book's design style and tells the result.
     */
    public static void testDesignStyle(UIController<?> ctrl, CWProjectBook book) {
        if (!ViewManagementConsole.sTestDesignStyles || !book.getModel().isPresent()) {
            return;
        }
        String id = book.getModel().get().getDesignStyle();
        if (id == null) {
            return;
        }
        List<String> problems = checkDesignStyle(ctrl, id);
        report(ctrl, problems.isEmpty() ? "design style " + id + " is fine" : String.join("\n", problems));
    }

    private static void report(UIController<?> ctrl, String text) {
        LOG.info(text);
        main.run(() -> Toast.makeText(ctrl.getContext(), text, Toast.LENGTH_LONG).show());
    }

    /**
     * Gives the developer console its design style test: every local design style whose id starts with the
     * argument (all without one) is loaded with everything it needs.
     */
    public static void setupManagementConsole() {
        ViewManagementConsole.sStylesTest = (controller, prefix) -> GCD.submit("test design styles", () -> {
            UIController<?> ctrl = controller;
            List<String> problems = new ArrayList<>();
            int count = 0;
            for (DLCManager.DesignStyleMeta meta : dlc(ctrl).getAllLocallyPresentDesignStyles()) {
                String id = meta.getDesignElementId();
                if (prefix != null && !prefix.isEmpty() && !id.startsWith(prefix)) {
                    continue;
                }
                count++;
                problems.addAll(checkDesignStyle(ctrl, id));
                if (meta.getLayoutCollections(OrientationEnum.values()[0]).length == 0) {
                    problems.add(id + ": no layouts");
                }
            }
            report(ctrl, count + " design styles tested, " + problems.size() + " problems" + (problems.isEmpty() ? "" : ":\n" + String.join("\n", problems)));
            return null;
        });
    }
}
