package com.dradania.casiolib.airdata.course;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Course and POI files to write to a watch, kept per group in one folder as
 * "&lt;group&gt;_course.hdr" / "&lt;group&gt;_course.dat" and "&lt;group&gt;_poi.hdr" / "&lt;group&gt;_poi.dat"
 * (header and data of each).
 */
public final class CourseData {

    private static final String FOLDER_NAME = "course";
    private static final String COURSE = "_course";
    private static final String POI = "_poi";
    private static final String HEADER = ".hdr";
    private static final String DATA = ".dat";

    /** Header and data of a course or of its POIs. */
    public static class DataInfo {
        public byte[] mHeaderData;
        public int mHeaderDataLength;
        public byte[] mData;
        public int mDataLength;
    }

    private CourseData() {
    }

    /** The course folder in the app's air-data folder (next to the library's database folder). */
    public static File getDir() {
        File appDir = new File(CasioLib.getInstance().getDBHelper().getReadableDatabase().getPath()).getParentFile().getParentFile();
        return new File(new File(new File(appDir, "files"), AirDataConfig.DOWNLOAD_FOLDER_NAME), FOLDER_NAME);
    }

    public static List<File> getCourseAndPOIFiles(String aGroup) {
        List<File> list = new ArrayList<>();
        File[] files = getDir().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().startsWith(aGroup + COURSE) || file.getName().startsWith(aGroup + POI)) {
                    list.add(file);
                }
            }
        }
        return list;
    }

    public static void deleteData(File aFile) {
        CasioLibUtil.deleteFile(aFile);
    }

    public static void deleteAllData(String aGroup) {
        for (File file : getCourseAndPOIFiles(aGroup)) {
            deleteData(file);
        }
    }

    /** Null when the group has no course. */
    public static DataInfo getCourseDataInfo(String aGroup) {
        return load(aGroup + COURSE);
    }

    /** Null when the group has no POIs. */
    public static DataInfo getPOIDataInfo(String aGroup) {
        return load(aGroup + POI);
    }

    private static DataInfo load(String aBaseName) {
        File header = new File(getDir(), aBaseName + HEADER);
        File data = new File(getDir(), aBaseName + DATA);
        if (!header.exists() || !data.exists()) {
            return null;
        }
        try {
            DataInfo info = new DataInfo();
            info.mHeaderData = Files.readAllBytes(header.toPath());
            info.mHeaderDataLength = info.mHeaderData.length;
            info.mData = Files.readAllBytes(data.toPath());
            info.mDataLength = info.mData.length;
            return info;
        } catch (IOException e) {
            Log.w(Log.Tag.OTHER, "catch:", e);
            return null;
        }
    }
}
