/*
 * Writes small text files and runs the static file checks of the GPS firmware version, map version
 * and BLE firmware setting classes on them. Each case writes into a fresh file through write, so
 * the checks read real files from disk. For a version file the header must agree with its body
 * rows. For a setting file, a header row must agree with the data row after it.
 */
package com.dradania.casiolib.airdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.airdata.blefirmware.BleFirmSetting;
import com.dradania.casiolib.airdata.gpsfirmware.CasioFirmVersion;
import com.dradania.casiolib.airdata.gpsmap.MapVersion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The checks that a downloaded version or setting file passes before it replaces the installed one. */
@RunWith(RobolectricTestRunner.class)
public class AirDataFileCheckTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so files from one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File write(String aText) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), aText.getBytes());
        return file;
    }

    @Test
    public void versionFileMustMatchItsHeader() throws Exception {
        // CasioFirmVersion.checkFile returns the version, 7 here, when the application row matches
        // the header. It returns -1 both for a mismatched row (8) and for an unparsable one (x).
        assertEquals(7, CasioFirmVersion.checkFile(write("11,7\napplication,7\n")));
        assertEquals(-1, CasioFirmVersion.checkFile(write("11,7\napplication,8\n")));
        assertEquals(-1, CasioFirmVersion.checkFile(write("11,7\napplication,x\n")));
        assertTrue(MapVersion.checkFile(write("11,5\nmap,2\ntzdsttbl,3\n")));
        assertFalse(MapVersion.checkFile(write("3,2\nmap,2\n")));
    }

    @Test
    public void settingRowsMustMatchTheirHeaderRows() throws Exception {
        String row = "1,1,%s,4,0123456789abcdef0123456789abcdef,1,2,3,1";
        File good = write(String.format(row, "8") + "\n" + String.format(row, "a-fw.bin") + "\n");
        assertTrue(BleFirmSetting.checkFile(good));
        // load reads the data row: the name comes from the third field, a data length of 4 from
        // the fourth and acceptor2 of 3 from the eighth.
        BleFirmSetting setting = BleFirmSetting.load(good);
        assertEquals("a-fw.bin", setting.getFileName());
        assertEquals(4, setting.getDataLength());
        assertEquals(3, setting.getAcceptor2());
        assertTrue(setting.isWriteBeforeWatchSoft());
        assertFalse(BleFirmSetting.checkFile(write(String.format(row, "9") + "\n" + String.format(row, "a-fw.bin") + "\n")));
        assertFalse(BleFirmSetting.checkFile(write(String.format(row, "8") + "\n")));
    }
}
