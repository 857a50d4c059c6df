/*
 * Stand-in for the watch maker's geoid library (com.dradania.geographiclib), which is not served
 * (the served GeographicLib-Java has no geoid). Written from its callers: the height of the geoid
 * above the WGS84 ellipsoid at a position, read from a geoid grid in the PGM format of geoid
 * grids (binary P5, 16-bit big-endian samples, "# Offset" and "# Scale" header comments, rows
 * from 90N southwards, columns from 0E eastwards) and interpolated bilinearly.
 */
package com.dradania.geographiclib;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class GeographicLib {

    private static File sFile;
    private static long sFileModified;
    private static int sWidth;
    private static int sHeight;
    private static double sOffset;
    private static double sScale = 1.0;
    private static int[] sSamples;

    private GeographicLib() {
    }

    /**
     * @return the geoid height in metres, or 0 when the grid cannot be read
     */
    public static synchronized double getGeoidHeight(File aPgmFile, double aLatitude, double aLongitude) {
        try {
            load(aPgmFile);
        } catch (IOException | RuntimeException e) {
            sSamples = null;
            sFile = null;
            return 0;
        }
        double y = (90.0 - Math.max(-90.0, Math.min(90.0, aLatitude))) * (sHeight - 1) / 180.0;
        double lng = ((aLongitude % 360.0) + 360.0) % 360.0;
        double x = lng * sWidth / 360.0;
        int x0 = (int) Math.floor(x);
        int y0 = Math.min((int) Math.floor(y), sHeight - 2);
        double fx = x - x0;
        double fy = y - y0;
        x0 %= sWidth;
        int x1 = (x0 + 1) % sWidth;
        double v00 = value(x0, y0), v01 = value(x1, y0);
        double v10 = value(x0, y0 + 1), v11 = value(x1, y0 + 1);
        return (1 - fy) * ((1 - fx) * v00 + fx * v01) + fy * ((1 - fx) * v10 + fx * v11);
    }

    private static double value(int aX, int aY) {
        return sOffset + sScale * sSamples[aY * sWidth + aX];
    }

    private static void load(File aFile) throws IOException {
        if (aFile.equals(sFile) && aFile.lastModified() == sFileModified && sSamples != null) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(aFile)))) {
            if (!"P5".equals(readToken(in))) {
                throw new IOException("not a P5 PGM file");
            }
            double offset = 0;
            double scale = 1.0;
            String[] header = new String[3];
            int n = 0;
            while (n < 3) {
                String token = readToken(in);
                if (token.startsWith("#")) {
                    String[] parts = token.substring(1).trim().split("\\s+");
                    if (parts.length >= 2 && "Offset".equals(parts[0])) {
                        offset = Double.parseDouble(parts[1]);
                    } else if (parts.length >= 2 && "Scale".equals(parts[0])) {
                        scale = Double.parseDouble(parts[1]);
                    }
                } else {
                    header[n++] = token;
                }
            }
            int width = Integer.parseInt(header[0]);
            int height = Integer.parseInt(header[1]);
            int[] samples = new int[width * height];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = in.readUnsignedShort();
            }
            sWidth = width;
            sHeight = height;
            sOffset = offset;
            sScale = scale;
            sSamples = samples;
            sFile = aFile;
            sFileModified = aFile.lastModified();
        }
    }

    /** Reads a whitespace-separated token; a comment is returned whole, up to its line end. */
    private static String readToken(DataInputStream aIn) throws IOException {
        int c = aIn.read();
        while (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
            c = aIn.read();
        }
        StringBuilder sb = new StringBuilder();
        if (c == '#') {
            while (c != '\n' && c != -1) {
                sb.append((char) c);
                c = aIn.read();
            }
            return sb.toString();
        }
        while (c != -1 && c != ' ' && c != '\n' && c != '\r' && c != '\t') {
            sb.append((char) c);
            c = aIn.read();
        }
        return sb.toString();
    }
}
