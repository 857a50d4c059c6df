/*
 * Loads the bundled dst_rule.txt and checks summer-time decisions, the matching of time zones to
 * rules, the rule-file checker and the parsing of DST selections. Cities come from
 * createDummyCityInfoFrom, so no library init or air data is needed. Each test loads the rules
 * from the file again.
 */
package com.dradania.casiolib.airdata.dstinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dradania.casiolib.airdata.AirDataConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

/** The DST rules of the bundled dst_rule.txt, as cities, the watch and the city lists use them. */
@RunWith(RobolectricTestRunner.class)
public class DstRulesTest {
    /**
     * The path is relative to the working directory, so the tests must run from the module root.
     */
    private static final File RULES = new File("src/main/assets/airdata/dstinfo/dstrule/dst_rule.txt");

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** 2026-03-08 07:00 UTC: 2:00 EST on the 2nd Sunday of March, when New York's DST starts. */
    private static final long NY_DST_START_2026 = 1772953200000L;

    @Test
    public void summerTimeFollowsTheCitysRuleOnBothHemispheres() {
        DstRules rules = DstRules.loadDstRulesFromFile(RULES);
        assertNotNull(rules);
        CityInfo newYork = CityInfo.createDummyCityInfoFrom(4, -300, 60, 2);
        // One millisecond before the switch is still standard time, and the switch instant itself
        // is summer time, so the boundary is inclusive.
        assertFalse(rules.isSummerTime(newYork, null, NY_DST_START_2026 - 1));
        assertTrue(rules.isSummerTime(newYork, null, NY_DST_START_2026));
        // Sydney's rule ends in April and starts in October: summer time is at the turn of the year.
        CityInfo sydney = CityInfo.createDummyCityInfoFrom(6, 600, 60, 3);
        assertTrue(rules.isSummerTime(sydney, null, 1768000000000L)); // 2026-01-09
        assertFalse(rules.isSummerTime(sydney, null, 1783000000000L)); // 2026-07-02
        // Rule 0 is no DST.
        assertFalse(rules.isSummerTime(CityInfo.createDummyCityInfoFrom(3, 540, 0, 0), null, NY_DST_START_2026));
    }

    @Test
    public void timeZoneIsMatchedToTheRuleWithTheSameChanges() {
        DstRules rules = DstRules.loadDstRulesFromFile(RULES);
        assertEquals(2, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("America/New_York")));
        assertEquals(4, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("Europe/Paris")));
        // Tokyo has no DST changes, so it maps to rule 0.
        assertEquals(0, rules.getDstRuleFromTimeZone(TimeZone.getTimeZone("Asia/Tokyo")));
    }

    @Test
    public void malformedRuleFilesAreRejected() throws Exception {
        File file = mFolder.newFile("dst_rule.txt");
        // Both files below fail the check. The first is one row with 13 in its second field; the
        // second has two rows that both begin with 1.
        Files.write(file.toPath(), "1,13,5,1,1,10,5,1,2\n".getBytes());
        assertFalse(DstRules.checkDstRuleFile(file, AirDataConfig.DstInfoFiles.DstRule.RULE));
        Files.write(file.toPath(), "1,3,5,1,1,10,5,1,2\n1,3,2,1,2,11,1,1,2\n".getBytes());
        assertFalse(DstRules.checkDstRuleFile(file, AirDataConfig.DstInfoFiles.DstRule.RULE));
        // The bundled file passes the RULE_2 check as well.
        assertTrue(DstRules.checkDstRuleFile(RULES, AirDataConfig.DstInfoFiles.DstRule.RULE_2));
    }

    /**
     * A leading zero must not make the number octal: read as octal, "010" would be city 8, not 10.
     */
    @Test
    public void zeroPaddedSelectionCityNumbersAreDecimal() {
        // city 10, low byte first, then rule 2
        assertArrayEquals(new byte[]{10, 0, 2}, DstSelections.parse(List.of("010,2")).getData(0));
    }
}
