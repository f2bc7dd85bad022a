package com.pelvevik.trivia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

//Blocking HTTP(S) calls to the server; callers run them on background threads. The jwt goes in
//the header "Authorization: Bearer <jwt>", left out when the jwt is empty.
public class WebRequest {

    //GET the url and return the response body, or "" on failure
    public String get(String url, String jwt) {
        return sendRequest(url, 1, null, jwt);
    }

    //method 2 POSTs the params form-encoded in UTF-8, any other method GETs; returns the body, or "" on failure
    public String sendRequest(String url, int method, HashMap<String, String> params, String jwt) {
        try {
            // Spaces (the leaderboard's timestamp segment) are escaped as the device's URL handling does.
            HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            connection.setReadTimeout(19000);
            connection.setConnectTimeout(19000);
            if (jwt != null && !jwt.equals("")) {
                connection.setRequestProperty("Authorization", "Bearer " + jwt);
            }
            if (method == 2) {
                StringBuilder query = new StringBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        if (query.length() > 0)
                            query.append("&");
                        query.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                        query.append("=");
                        query.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
                    }
                }
                byte[] body = query.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }
            // An error status still carries the server's JSON answer (success and reason).
            InputStream is = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (is == null)
                return "";
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                result.write(buffer, 0, read);
            }
            is.close();
            connection.disconnect();
            return result.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
