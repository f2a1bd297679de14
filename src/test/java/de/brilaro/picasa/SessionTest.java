package de.brilaro.picasa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.brilaro.core.json.JSONObject;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import std.Result;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionTest {
    private PicasaStandIn mServer;
    private String mBase;

    @Before
    public void setUp() throws IOException {
        mServer = new PicasaStandIn();
        mBase = mServer.getBase();
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    private Session session(String accessToken) {
        PicasaClient client = new PicasaClient("app", "secret", "https://app.example/cb", PicasaClient.Scope.PICASA_READ,
                PicasaClient.ResponseType.CODE);
        PicasaToken token = new PicasaToken(new JSONObject("{\"access_token\": \"" + accessToken + "\", \"refresh_token\": \"r\"}"));
        return new Session(Service.create(client), token, new Endpoint(mBase));
    }

    @Test
    public void walksAlbumsAndPhotos() {
        Session s = session("good");
        Folder root = s.getRootNode().assertOk().get();
        List<Node> albums = root.getEntries();
        assertEquals(2, albums.size());
        assertEquals("Summer", albums.get(0).getTitle());

        Folder album = (Folder) s.getNode(albums.get(0).getUrl()).assertOk().get();
        assertEquals(Node.NodeKind.ALBUM, album.getKind());
        assertEquals(2, album.getPhotoCount());
        File p = (File) album.getEntries().get(0);
        assertEquals(640, p.getWidth());
        assertTrue(p.getContentUrl().endsWith("/img/11.jpg"));

        File photo = (File) s.getNode(p.getUrl()).assertOk().get();
        assertEquals("Cam", photo.getMetaData().getExif().get("make"));
        assertEquals(1400000000000L, photo.getMetaData().getTakenAt());
    }

    @Test
    public void listsAnAlbumWithEntriesOfOtherKinds() {
        Folder album = new Folder(session("good"), new JSONObject("{\"entry\": ["
                + "{\"category\": [{\"term\": \"http://schemas.google.com/photos/2007#tag\"}]},"
                + "{\"category\": [{\"term\": \"http://schemas.google.com/photos/2007#photo\"}]}]}"), mBase);
        assertEquals(1, album.getEntries().size());
    }

    @Test
    public void mapsFailuresToPicasaErrors() {
        Result<Folder, PicasaErr> denied = session("bad").getRootNode();
        assertEquals(PicasaErrorType.InvalidAuthToken, denied.getErr().getType());
        Result<Node, PicasaErr> missing = session("good").getNode(mBase + "/feed/api/user/default/albumid/9?alt=json");
        assertEquals(PicasaErrorType.ResourceNotFound, missing.getErr().getType());
        assertEquals(PicasaErrorType.ResourceNotFound, session("good").getNode("albumid/1").getErr().getType());
        // a folder feed asked for as a photo
        Result<Node, PicasaErr> wrongKind = session("good").getNode(mBase + "/feed/api/user/default/albumid/1?alt=json",
                Node.NodeKind.PHOTO, -1, -1);
        assertEquals(PicasaErrorType.Other, wrongKind.getErr().getType());
    }
}
