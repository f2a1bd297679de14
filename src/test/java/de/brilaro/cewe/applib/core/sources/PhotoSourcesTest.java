package de.brilaro.cewe.applib.core.sources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.xtci.model.ServiceApiResource;
import de.brilaro.dbx.DbxService;
import de.brilaro.dbx.DropboxStandIn;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import de.brilaro.cewe.cmp.CWVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import std.datasource.DS;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSAuthenticationToken;

import standin.CloudStandIn;

/**
 * The file picker's photo sources, registered with the source manager as the app does: each
 * logs in the way its login view does, then lists its folders (and delivers the picked photo).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhotoSourcesTest {

    /** the entries' names, as the picker shows them (display name, else the id's last segment) */
    private static List<String> names(List<DTO> dtos) {
        List<String> names = new ArrayList<>();
        for (DTO dto : dtos) {
            names.add(dto.get(DTDisplayName.class, dto.get(DTId.class).get().getLastSegment()));
        }
        return names;
    }

    @Test
    public void sourcesListAndDeliverPhotos() throws Exception {
        SourceManager.init();
        try {
            listAndDeliver();
        } finally {
            // the source manager is the process's: leave it as the app's start made it
            for (ISourceManager.ISource source : new ArrayList<>(SM.get().getSources())) {
                if (source instanceof SourceSmb || source instanceof SourceCWCloud || source instanceof SourceDropbox) {
                    ((SourceManager) SM.get()).removeSourceBySourceId(source.getId());
                    SM.getDSP().remove(source.getDataSourceId());
                }
            }
        }
    }

    private void listAndDeliver() throws Exception {

        // SMB share: a real samba server; the login view's host, user and password go to the data source
        try (Samba samba = new Samba()) {
            Files.write(samba.share.toPath().resolve("beach.jpg"), "jpeg-bytes".getBytes(StandardCharsets.UTF_8));
            SourceSmb smb = new SourceSmb();
            ((SourceManager) SM.get()).addSource(smb);
            ISourceManager.ISource source = SM.get().getSourceBySourceId(SourceSmb.ID).get();
            DataSource ds = source.getDataSource();
            ds.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSAuthenticationServer.class)
                    .ifOk(auth -> auth.updateAuthentication(samba.host(), "guest", null, true))).assertOk();
            List<DTO> photos = DS.list(ds, Id.create(ds.getId(), "photos")).get();
            assertEquals(List.of("beach.jpg"), names(photos));
            Id picked = photos.get(0).get(DTId.class).get();
            assertArrayEquals("jpeg-bytes".getBytes(StandardCharsets.UTF_8), SM.getDSP().readBytes(picked).get());
        }

        // cloud: the login view's user and password with the client config the source sends
        try (CloudStandIn cloud = new CloudStandIn()) {
            cloud.photos.put("ph1", new Object[]{"dune.jpg", "dune-bytes".getBytes(StandardCharsets.UTF_8), "0a1b"});
            ((SourceManager) SM.get()).addSource(new SourceCWCloud(RuntimeEnvironment.getApplication(), new ServiceApiResource()));
            ISourceManager.ISource source = SM.get().getSourceBySourceId(SourceCWCloud.ID).get();
            DataSource ds = source.getDataSource();
            Map<String, String> config = new HashMap<>();
            config.put(DataSourceCeweMyPhotos.AUTH_API_KEY, "key");
            config.put(DataSourceCeweMyPhotos.AUTH_LOCALIZED_CLIENT_NAME, "Android MPS");
            config.put(DataSourceCeweMyPhotos.AUTH_DEVICE_NAME, "phone");
            config.put(DataSourceCeweMyPhotos.AUTH_VERSION, CWVersion.createTest().toString());
            config.put(DataSourceCeweMyPhotos.AUTH_TRADING_PARTNER_ID, "1");
            config.put(DataSourceCeweMyPhotos.AUTH_DISCOVERY_URL, cloud.discoveryUrl());
            ds.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSAuthenticationToken.class)
                    .ifOk(auth -> auth.updateRootAuthentication("anna", "secret", config))).assertOk();
            List<DTO> folders = DS.list(ds, source.getRootDirectory()).get();
            assertEquals(List.of(DataSourceCeweMyPhotos.ORPHANED_PHOTOS_ID), List.of(folders.get(0).get(DTId.class).get()));
            List<DTO> photos = DS.list(ds, DataSourceCeweMyPhotos.ORPHANED_PHOTOS_ID).get();
            assertEquals(List.of("dune.jpg"), names(photos));
            Id picked = photos.get(0).get(DTId.class).get();
            assertArrayEquals("dune-bytes".getBytes(StandardCharsets.UTF_8), SM.getDSP().readBytes(picked).get());
        }

        // Dropbox: the token its authorization page hands out (through the login's redirect)
        try (DropboxStandIn dropbox = new DropboxStandIn("tok-9", 50)) {
            dropbox.file("/Photos", "lake.jpg", 9);
            DbxService.setEndpoints(dropbox.getApiBase(), "https://auth.example/authorize", dropbox.getApiBase() + "token");
            ((SourceManager) SM.get()).addSource(new SourceDropbox(RuntimeEnvironment.getApplication(), new ServiceApiResource()));
            ISourceManager.ISource source = SM.get().getSourceBySourceId(SourceDropbox.ID).get();
            DataSource ds = source.getDataSource();
            DSAuthenticationOAuth2.Client client = new DSAuthenticationOAuth2.Client(DSAuthenticationOAuth2.AuthorizationFlow.Code,
                    "app", "secret", new URL("https://app.example/cb"), new HashMap<>());
            DSAuthenticationOAuth2.Token token = new DSAuthenticationOAuth2.Token("tok-9", "bearer", Collections.singletonMap("uid", "1"));
            ds.execute(DataSource.IsolationLevel.None, tx -> tx.getAbstraction(DSAuthenticationOAuth2.class)
                    .ifOk(auth -> auth.oauthUpdateAuthentication(client, token, true))).assertOk();
            assertEquals(List.of("lake.jpg"), names(DS.list(ds, Id.create(ds.getId(), "photos")).get()));
        } finally {
            DbxService.setEndpoints("https://api.dropboxapi.com/2/", "https://www.dropbox.com/oauth2/authorize",
                    "https://api.dropboxapi.com/oauth2/token");
        }
    }
}
