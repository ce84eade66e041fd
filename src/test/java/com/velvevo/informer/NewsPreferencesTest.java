/*
 * Checks NewsPreferences storage: the ids of a saved news list read back in save order, and the
 * read list ignores a repeated id and keeps only the 30 most recent entries, dropping the oldest
 * first.
 */
package com.velvevo.informer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lge.assistant.Emulated;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NewsPreferencesTest {

    @Test
    public void idListsRoundTripAndTheReadListKeepsTheLatest30() throws Exception {
        Emulated.resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        NewsPreferences settings = NewsPreferences.getInstance(app);
        String dir = app.getFilesDir().getAbsolutePath() + "/";
        // Each NewsItem gets the files directory path ending in a slash, but only the ids matter
        // here, so the list reads back as 12 then 345.
        settings.saveNewsList(new NewsItem[]{
                new NewsItem(dir, new JSONObject("{\"id\":12,\"title\":\"a\",\"date\":1,\"data_html\":\"\"}")),
                new NewsItem(dir, new JSONObject("{\"id\":345,\"title\":\"b\",\"date\":1,\"data_html\":\"\"}"))});
        assertEquals(Arrays.asList(12, 345), settings.getNewsList());

        settings.markAsRead(7);
        // Marking 7 a second time adds no duplicate, so the list is still just [7].
        settings.markAsRead(7);
        assertEquals(Arrays.asList(7), settings.getReadList());
        // Ids 8 to 37 add 30 more, 31 in all, so the cap of 30 evicts 7 and the list runs from 8
        // at index 0 to 37 at index 29.
        for (int id = 8; id <= 37; id++) {
            settings.markAsRead(id);
        }
        assertEquals(30, settings.getReadList().size());
        assertEquals(8, (int) settings.getReadList().get(0));
        assertEquals(37, (int) settings.getReadList().get(29));
    }
}
