/*
 * Checks ApkUtils.installIfNewer, which takes a package file, an expected size and a version code,
 * and either starts the system installer or deletes the file. Each case copies the package anew
 * into the download folder, because a refused call removes it.
 */
package com.velvevo.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.lge.assistant.Emulated;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkUtilsTest {
    /** The stand-in store's notes package (versionCode 12, 612 bytes) in the download folder. */
    private static File notesApk() throws Exception {
        // The copy goes to the Download folder of external storage, whose absolute path the
        // installer URI below is built from.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/com.example.notes.apk");
        apk.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/data/apk/com.example.notes.apk"), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return apk;
    }

    @Test
    public void installIfNewerInstallsOnlyAWholeNewerPackage() throws Exception {
        Emulated.vendorDevice();
        Application app = RuntimeEnvironment.getApplication();
        File apk = notesApk();
        // An expected size of 600 against the 612-byte file is refused, and the file is deleted.
        assertFalse(ApkUtils.installIfNewer(app, apk.getPath(), 600, 12));
        assertFalse("a file of another size is deleted", apk.exists());

        apk = notesApk();
        // With a matching size and nothing installed, the install activity starts. Its data is a
        // content URI of the app's provider whose path is the file's absolute path, and the file
        // is kept for the installer.
        assertTrue(ApkUtils.installIfNewer(app, apk.getPath(), 612, 12));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("content://com.lge.assistant.provider/root" + apk.getAbsolutePath(), installer.getData().toString());
        assertTrue(apk.exists());

        // Once version 12 is installed, the same version is not newer: the call is refused, the
        // file is deleted and no activity is started.
        Emulated.install("com.example.notes", 12);
        assertFalse(ApkUtils.installIfNewer(app, apk.getPath(), 612, 12));
        assertFalse("the installed version is not newer", apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
