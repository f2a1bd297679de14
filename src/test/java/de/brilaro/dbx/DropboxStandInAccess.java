package de.brilaro.dbx;

/**
 * Starts the Dropbox stand-in for tests of other packages and points the service at it.
 */
public final class DropboxStandInAccess {
    private DropboxStandInAccess() {
    }

    public static AutoCloseable start(String token, int pageSize, String folder, String... files) throws Exception {
        DropboxStandIn server = new DropboxStandIn(token, pageSize);
        for (String f : files) {
            server.file(folder, f, f.length());
        }
        DbxService.setEndpoints(server.getApiBase(), "https://auth.example/authorize", server.getApiBase() + "token");
        return () -> {
            server.close();
            DbxService.setEndpoints("https://api.dropboxapi.com/2/", "https://www.dropbox.com/oauth2/authorize",
                    "https://api.dropboxapi.com/oauth2/token");
        };
    }
}
