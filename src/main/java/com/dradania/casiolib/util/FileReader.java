/*
 * Wraps a file or asset stream in a UTF-8 BufferedReader for reading line by line, or reads a
 * whole stream into a byte array. A FileReader instance owns its stream and the caller must close
 * it. The static read-all paths close their streams themselves, even when reading fails.
 */
package com.dradania.casiolib.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads UTF-8 text line by line, or whole files, from a file or from the app's assets. */
public final class FileReader {

    private final BufferedReader mReader;

    private FileReader(InputStream aInputStream) {
        // Decodes as UTF-8 whatever the platform default charset is.
        mReader = new BufferedReader(new InputStreamReader(aInputStream, StandardCharsets.UTF_8));
    }

    public static FileReader createFromFile(File aFile) throws IOException {
        return new FileReader(new FileInputStream(aFile));
    }

    public static FileReader createFromAssets(Context aContext, String aFileName) throws IOException {
        return new FileReader(aContext.getAssets().open(aFileName));
    }

    /** @return the next line without its line end, or null at the end */
    public String readLine() throws IOException {
        return mReader.readLine();
    }

    public void close() {
        try {
            mReader.close();
        } catch (IOException e) {
            // A failing close is only logged, so callers need no try block around it.
            Log.w(Log.Tag.FILE, "FileReader.close() catch:", e);
        }
    }

    public static byte[] readAllDataFromFile(File aFile) throws IOException {
        try (InputStream in = new FileInputStream(aFile)) {
            return readAll(in);
        }
    }

    public static byte[] readAllDataFromAssets(Context aContext, String aFileName) throws IOException {
        try (InputStream in = aContext.getAssets().open(aFileName)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream aIn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop. For example, a 20000-byte
        // file may come in chunks of 8192, 8192 and 3616.
        while ((n = aIn.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // An empty input gives a zero-length array, not null.
        return out.toByteArray();
    }
}
