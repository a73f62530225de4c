/*
 * Copies assets out with AssetsCopyTOSDcard: one text file, read back line by line, and the images
 * folder, copied both to external storage and to a path inside the app's files directory, where
 * its PNG must arrive non-empty.
 */
package com.dorsario.lock.sample.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AssetsCopyTOSDcardTest {

    @Test
    public void copiesAnAssetFileAndAnAssetFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File target = new File(app.getFilesDir(), "ble.txt");
        new AssetsCopyTOSDcard(app).AssetToSD("ble_device_name.txt", target.getPath());
        // The three lock address prefixes listed in the asset, one per line, in file order.
        assertEquals(Arrays.asList("000CBF", "3481F4", "BC14EF"), Files.readAllLines(target.toPath()));

        File folder = new File(Environment.getExternalStorageDirectory(), "images");
        new AssetsCopyTOSDcard(app).AssetToSD("images", folder.getPath());
        assertTrue(new File(folder, "clock_font.png").length() > 0);

        File elsewhere = new File(app.getFilesDir(), "art/images");
        new AssetsCopyTOSDcard(app).AssetToSD("images", elsewhere.getPath());
        assertTrue(new File(elsewhere, "clock_font.png").length() > 0);
    }
}
