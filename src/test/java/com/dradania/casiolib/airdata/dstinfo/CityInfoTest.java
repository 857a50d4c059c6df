package com.dradania.casiolib.airdata.dstinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.core.content.IntentCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

/** Cities as the city lists give them and as intents carry them. */
@RunWith(RobolectricTestRunner.class)
public class CityInfoTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void cityTravelsInAnIntentWhole() {
        CityInfo base = CityInfo.createDummyCityInfoFromTimeZone(2, TimeZone.getTimeZone("Europe/Paris"), 4);
        CityInfo city = CityInfo.createDummyCityInfoFrom(2, 60, 60, 4, new byte[]{0x50, 0x41}, 48.86, 2.35, base);
        Intent intent = new Intent().putExtra("city", city);
        CityInfo copy = IntentCompat.getParcelableExtra(intent, "city", CityInfo.class);
        assertEquals("Europe/Paris", copy.getTimeZoneId());
        assertEquals(4, copy.getDstRule(null));
        assertEquals(48.86, copy.getLatitude(), 0);
        assertArrayEquals(new byte[]{0x50, 0x41}, copy.getCityNameBinary());
        assertEquals(city.getCityType(), copy.getCityType());
    }

    @Test
    public void cityListsAreChecked() throws Exception {
        assertTrue(CityInfo.Loader.checkCityHtFile(new File("src/main/assets/airdata/dstinfo/dstrule/dst_city_ht.txt")));
        File file = mFolder.newFile();
        Files.write(file.toPath(), "1,London,United Kingdom,LONDON,LON,51.51,-0.13,1,gb.png,Europe/London,0,60\n".getBytes());
        assertFalse(CityInfo.Loader.checkCityWtFile(file));
    }
}
