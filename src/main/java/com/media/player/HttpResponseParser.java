/*
 * Incrementally parses HTTP/1.x or ICY response headers from raw received bytes. consume drives a
 * state machine: INTERLEAVED waits for a response prefix at the start of the data, STATUS_LINE and
 * HDR_LINE read CRLF-terminated lines, and BODY skips Content-Length bytes. Header values go into
 * the headers map under upper-cased names. The status, content type and icy-metaint are also kept
 * in fields for the getters. State survives between calls, and consume reports how many bytes it
 * used.
 */
package com.media.player;

import android.util.Log;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HttpResponseParser {
    enum ParseState {
        INTERLEAVED,
        STATUS_LINE,
        HDR_LINE,
        BODY
    }

    /**
     * Matched with find, so group 1 is the three-digit code and group 2 is the reason text.
     */
    private static final Pattern STATUS_PATTERN = Pattern.compile("(?:HTTP\\/1.\\d|ICY)\\s+(\\d\\d\\d)\\s+(.+)");
    /**
     * Group 1 is the name up to the colon, and group 2 is the value after at most one space.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("(\\S+):\\s?+(.*)");

    private HashMap<String, String> headers;
    private String statusText;
    private int statusCode;
    private int contentLength;
    private ParseState state;
    private boolean complete;

    private String contentType;
    private int icyMetaInt;

    HttpResponseParser() {
        state = ParseState.INTERLEAVED;
        headers = new HashMap<String, String>();
    }

    /**
     * Returns the collected character count plus 2 for the CRLF, or -1 when no CRLF appears before
     * limit; a CR is never appended. For "OK\r\n" it appends "OK" and returns 4.
     */
    private int readLine(byte[] data, int offset, int limit, StringBuilder output) {
        int result = -1;

        boolean cr = false;
        for (int i = offset; i < limit; i++) {
            if (cr && data[i] == '\n') {
                result = output.length() + 2;
                break;
            }
            if (data[i] == '\r') {
                cr = true;
            } else {
                output.append((char) data[i]);
                cr = false;
            }
        }
        return result;
    }

    /**
     * Splits a challenge parameter list on commas and stores each key=value item as PREFIX-KEY in
     * upper case, with quotes removed. Items without '=' or with an empty key are ignored. With
     * prefix WWW-Authenticate-Digest and realm="x", the entry is WWW-AUTHENTICATE-DIGEST-REALM
     * mapped to x.
     */
    private void storeAuthParams(String prefix, String s) {
        for (String item : s.split(",")) {
            int i = item.indexOf("=");
            if (i == -1) {
                continue;
            }
            String key = item.substring(0, i).trim();
            if (key.length() == 0) {
                continue;
            }
            key = (prefix + "-" + key).toUpperCase();
            String value = item.substring(i + 1).replace("\"", "").trim();
            headers.put(key.toUpperCase(), value);
        }
    }

    /**
     * On a match, statusCode and statusText are overwritten; otherwise they keep the values reset
     * in INTERLEAVED.
     */
    private boolean parseStatusLine(String s) {
        boolean result = false;
        Matcher m = STATUS_PATTERN.matcher(s);
        if (m.find()) {
            statusCode = Integer.parseInt(m.group(1));
            Log.d("HttpParser", "mStatusCode=" + statusCode);
            statusText = m.group(2);
            Log.d("HttpParser", "mStatusText=" + statusText);
            result = true;
        }
        return result;
    }

    /**
     * Returns false only when the line doesn't match HEADER_PATTERN or when icy-metaint isn't an
     * integer; consume treats false as a parse failure.
     */
    private boolean parseHeaderLine(String s) {
        boolean result = false;
        Matcher m = HEADER_PATTERN.matcher(s);
        if (m.find()) {
            result = true;
            String name = m.group(1).trim();
            String value = m.group(2).trim();
            if (name.equalsIgnoreCase("Content-length")) {
                contentLength = Integer.parseInt(value);
                Log.d("HttpParser", "mContentLength=" + contentLength);
            } else if (name.equalsIgnoreCase("WWW-Authenticate")) {
                // The scheme is the text before the first space; a value with no space is stored
                // only as the raw header below.
                int i = value.indexOf(" ");
                if (i != -1) {
                    String authType = value.substring(0, i);
                    String authParams = value.substring(i + 1).trim();
                    if (authType.equalsIgnoreCase("Digest")) {
                        storeAuthParams("WWW-Authenticate-Digest", authParams);
                    } else if (authType.equalsIgnoreCase("Basic")) {
                        storeAuthParams("WWW-Authenticate-Basic", authParams);
                    } else {
                        // no support of authentication systems other than Basic and Digest
                        Log.d("HttpParser", "unsupported auth scheme=" + authType);
                        // Returns before the generic put, so a header with another scheme is not
                        // stored in headers.
                        return true;
                    }
                }
            } else if (name.equalsIgnoreCase("content-type")) {
                contentType = value;
            } else if (name.equalsIgnoreCase("icy-metaint")) {
                try {
                    icyMetaInt = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            Log.v("HttpParser", name + ": " + value);
            // Names are upper-cased so lookups ignore case; a repeated header keeps only its last
            // value.
            headers.put(name.toUpperCase(), value);
        }
        return result;
    }

    /**
     * Reads four bytes from offset, so consume checks size >= 4 before calling it.
     */
    private boolean isHttpPrefix(byte[] b, int offset) {
        return b[offset] == 'H' && b[offset + 1] == 'T' && b[offset + 2] == 'T' && b[offset + 3] == 'P';
    }

    private boolean isIcyPrefix(byte[] b, int offset) {
        return b[offset] == 'I' && b[offset + 1] == 'C' && b[offset + 2] == 'Y';
    }

    /**
     * Returns the count of bytes used from data, or -1 after a bad status or header line. When it
     * stops mid-line, it returns the offset after the last complete line. When a response is
     * complete, it returns the offset just past the blank line or the body. For "HTTP/1.1 200
     * OK\r\n\r\n" it parses both lines and returns 17 + 2 = 19.
     */
    int consume(byte[] data, int size) {
        StringBuilder line = null;
        int offset = 0;
        int lineSize;
        int result = 0;
        while (size > 0) {
            switch (state) {
                case INTERLEAVED:
                    // read until HTTP response
                    statusCode = -1;
                    statusText = "";
                    headers.clear();
                    contentLength = 0;
                    if (size < 4) {
                        // With fewer than four bytes the prefix can't be tested, so result stays 0
                        // and nothing is consumed.
                        break;
                    }
                    if (isHttpPrefix(data, offset) || isIcyPrefix(data, offset)) {
                        state = ParseState.STATUS_LINE;
                        continue;
                    }
                    // Data that doesn't start with HTTP or ICY is left unconsumed. Here offset is
                    // always 0, because this state is only processed on the first pass of a call.
                    result = offset;
                    break;
                case STATUS_LINE:
                    line = new StringBuilder();
                    lineSize = readLine(data, offset, size, line);
                    if (-1 == lineSize) {
                        result = offset;
                        break;
                    }
                    offset += lineSize;
                    if (!parseStatusLine(line.toString())) {
                        Log.e("HttpParser", "unable to parse status line: " + line);
                        state = ParseState.INTERLEAVED;
                        result = -1;
                        break;
                    }
                    state = ParseState.HDR_LINE;
                    continue;
                case HDR_LINE:
                    line = new StringBuilder();
                    lineSize = readLine(data, offset, size, line);
                    if (-1 == lineSize) {
                        result = offset;
                        break;
                    }
                    offset += lineSize;
                    // A non-empty line is a header, and the empty line ends the header block.
                    if (line.length() > 0) {
                        if (!parseHeaderLine(line.toString())) {
                            Log.e("HttpParser", "unable to parse header line: " + line);
                            state = ParseState.INTERLEAVED;
                            result = -1;
                            break;
                        }
                        continue;
                    } else if (contentLength > 0) {
                        state = ParseState.BODY;
                        continue;
                    } else {
                        // complete is set here and in BODY, and nothing in this class clears it,
                        // so it stays true for later responses.
                        complete = true;
                        state = ParseState.INTERLEAVED;
                        result = offset;
                        break;
                    }
                case BODY:
                    // Waits until the whole body is present; body bytes are skipped, not stored.
                    if (size - offset < contentLength) {
                        result = offset;
                        break;
                    }
                    offset += contentLength;
                    result = offset;
                    complete = true;
                    state = ParseState.INTERLEAVED;
                    break;
            }
            // every state that stops parsing leaves the switch with break
            break;
        }
        return result;
    }

    boolean isComplete() {
        return complete;
    }

    int getStatusCode() {
        return statusCode;
    }

    String getStatusText() {
        return statusText;
    }

    int getIcyMetaInt() {
        return icyMetaInt;
    }
    String getContentType() {
        return contentType;
    }
}
