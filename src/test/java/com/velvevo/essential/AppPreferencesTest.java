/*
 * Robolectric test showing that an app list and its versions saved through AppPreferences read
 * back consistently: each stored entry parses with PackageVersion, and getVersions returns a map
 * from package to versionCode.
 */
package com.velvevo.essential;

import static org.junit.Assert.assertEquals;

import com.lge.assistant.Emulated;
import com.velvevo.essential.apps.AppItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private static AppItem item(String packageName, int versionCode) throws Exception {
        // Only the package name and versionCode differ between items; every other JSON field gets
        // a fixed value.
        return new AppItem(new JSONObject().put("id", "1").put("packagename", packageName)
                .put("versionCode", versionCode).put("size", 1).put("hash", "h").put("app_name", "A")
                .put("urlImage", "u").put("descr_app", "d"));
    }

    @Test
    public void savedListAndVersionsReadBackAsTheCheckComparesThem() throws Exception {
        Emulated.vendorDevice();
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<AppItem> list = new ArrayList<>();
        list.add(item("com.example.a", 3));
        list.add(item("com.example.b", 12));
        prefs.saveAppList(list);
        prefs.saveVersions(list);

        // list_packages holds one entry per app, separated by ";", in list order: two apps give
        // two entries, and the second is com.example.b.
        String[] saved = prefs.prefs.getString("list_packages", "").split(";");
        assertEquals(2, saved.length);
        AppPreferences.PackageVersion second = new AppPreferences.PackageVersion(saved[1]);
        assertEquals("com.example.b", second.packageName);
        assertEquals(12, second.versionCode);
        HashMap<String, Integer> expected = new HashMap<>();
        expected.put("com.example.a", 3);
        expected.put("com.example.b", 12);
        assertEquals(expected, prefs.getVersions());
    }
}
