/*
 * Checks that SdkPrefs keeps the user id, token, equipment id and app key for the host
 * application, and how setUserAndToken splits its argument on dashes. Each test reads every value
 * back through the getters, so a change in storage keys or in the parsing shows up here.
 */
package com.dorsario.lock.library;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SdkPrefsTest {
    private Application app;

    @Before
    public void setUp() {
        app = LockTestSupport.host();
    }

    @Test
    public void keepsSettings() {
        SdkPrefs.setUserAndToken(app, "42-abc");
        SdkPrefs.setEquipmentId(app, "dev1");
        // A null equipment id leaves the stored "dev1" in place, as the assertion below expects.
        SdkPrefs.setEquipmentId(app, null);
        SdkPrefs.setAppKey(app, "key");
        assertEquals(Arrays.asList("42", "abc", "dev1", "key"), Arrays.asList(SdkPrefs.getUserId(app),
                SdkPrefs.getTokenId(app), SdkPrefs.getEquipmentId(app), SdkPrefs.getAppKey(app)));
    }

    @Test
    public void userAndTokenSplitOnDashesAndAloneOnlyReplaceTheToken() {
        // Three parts: only the first two are kept as user and token, and "c" is dropped.
        SdkPrefs.setUserAndToken(app, "a-b-c");
        assertEquals(Arrays.asList("a", "b"), Arrays.asList(SdkPrefs.getUserId(app), SdkPrefs.getTokenId(app)));
        // A leading dash gives an empty user id and the token "t".
        SdkPrefs.setUserAndToken(app, "-t");
        assertEquals(Arrays.asList("", "t"), Arrays.asList(SdkPrefs.getUserId(app), SdkPrefs.getTokenId(app)));
        SdkPrefs.setUserAndToken(app, "7-x");
        // With no dash only the token is replaced; the user id "7" from the previous call stays.
        SdkPrefs.setUserAndToken(app, "solo");
        assertEquals(Arrays.asList("7", "solo"), Arrays.asList(SdkPrefs.getUserId(app), SdkPrefs.getTokenId(app)));
        // Null clears the token to null but keeps the user id.
        SdkPrefs.setUserAndToken(app, null);
        assertEquals(Arrays.asList("7", null), Arrays.asList(SdkPrefs.getUserId(app), SdkPrefs.getTokenId(app)));
    }
}
