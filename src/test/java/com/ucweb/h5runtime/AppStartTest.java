/*
 * Checks that Robolectric starts the app from its manifest with the expected Application subclass,
 * label resource and text, theme and icon.
 */
package com.ucweb.h5runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.elvano.yesterday.uc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void androidStartsTheAppFromItsManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof UnityDemoApplication);
        ApplicationInfo info = app.getApplicationInfo();
        assertEquals(R.string.app_name, info.labelRes);
        // loadLabel resolves the label resource to its text.
        assertEquals("Yesterday", info.loadLabel(app.getPackageManager()).toString());
        assertEquals(R.style.UnityThemeSelector, info.theme);
        assertEquals(R.drawable.app_icon, info.icon);
    }
}
