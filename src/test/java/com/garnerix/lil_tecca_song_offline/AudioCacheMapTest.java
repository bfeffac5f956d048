/*
 * Checks least-recently-used eviction in AudioCacheMap with a capacity of 2 and a listener that
 * logs each removal as the key plus a flag.
 */
package com.garnerix.lil_tecca_song_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void dropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
        List<String> removals = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, removed) -> removals.add(key + " " + removed));
        File a = file(map, "a");
        File b = file(map, "b");
        // Touching a makes b the least recently used, so adding c, the third key, is expected to
        // evict only b, with its file and a true flag.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(Collections.singletonList("b true"), removals);
        assertFalse(b.exists() || map.contains("b"));
        assertTrue(a.exists() && map.contains("a") && map.contains("c"));
    }

    private static File file(AudioCacheMap map, String key) throws IOException {
        // Real empty files in the app's files directory, so the test can check that the file is
        // deleted.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), key);
        assertTrue(file.createNewFile());
        map.setPath(key, file.getPath());
        return file;
    }
}
