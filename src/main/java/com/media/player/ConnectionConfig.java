package com.media.player;

import android.net.Uri;

/**
 * Where a connection goes, read from the stream URL. For rtmp://host:port/app/stream the first
 * path segment is the application and the rest, query included, the stream; for
 * http(s)://host:port/path the whole path without its leading slash is the stream. user and
 * password come from the URL's user info.
 */
class ConnectionConfig {

    String url;

    String host;

    int port;

    boolean secure;

    String app;

    String stream;

    String user;

    String password;

    ConnectionConfig(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || uri.getHost() == null) {
            throw new IllegalArgumentException("Not a stream URL: " + url);
        }
        this.url = url;
        host = uri.getHost();
        secure = scheme.equalsIgnoreCase("https");
        port = uri.getPort();
        if (port == -1) {
            port = scheme.equalsIgnoreCase("rtmp") ? 1935 : (secure ? 443 : 80);
        }

        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            user = (colon == -1) ? userInfo : userInfo.substring(0, colon);
            password = (colon == -1) ? null : userInfo.substring(colon + 1);
        }

        String path = uri.getEncodedPath();
        if (path == null) {
            path = "";
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String query = (uri.getEncodedQuery() != null) ? "?" + uri.getEncodedQuery() : "";

        if (scheme.equalsIgnoreCase("rtmp")) {
            int slash = path.indexOf('/');
            app = (slash == -1) ? path : path.substring(0, slash);
            stream = ((slash == -1) ? "" : path.substring(slash + 1)) + query;
        } else {
            stream = path + query;
        }
    }
}
