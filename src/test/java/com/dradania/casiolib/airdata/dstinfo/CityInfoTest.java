/*
 * Runs the city-list file checks of CityInfo.Loader on the bundled home-time list and on a one-row
 * temporary file handed to the world-time check.
 */
package com.dradania.casiolib.airdata.dstinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Cities as the city lists give them. */
@RunWith(RobolectricTestRunner.class)
public class CityInfoTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void cityListsAreChecked() throws Exception {
        // The relative path resolves against the JVM working directory, so the test must run from
        // the module root, as Gradle runs it.
        assertTrue(CityInfo.Loader.checkCityHtFile(new File("src/main/assets/airdata/dstinfo/dstrule/dst_city_ht.txt")));
        File file = mFolder.newFile();
        // A single row in this layout does not pass checkCityWtFile.
        Files.write(file.toPath(), "1,London,United Kingdom,LONDON,LON,51.51,-0.13,1,gb.png,Europe/London,0,60\n".getBytes());
        assertFalse(CityInfo.Loader.checkCityWtFile(file));
    }
}
