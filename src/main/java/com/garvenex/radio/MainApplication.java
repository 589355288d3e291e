/*
 * Sets up the process at start and manages a per-build language choice. onCreate records the
 * instance and application context, starts the ad SDK and PlayerService, then runs initLanguage.
 * initLanguage picks this build's language rows by package name, restores or stores the chosen row
 * in SharedPreferences, and switches the locale. applyFirstLanguage and applySecondLanguage store
 * a different row, switch the locale and restart the process through an alarm that relaunches
 * SplashActivity. The static language helpers read appContext, so they work only after onCreate
 * has set it, while stopAll halts playback and, when forced, finishes the main activities.
 */
package com.garvenex.radio;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ads.AdManager;
import com.common.log.Logger;
import com.garvenex.radio.c.locale.LocalizeRepository;
import com.garvenex.radio.format.KeyboardUtils;
import com.garvenex.radio.service.PlayerService;
import com.garvenex.radio.ui.activity.MainActivity;
import com.garvenex.radio.ui.activity.PlayerActivity;
import com.garvenex.radio.ui.activity.SplashActivity;

import java.util.HashMap;
import java.util.Locale;

public class MainApplication extends Application {
    private static final String TAG = MainApplication.class.getSimpleName();
    /**
     * Assigned in onCreate, so it is null before the Application has been created.
     */
    public static MainApplication instance;
    /**
     * Application context used by the static language helpers; onCreate assigns it before calling
     * initLanguage so those helpers can reach SharedPreferences.
     */
    public static Context appContext;
    /**
     * Re-fetched from the MAIN_APPLICATION file on every save or read, so it needs no separate
     * setup.
     */
    private static SharedPreferences preferences;
    /**
     * Maps an application package name to its language rows; each row is {display name String,
     * language code String, drawable resource id int}, and row 0 is the default.
     */
    private static HashMap<String, Object[][]> languagesByPackage;
    /**
     * Rows for the running package, set by initLanguage; it stays null for a package missing from
     * the table, and both apply methods need it to be non-null.
     */
    public static Object[][] currentLanguages = null;

    /**
     * Stores row 0 as the choice, switches this process to its language code, then restarts. The
     * save must come first because the restarted process reads it back in initLanguage instead of
     * falling back to a default. For the vn build row 0 is Vietnamese, so this selects code vi.
     */
    public static void applyFirstLanguage() {
        saveChosenLanguage(currentLanguages[0]);
        updateResources(appContext, (String) currentLanguages[0][1]);
        restartApplication(appContext);
    }

    /**
     * Returns false only when building or scheduling the relaunch throws, after logging the
     * exception.
     */
    private static boolean restartApplication(Context context) {
        try {
            // Schedule the splash screen to relaunch shortly, then kill the process
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, 123456, new Intent(context, SplashActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            // Ending the process here leaves the alarm with the system, so the relaunched
            // SplashActivity starts in a new process that runs onCreate and initLanguage again.
            System.exit(0);
            return true;
        } catch (Exception e) {
            Logger.logException(TAG, "restartApplication", e);
            return false;
        }
    }

    /**
     * Switches both the JVM default locale and the given context's resource configuration to the
     * language code, returning false and logging if either step throws. Only the context passed in
     * is updated.
     */
    private static boolean updateResources(Context context, String language) {
        try {
            // Built from the language code alone, such as en or vi, with no country part.
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            // Setting the locale on the configuration and handing it to updateConfiguration makes
            // later resource lookups through this context use the new language.
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            return true;
        } catch (Exception e) {
            Logger.logException(TAG, "updateResources", e);
            return false;
        }
    }

    /**
     * Writes a row's name, code and icon id to MAIN_APPLICATION with a synchronous commit and
     * returns that commit's result. A row with fewer than three elements, or whose element 2 is
     * not an Integer, throws; the exception is logged and the method returns false.
     */
    private static boolean saveChosenLanguage(Object[] language) {
        try {
            preferences = appContext.getSharedPreferences("MAIN_APPLICATION", Context.MODE_PRIVATE);
            return preferences.edit().putString("CHOOSE_LANGUAGE_NAME", (String) language[0]).putString("CHOOSE_LANGUAGE_CODE", (String) language[1]).putInt("CHOOSE_LANGUAGE_ICON", (int) language[2]).commit();
        } catch (Exception e) {
            Logger.logException(TAG, "saveChosenLanguage", e);
            return false;
        }
    }

    /**
     * Same as applyFirstLanguage, but uses entry 1. Only packages whose
     * table has two rows support it; with one row the index throws ArrayIndexOutOfBoundsException.
     */
    public static void applySecondLanguage() {
        saveChosenLanguage(currentLanguages[1]);
        updateResources(appContext, (String) currentLanguages[1][1]);
        restartApplication(appContext);
    }

    /**
     * Returns the saved {name, code, icon id} row, or null when nothing complete is saved or
     * reading fails.
     */
    public static Object[] getChosenLanguage() {
        try {
            preferences = appContext.getSharedPreferences("MAIN_APPLICATION", Context.MODE_PRIVATE);
            String languageName = preferences.getString("CHOOSE_LANGUAGE_NAME", null);
            String languageCode = preferences.getString("CHOOSE_LANGUAGE_CODE", null);
            int languageIcon = preferences.getInt("CHOOSE_LANGUAGE_ICON", 0);
            // Any missing part counts as no choice, because the string defaults are null and the
            // icon default is 0. A fresh install therefore returns null here, and initLanguage
            // falls back to row 0.
            if (languageName == null || languageName.length() == 0 || languageCode == null || languageCode.length() == 0 || languageIcon == 0)
                return null;
            return new Object[]{languageName, languageCode, languageIcon};
        } catch (Exception e) {
            Logger.logException(TAG, "getChosenLanguage", e);
            return null;
        }
    }

    /**
     * Builds the package table, copies the stored Country into AppGlobals, then resolves and
     * applies the language for this package. The display names are fetched with getString before
     * the locale switch at the end, so they come from the configuration in effect at that moment.
     * Any exception aborts the remaining steps and is only logged.
     */
    private void initLanguage() {
        try {
            languagesByPackage = new HashMap<>();
            languagesByPackage.put("com.garvenex.radio.au", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.be", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.br", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ca", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.cl", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.co", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.dk", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.dom", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.gb", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.de", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.gh", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.hk", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ie", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.in", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.jp", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.kr", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.my", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.nl", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.mx", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.nz", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ph", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.se", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.sg", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ch", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.us", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            // The only entry with two rows, so it is the one build in this table where
            // applySecondLanguage finds a row 1; Vietnamese is row 0 and therefore the default.
            languagesByPackage.put("com.garvenex.radio.vn", new Object[][]{
                    {getString(R.string.app__language_vi), "vi", R.drawable.app__ic_language_vi},
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ar", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.es", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.id", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ke", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.no", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.pe", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.pt", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ro", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ru", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.th", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.za", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.at", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.bg", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.cn", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.cz", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ec", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.fi", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.fr", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.gr", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.gt", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.hr", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.hu", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.il", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.it", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ng", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.pl", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.rs", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.tr", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ua", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.uy", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            languagesByPackage.put("com.garvenex.radio.ve", new Object[][]{
                    {getString(R.string.app__language_en), "en", R.drawable.app__ic_language_en}
            });
            // AppGlobals.primaryConfig is assigned only when the repository has a country;
            // otherwise it keeps its current value.
            if (LocalizeRepository.getInstance(this).getCountry() != null) {
                AppGlobals.primaryConfig = LocalizeRepository.getInstance(this).getCountry();
            }
            String packageName = getPackageName();
            // Lookup by the running package name; an unlisted package gets null, and the locale is
            // then left unchanged.
            currentLanguages = languagesByPackage.get(packageName);
            if (currentLanguages != null) {
                Object[] language = getChosenLanguage();
                String languageCode;
                // getChosenLanguage returns either null or a three-element row, so this branch
                // means a complete saved choice exists.
                if (language != null && language.length != 0) {
                    // Writes the same saved values back unchanged before applying the saved
                    // language code.
                    saveChosenLanguage(language);
                    languageCode = (String) language[1];
                } else {
                    // First start or incomplete saved data: row 0 becomes the stored choice, so
                    // the vn build saves the vi row and applies vi.
                    saveChosenLanguage(currentLanguages[0]);
                    languageCode = (String) currentLanguages[0][1];
                }
                updateResources(this, languageCode);
            }
        } catch (Exception e) {
            Logger.logException(TAG, "initLanguage", e);
        }
    }

    /**
     * Stops the player service's playback and the service itself. With isForceExit true it also
     * finishes whichever of the Splash, Player and Main activities still has a static instance,
     * while false leaves every activity open. Any exception is logged with an empty method name.
     */
    public void stopAll(boolean isForceExit) {
        try {
            PlayerService playerService = PlayerService.getInstance();
            if (playerService != null) {
                playerService.stopPlayback();
                playerService.stopSelf();
                if (isForceExit) {
                    playerService.stopSelf();
                }
            }
            // Each activity instance is checked for null because any of them may not exist at this
            // moment.
            if (isForceExit) {
                if (SplashActivity.instance != null) {
                    SplashActivity.instance.finish();
                }
                if (PlayerActivity.instance != null) {
                    PlayerActivity.instance.finish();
                }
                if (MainActivity.instance != null) {
                    MainActivity.instance.finish();
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, "", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // instance and appContext are assigned before the other steps because
            // saveChosenLanguage and getChosenLanguage, called from initLanguage, read appContext.
            instance = this;
            appContext = this.getApplicationContext();
            AdManager.initSdk(this);
            AdManager.addTestDevice("YOUR_TEST_DEVICE_ID_1");
            AdManager.addTestDevice("YOUR_TEST_DEVICE_ID_2");
            // Starts PlayerService as soon as the process starts, before any activity; stopAll
            // later reaches it through PlayerService.getInstance.
            startService(new Intent(this, PlayerService.class));
            // Runs after appContext is set. When the process was restarted by applyFirstLanguage
            // or applySecondLanguage, this is where the newly saved language takes effect.
            initLanguage();
            if (Logger.enabled) {
                KeyboardUtils.init(this);
            }
        } catch (Exception e) {
            // An exception in any step skips the rest of startup, including initLanguage, and is
            // logged with an empty method name.
            Logger.logException(TAG, "", e);
        }
    }
}
