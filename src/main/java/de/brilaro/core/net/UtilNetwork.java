package de.brilaro.core.net;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UtilNetwork {

    private UtilNetwork() {
    }

    /**
     * @return the decoded query parameters; for a repeated name the first value
     */
    public static Map<String, String> getQueryParameters(URI uri) {
        return parseQuery(uri.getRawQuery());
    }

    public static Map<String, String> getQueryParameters(URL url) {
        return parseQuery(url.getQuery());
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.putIfAbsent(name, value);
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * @param ipv4 true for the IPv4 addresses, false for all
     * @return the addresses of the up, non-loopback network interfaces
     */
    public static List<String> getIPAddresses(boolean ipv4) throws SocketException {
        List<String> list = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                String s = a.getHostAddress();
                if (ipv4 && s.contains(":")) {
                    continue;
                }
                list.add(s);
            }
        }
        return list;
    }

    /**
     * @return true if the text is an absolute URL with a known protocol
     */
    public static boolean isURL(String s) {
        if (s == null) {
            return false;
        }
        try {
            new URL(s).toURI();
            return true;
        } catch (MalformedURLException | URISyntaxException e) {
            return false;
        }
    }
}
