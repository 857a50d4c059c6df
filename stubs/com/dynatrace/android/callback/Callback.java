package com.dynatrace.android.callback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Stand-in for the agent's web request wrappers that its build step puts around URLConnection
 * calls (the agent is not served). Each wrapper makes the wrapped call and measures nothing.
 */
public final class Callback {
    private Callback() {
    }

    public static void openConnection(URLConnection connection) {
    }

    public static void connect(URLConnection connection) throws IOException {
        connection.connect();
    }

    public static OutputStream getOutputStream(URLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    public static int getResponseCode(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode();
    }

    public static InputStream getInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }
}
