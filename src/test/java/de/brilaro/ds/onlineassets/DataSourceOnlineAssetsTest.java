package de.brilaro.ds.onlineassets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.brilaro.core.json.JSONObject;

import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTTags;
import std.datasource.abstractions.dao.Id;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataSourceOnlineAssetsTest {
    private OnlineAssetsTestServer mServer;

    @Before
    public void setUp() throws IOException {
        mServer = new OnlineAssetsTestServer();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    @Test
    public void readsDesignElementsOfTheApi() {
        CWClient client = new CWClient(7, 5002013, "de", 3);
        client.setAlternateAPILink(mServer.getApiBase());
        DataSourceOnlineAssets ds = new DataSourceOnlineAssets(client);

        List<DTO> found = DS.list(ds, std.datasource.abstractions.ds.DSQuery.Query.create(
                std.datasource.abstractions.ds.DSQuery.ProjectionBuilder.all(),
                std.datasource.abstractions.ds.DSQuery.FilterBuilder.declare().where(std.datasource.abstractions.dao.DTId.class)
                        .is(Id.create(DataSourceOnlineAssets.ID, "designElements", "42")).finish(),
                std.datasource.abstractions.ds.DSQuery.SortingBuilder.none())).assertOk().get();
        assertEquals(1, found.size());
        assertEquals("Summer", found.get(0).get(DTDisplayName.class).assertOk().get());
        assertTrue(found.get(0).get(DTTags.class).assertOk().get().contains(FeaturesOnlineAssets.MULTICOLOR.getValue()));
        assertTrue(mServer.getLastQuery().contains("clientid=7") && mServer.getLastQuery().contains("keyaccount=3"));

        // the category lists the element; the element its three portrait previews, which read as images
        assertEquals("Seasons", DS.list(ds, Id.create(DataSourceOnlineAssets.ID)).assertOk().get().get(0).get(DTDisplayName.class).assertOk().get());
        List<DTO> styles = DS.list(ds, Id.create(DataSourceOnlineAssets.ID, "7", "cwbook")).assertOk().get();
        assertEquals(Id.create(DataSourceOnlineAssets.ID, "designElements", "42"), styles.get(0).get(DTId.class).assertOk().get());
        assertTrue(mServer.getLastQuery().contains("product=cwbook"));
        assertEquals(3, DS.list(ds, Id.create(DataSourceOnlineAssets.ID, "designElements", "42")).assertOk().get().size());
        Id preview = Id.create(DataSourceOnlineAssets.ID, "designElements", "42", "PORTRAIT", "2");
        assertEquals("Summer", DS.get(ds, preview).assertOk().get().get(DTDisplayName.class).assertOk().get());
        assertEquals("png-42", new String(DS.readBytes(ds, preview).assertOk().get(), java.nio.charset.StandardCharsets.UTF_8));
        // a preview beyond the element's count, or of an orientation it has none of, is not there
        assertTrue(DS.get(ds, Id.create(DataSourceOnlineAssets.ID, "designElements", "42", "PORTRAIT", "3")).hasErr());
        assertTrue(DS.get(ds, Id.create(DataSourceOnlineAssets.ID, "designElements", "42", "SQUARE", "0")).hasErr());
        assertEquals(DSErr.DSErrType.ResourceNotFound, DS.list(ds, Id.create(DataSourceOnlineAssets.ID, "8", "cwbook")).getErr().getType());

        DesignElement e = new DesignElement(new JSONObject("{\"articles\": [{\"id\": 5}], \"tags\": [\"style_preview_count-square-2\", \"x\"]}"));
        assertEquals("5", e.getArticles().get(0).getId());
        assertEquals("[style_preview_count-square-2]", e.getStylePreviewCounts().toString());

        assertEquals(DSErr.DSErrType.UnsupportedIsolationLevel,
                ds.execute(DataSource.IsolationLevel.Serializable, tx -> std.Result.none()).getErr().getType());
    }
}
