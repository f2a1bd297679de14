package de.brilaro.android.sourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.brilaro.datasource.androidresource.DataSourceAndroidRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import de.brilaro.android.sourcemanager.BaseSources.SourceAlbums;
import de.brilaro.android.sourcemanager.BaseSources.SourceCameraRoll;
import de.brilaro.android.sourcemanager.BaseSources.SourceExplorer;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

/**
 * SourceManager registers sources and finds them by id; DataSourceAndroidRes serves the app's
 * drawables.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SourceManagerTest {

    @Test
    public void registersSourcesAndFindsThemById() {
        ISourceManager sm = SourceManager.init();
        List<String> ids = new ArrayList<>();
        for (ISourceManager.ISource s : sm.getSources()) {
            ids.add(s.getId());
        }
        // the registry is the process's: the app's start adds its further photo sources (cloud,
        // online assets, ...) behind the device's
        assertEquals(List.of(SourceAlbums.ID, SourceCameraRoll.ID, SourceExplorer.ID), ids.subList(0, 3));
        assertEquals("mediastore", SM.get().getSourceBySourceId(SourceAlbums.ID).get().getDataSourceId());

        SourceExplorer extra = new SourceExplorer() {
            @Override
            public String getId() {
                return "SourceOther";
            }
        };
        sm.addSource(extra);
        assertTrue(sm.getSourceBySourceId("SourceOther").isPresent());
        sm.removeSourceBySourceId("SourceOther");
        assertFalse(sm.getSourceBySourceId("SourceOther").isPresent());
    }

    @Test
    public void androidResServesTheAppsDrawables() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataSourceAndroidRes res = new DataSourceAndroidRes(ctx, 2475L, "2475", de.brilaro.android.core.R.drawable.class, null);
        SourceManager.init();
        SourceManager.getDSP().add(res);

        Result<List<DTO>, DSErr> list = DS.list(res, Id.create(DataSourceAndroidRes.ID, "drawable"));
        List<String> names = new ArrayList<>();
        for (DTO d : list.get()) {
            names.add(d.get(DTDisplayName.class).get());
        }
        assertTrue(names.contains("ic_arrow_back_white"));

        Result<byte[], DSErr> bytes = SourceManager.getDSP().readBytes(Id.create(DataSourceAndroidRes.ID, "drawable", "ic_arrow_back_white"));
        assertTrue(bytes.get().length > 0);
        assertTrue(SourceManager.getDSP().readBytes(Id.create(DataSourceAndroidRes.ID, "drawable", "missing")).hasErr());
    }
}
