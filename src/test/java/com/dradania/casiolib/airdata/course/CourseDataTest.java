/*
 * Checks how CourseData finds, lists and deletes a group's files in its directory, once the core
 * library has been initialised. Three files named by group and kind are written: a header and a
 * course data file for g1, and one course data file for g2. Group g1's course is then read back,
 * g1 is shown to have no POI data, and deleting g1 leaves g2's file in place.
 */
package com.dradania.casiolib.airdata.course;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The course and POI files of a group, as the course writer and the data list read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CourseDataTest {
    @Test
    public void groupFilesAreReadListedAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            CasioLib.getInstance().init(app, CasioLibConfig.load(app));
        } catch (IllegalStateException e) {
            // init ends by cancelling download work, and WorkManager is not set up in these tests.
        }
        File dir = CourseData.getDir();
        // mkdirs returns false when the directory already exists; the result is ignored, so either
        // case goes on.
        dir.mkdirs();
        Files.write(new File(dir, "g1_course.hdr").toPath(), new byte[]{1, 2});
        Files.write(new File(dir, "g1_course.dat").toPath(), new byte[]{3, 4, 5});
        Files.write(new File(dir, "g2_course.dat").toPath(), new byte[]{6});

        // mData holds the .dat bytes, and mHeaderDataLength is the .hdr file's length: 2 for the
        // bytes {1, 2}.
        CourseData.DataInfo course = CourseData.getCourseDataInfo("g1");
        assertArrayEquals(new byte[]{3, 4, 5}, course.mData);
        assertEquals(2, course.mHeaderDataLength);
        // g1 has no POI file, so the lookup gives null rather than an empty entry.
        assertNull(CourseData.getPOIDataInfo("g1"));
        // Only g1's two files are counted; g2_course.dat shares the directory but not the group
        // prefix.
        assertEquals(2, CourseData.getCourseAndPOIFiles("g1").size());

        // Deletion is per group, so g2's single file must survive it.
        CourseData.deleteAllData("g1");
        assertEquals(0, CourseData.getCourseAndPOIFiles("g1").size());
        assertEquals(1, CourseData.getCourseAndPOIFiles("g2").size());
    }
}
