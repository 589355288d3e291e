package com.garvenex.radio;

import com.garvenex.stub.RadioServer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.MediaPlayer;
import android.os.Looper;

import com.garvenex.radio.service.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shared by the tests: one stub radio server for the whole run, with the app pointed at it, and
 * a reset of the app's singletons, since Robolectric keeps static fields from test to test.
 */
public final class TestSupport {
    private static RadioServer server;

    private TestSupport() {
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Runs the main looper, where background tasks post their results, until the condition holds;
     * fails after ten seconds.
     */
    public static void waitFor(Condition condition) throws Exception {
        // A wall-clock deadline: idle() does not move the looper clock, and background threads run
        // in real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idled before each check, so results posted from other threads are delivered before
            // the condition reads them.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Gives background threads real time to finish between passes.
            Thread.sleep(20);
        }
    }

    /**
     * Does the host's part for PlayerService: creates it, as the application's startService would,
     * answers binds to it, and plays each stream the server serves (10 s long, prepared at once);
     * one it answers with an error fails as soon as it plays, as a device's player would.
     */
    public static PlayerService startPlayerService() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // 10000 ms long, prepared after 0 ms.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
            try {
                // The URL is read from DataSource's private field; if that field is missing, the
                // catch below marks every stream as failing.
                Field url = DataSource.class.getDeclaredField("dataSource");
                url.setAccessible(true);
                HttpURLConnection connection = (HttpURLConnection) new URL((String) url.get(source)).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The error is set 1 ms into playback, so prepare and start succeed first and
                    // the failure follows as playing begins.
                    info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
                // Only the response code is read; the body is never streamed.
                connection.disconnect();
            } catch (Exception e) {
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        // Binds to PlayerService from the application get this binder, so the app talks to the
        // same instance the tests drive.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PlayerService.class), service.onBind(null));
        return service;
    }

    /** Starts the stub server once and sets radio.server to it. */
    public static synchronized RadioServer server() {
        if (server == null) {
            // Port 0 lets the system pick a free port; baseUrl reports the one chosen.
            server = RadioServer.start(0);
        }
        // Set on every call, not only the first, so a test that pointed radio.server elsewhere
        // gets the stub back.
        System.setProperty("radio.server", server.baseUrl());
        return server;
    }

    /**
     * Clears every static singleton field (one named instance, or of its own class) of the app's
     * and the ad SDK's classes, as a new process would have them: lazily made ones become null,
     * ones made when the class loads are made anew.
     */
    public static void resetSingletons() throws Exception {
        URL url = TestSupport.class.getClassLoader().getResource("com/garvenex/radio/MainApplication.class");
        // Four folders up from com/garvenex/radio/MainApplication.class is the classes root; the
        // classes must be folders on disk, not a jar.
        File root = new File(url.toURI()).getParentFile().getParentFile().getParentFile().getParentFile();
        for (String top : new String[]{"com/garvenex/radio", "com/ads", "com/sdk"}) {
            reset(root, new File(root, top));
        }
        clearMemoryCaches();
        // The sweep also clears this instance field, so it is set back to the application
        // Robolectric created.
        MainApplication.instance = (MainApplication) RuntimeEnvironment.getApplication();
        // These are not singleton fields by the sweep's rule, so they are cleared here.
        AppGlobals.primaryConfig = null;
        AppGlobals.secondaryConfig = null;
    }

    /**
     * Empties the app's in-memory caches (cache.CacheManager): its static map is no singleton
     * field, and the singletons made anew take their caches from it.
     */
    public static void clearMemoryCaches() throws Exception {
        Field caches = com.garvenex.radio.cache.CacheManager.class.getDeclaredField("caches");
        Field lru = com.garvenex.radio.cache.ExpiringCache.class.getDeclaredField("cache");
        caches.setAccessible(true);
        lru.setAccessible(true);
        // Only entries are evicted; the map and its cache objects stay, since singletons made anew
        // look them up again.
        for (Object cache : ((java.util.Map<?, ?>) caches.get(null)).values()) {
            ((android.support.v4.util.LruCache<?, ?>) lru.get(cache)).evictAll();
        }
    }

    /** A new object for a singleton made when its class loads (private no-argument constructor). */
    private static Object eagerInstance(Class<?> type) throws Exception {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            // Only a private no-argument constructor counts; with none, null is returned, as for a
            // lazily made singleton.
            if (constructor.getParameterTypes().length == 0 && Modifier.isPrivate(constructor.getModifiers())) {
                constructor.setAccessible(true);
                return constructor.newInstance();
            }
        }
        return null;
    }

    private static void reset(File root, File dir) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                reset(root, file);
            } else if (file.getName().endsWith(".class")) {
                String path = file.getPath().substring(root.getPath().length() + 1);
                // Loaded with initialize false, so no class's static initialiser runs just because
                // the sweep looked at it.
                Class<?> type = Class.forName(path.replace(File.separatorChar, '.').replaceAll("\\.class$", ""),
                        false, TestSupport.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Final fields cannot be set; a static field named instance, or typed as its
                    // own class, counts as a singleton.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                            && (field.getName().equals("instance") || field.getType() == type)) {
                        field.setAccessible(true);
                        // A public field is treated as made when the class loads and gets a new
                        // object; any other becomes null, as a lazy one would be.
                        field.set(null, Modifier.isPublic(modifiers) ? eagerInstance(type) : null);
                    }
                }
            }
        }
    }
}
