/*
 * Checks three ClassicFwUtils helpers of the classic upgrade: formatting hex code lines into
 * records followed by a file checksum, reading a code text file into 128-byte chunks, and choosing
 * firmware files in a folder. Test files are written into a JUnit TemporaryFolder by write().
 */
package com.dorsario.lock.library.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

/** Record format, checksums and file choice of the classic upgrade. */
public class ClassicFwUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsCarryLengthPadDataAndChecksumThenTheFileChecksum() {
        // Blank lines are skipped. The second record ends in 00 since 00+01+00+00+FF = 0x100; the
        // file checksum adds the data bytes 01+02 and FF.
        List<String> records = ClassicFwUtils.UpgradeFormattingByCodedata(Arrays.asList("01 02", "", "  ", "FF"));
        // 00+02+00+00+01+02 = 05, 0x100 - 05 = FB; the file checksum is 0x100 - (03 + FF)
        assertEquals(Arrays.asList(":000200000102FB", ":00010000FF00", "FE"), records);
        // No lines give null, not an empty list.
        assertNull(ClassicFwUtils.UpgradeFormattingByCodedata(Arrays.asList()));
    }

    @Test
    public void codeFileSplitsInto128ByteChunksOrIsRefused() throws Exception {
        // Each line holds 128 hex pairs, so one chunk per line; lower-case "ab" comes back upper
        // case.
        File whole = write("LOCK_CODE_0102_0003_0000_7FFF.txt", repeat("ab", 128) + "\n" + repeat("CD", 128));
        List<String> chunks = ClassicFwUtils.readCodeListFormTextFromSDcard(null, whole.getPath());
        assertEquals(Arrays.asList(repeat("AB", 128), repeat("CD", 128)), chunks);

        // A line of 129 bytes makes the whole file refused with null.
        File broken = write("LOCK_CODE_0102_0003_0000_7FFF.txt", repeat("AB", 129));
        assertNull(ClassicFwUtils.readCodeListFormTextFromSDcard(null, broken.getPath()));
    }

    @Test
    public void localFirmwareFilesAreTheEepromAndCodeTextFiles() throws Exception {
        // Only the upper-case LOCK_EEPROM and LOCK_CODE .txt files count; the lower-case name, the
        // .bin file and the folder named .txt are skipped.
        write("LOCK_EEPROM_19010101_0001.txt", "00");
        write("LOCK_CODE_0102_0003_0000_7FFF.txt", "00");
        write("lock_eeprom.txt", "00");
        write("LOCK_EEPROM_19010101_0001.bin", "00");
        folder.newFolder("code_dir.txt");
        List<String> files = ClassicFwUtils.getLocalFirmwareFiles(folder.getRoot());
        // Sorted first, since the file list order is not what is tested.
        files.sort(null);
        assertEquals(Arrays.asList(new File(folder.getRoot(), "LOCK_CODE_0102_0003_0000_7FFF.txt").getPath(),
                new File(folder.getRoot(), "LOCK_EEPROM_19010101_0001.txt").getPath()), files);
        // A folder that does not exist gives null.
        assertNull(ClassicFwUtils.getLocalFirmwareFiles(new File(folder.getRoot(), "missing")));
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    private static String repeat(String s, int times) {
        // Makes a string of the given number of NUL characters and replaces each one with s.
        return new String(new char[times]).replace("\0", s);
    }
}
