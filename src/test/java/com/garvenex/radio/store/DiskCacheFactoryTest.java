/*
 * Checks the disk-backed key-value store that DiskCacheFactory builds, then the in-memory
 * ExpiringCache. The disk tests cover two things: entries that lapse after their lifetime, and
 * entries that outlive the store object because a new store of the same name reads them back. They
 * also check insertion order and dropping of the oldest entries past the cap. The memory test
 * shows a full cache pushing out an entry even though its lifetime has not run.
 */
package com.garvenex.radio.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.garvenex.radio.cache.ExpiringCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void entriesLapseAfterTheirLifetimeAndSurviveANewStore() throws Exception {
        KeyValueStore store = DiskCacheFactory.create("TEST", context, 1, 10);
        store.put("kept", "1");
        // Only this entry gets a lifetime of 1 second; "kept" uses the two-argument put.
        store.put("short", "2", 1);
        assertEquals("2", store.get("short"));
        // 1100 ms passes the 1 s lifetime of "short" with a 100 ms margin.
        Thread.sleep(1100);
        // A second store of the same name reads what the first one wrote, so "kept" is found
        // without a put on this object.
        KeyValueStore reopened = DiskCacheFactory.create("TEST", context, 1, 10);
        assertNull(reopened.get("short"));
        assertEquals("1", reopened.get("kept"));
        assertEquals(Arrays.asList("kept"), new ArrayList<>(reopened.getAll().keySet()));
    }

    @Test
    public void keepsInsertionOrderAndDropsTheOldestPastTheCap() {
        KeyValueStore store = DiskCacheFactory.create("RECENT_TEST", context, 1, 3);
        store.put("a", "1");
        store.put("b", "2");
        store.put("c", "3");
        store.remove("a");
        // Removing "a" and putting it again moves it to the end, so "d" pushes out "b", now the
        // oldest, and leaves c, a, d.
        store.put("a", "1");
        store.put("d", "4");
        assertEquals(Arrays.asList("c", "a", "d"), new ArrayList<>(store.getAll().keySet()));
        // Clearing a store of another name must leave this one's entries alone.
        DiskCacheFactory.create("OTHER", context, 1, 3).clear();
        assertEquals("4", store.get("d"));
    }

    @Test
    public void memoryCacheMissesAnEntryPastItsExpiry() throws Exception {
        ExpiringCache<String, String> cache = new ExpiringCache<>("test", 2);
        cache.put("forever", "f", 0);
        cache.put("brief", "b", 1);
        cache.put("third", "t", 0);
        // The third put pushes out the oldest entry, so "forever" misses even though a lifetime of
        // 0 does not lapse, as "third" shows.
        assertNull(cache.get("forever"));
        Thread.sleep(2100);
        assertNull(cache.get("brief"));
        assertEquals("t", cache.get("third"));
    }
}
