/*
 * Runs the startup screen. It shows the app version and a delayed fade-in of the logo, then
 * decides when to open MainActivity. With a network connection, VersionCheckTask loads UpdateInfo
 * from ConfigRepository off the main thread and compares its version with the installed one, and a
 * newer server version brings up UpdateDialog first. Without a connection, or when no update
 * applies, a fixed delay leads to the main screen. All navigation goes through goMainAfterDelay,
 * which forwards the launch extras and finishes this activity.
 */
package com.garvenex.radio.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.config.ConfigRepository;
import com.garvenex.radio.format.KeyboardUtils;
import com.garvenex.radio.model.UpdateInfo;
import com.garvenex.radio.ui.dialog.UpdateDialog;

public class SplashActivity extends Activity {

    /**
     * Refers to the live splash screen; set in onCreate and cleared in onDestroy.
     */
    public static SplashActivity instance = null;
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * On create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // init
            instance = this;
            // Must run before setContentView below, because a window feature cannot be requested
            // once content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // set status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.app__status_bar));
            }

            setContentView(R.layout.app__activity_splash);

            // The label string, a space, then the installed version name from KeyboardUtils.
            String version = getString(R.string.app__splash_version) + " " + KeyboardUtils.getVersionName(this);
            TextView versionText = (TextView) this.findViewById(R.id.zlr__app_version);
            versionText.setText(version);

            showLogo();

            // Without a network the update check is skipped and the main screen opens after 2000
            // ms; with one, the task decides the delay once the config arrives.
            if (KeyboardUtils.isNetworkAvailable(this)) {
                // THREAD_POOL_EXECUTOR lets the task run in parallel rather than queue behind
                // other AsyncTasks on the default serial executor.
                new VersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                goMainAfterDelay(2000);
            }
        } catch (Exception e) {
            // A failure before the network check leaves no move to the main screen scheduled; it
            // is only logged.
            Logger.error(TAG, "onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        // The identity check stops an older instance, destroyed after a newer one was created,
        // from clearing the newer one's reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void showLogo() {
        try {
            // Built on the main thread, so the runnable runs there 200 ms later, after the layout
            // is in place.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // logo image view
                        View imageView = findViewById(R.id.zlr__splash_logo);
                        View titleText = findViewById(R.id.app__splash_title);
                        // The title shows only when the package name differs from
                        // com.garvenex.radio, so builds under another package id display it.
                        if (getPackageName().equals("com.garvenex.radio")) {
                            titleText.setVisibility(View.INVISIBLE);
                        } else {
                            titleText.setVisibility(View.VISIBLE);
                        }
                        // set animation
                        Animation animation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.app__fade_in);
                        imageView.startAnimation(animation);
                        imageView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Logger.error(TAG, "showLogo", e);
                    }
                }
            }, 200);
        } catch (Exception e) {
            Logger.error(TAG, "showLogo", e);
        }
    }

    /**
     * Every path out of the splash screen in this class ends here, with delay in milliseconds.
     */
    private void goMainAfterDelay(long delay) {
        try {
            // post delay to open activity after loading data
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // Extras from the launching intent, if any, are copied so MainActivity
                        // receives the same data the splash screen was started with.
                        Bundle bundle = null;
                        if (getIntent() != null) {
                            bundle = getIntent().getExtras();
                        }
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        if (bundle != null) {
                            intent.putExtras(bundle);
                        }
                        startActivity(intent);
                        // Finishing removes the splash screen from the back stack, so Back from
                        // MainActivity does not return here.
                        SplashActivity.this.finish();
                    } catch (Exception e) {
                        Logger.error(TAG, "goMainAfterDelay", e);
                    }
                }
            }, delay);
        } catch (Exception e) {
            Logger.error(TAG, "goMainAfterDelay", e);
        }
    }

    /**
     * Compares dot-separated versions part by part as numbers, so "1.10" is newer than "1.9"; a
     * missing part counts as 0 and a part that is not a number as -1.
     */
    static int compareVersions(String first, String second) {
        // Example: "2.0" against "2" compares 2 with 2, then 0 with the missing part's 0, and
        // returns 0; "1.0-beta" against "1.0" gets -1 for "0-beta" against 0 and returns a
        // negative value. The dot is escaped because split takes a regex.
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Integer.compare(versionPart(a, i), versionPart(b, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            // Parts are trimmed first, so " 10" reads as 10, and an index past the end gives 0
            // instead of throwing.
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Loads the update info in the background, then on the main thread either shows the update
     * dialog or schedules the main screen.
     */
    private class VersionCheckTask extends AsyncTask<Void, Void, UpdateInfo> {

        @Override
        protected UpdateInfo doInBackground(Void... params) {
            UpdateInfo updateInfo = null;
            try {
                ConfigRepository configRepository = ConfigRepository.getInstance(SplashActivity.this);
                updateInfo = configRepository.getConfig();
            } catch (Exception e) {
                // Any failure yields null, which onPostExecute treats the same as having no update
                // info.
                Logger.error(TAG, "doInBackground", e);
            }
            return updateInfo;
        }

        @Override
        protected void onPostExecute(UpdateInfo updateInfo) {
            super.onPostExecute(updateInfo);
            try {
                if (updateInfo != null) {
                    String currentVersion = KeyboardUtils.getVersionName(SplashActivity.this);
                    // With no local version name there is nothing to compare, so startup goes on
                    // as if no update were offered.
                    if (currentVersion == null || currentVersion.isEmpty()) {
                        goMainAfterDelay(1500);
                    } else {
                        // offer the update only when the server version is newer
                        if (compareVersions(updateInfo.version, currentVersion) > 0) {
                            // Example: server "1.10" against local "1.9" is positive and shows
                            // this dialog; equal versions give 0 and take the 1500 ms path.
                            UpdateDialog updateDialog = new UpdateDialog(SplashActivity.this);
                            updateDialog.setUpdate(updateInfo);
                            // Only onCancel is overridden, so of the dialog's three buttons just
                            // cancel leads on to the main screen, after 100 ms.
                            updateDialog.setListener(new UpdateDialog.UpdateListener() {

                                @Override
                                public void onCancel() {
                                    super.onCancel();
                                    goMainAfterDelay(100);
                                }
                            });
                            updateDialog.show();
                        } else {
                            goMainAfterDelay(1500);
                        }
                    }
                } else {
                    goMainAfterDelay(1500);
                }
            } catch (Exception e) {
                Logger.error(TAG, "onPostExecute", e);
            }
        }
    }

}
