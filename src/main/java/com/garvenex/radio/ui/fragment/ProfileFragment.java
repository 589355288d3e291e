/*
 * Runs a profile screen where the user signs in with Facebook or Google, sees their name, avatar
 * and provider badge, and changes settings, language, store, policy and feedback actions.
 * onCreateView inflates the layout once and routes every control to onClick, then builds the
 * Facebook callback, a profile tracker and a Google API client, which onStart connects and onStop
 * disconnects. Sign-in results arrive through onActivityResult or the Facebook callback and become
 * a Presenter stored in UserManager, after which a SyncTask loads the user's data in the
 * background. onResume redraws the screen from the stored login, chosen language and player
 * preferences. Nearly every method catches exceptions and logs them, so a failure leaves the view
 * partly updated instead of crashing.
 */
package com.garvenex.radio.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.picasso.Picasso;
import com.garvenex.radio.MainApplication;
import com.garvenex.radio.R;
import com.garvenex.radio.ui.control.CircularImageView;
import com.garvenex.radio.model.Playlist;
import com.garvenex.radio.model.Presenter;
import com.garvenex.radio.user.UserManager;
import com.garvenex.radio.preference.PlayerPreferences;
import com.garvenex.radio.format.DateFormatter;
import com.garvenex.radio.format.KeyboardUtils;
import com.garvenex.radio.ui.dialog.LanguageDialog;
import com.garvenex.radio.ui.dialog.LoginDialog;
import com.garvenex.radio.ui.dialog.ProcessingDialog;
import com.common.log.Logger;

import java.util.Arrays;

public class ProfileFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Inflated once and reused on later onCreateView calls, so the view fields below keep pointing
     * at the same views.
     */
    private View rootView = null;
    private LoginDialog loginDialog = null;
    private LanguageDialog languageDialog = null;

    /**
     * The two login views and the two logout views are always shown or hidden as pairs, and
     * onClick treats both ids of a pair the same way.
     */
    private View loginButton = null;
    private View logoutButton = null;
    private View altLoginButton = null;
    private View altLogoutButton = null;
    private ImageView socialIcon = null;

    /**
     * Rebuilt on every onCreateView; onActivityResult hands it any result whose request code is
     * not the Google one.
     */
    private CallbackManager callbackManager;
    private ProfileTracker profileTracker;
    /**
     * Changed only by the Google client's connection callbacks; showLoggedOut calls the Google
     * sign-out only while this is true.
     */
    private boolean googleConnected = false;
    private GoogleApiClient googleApiClient = null;
    /**
     * Tags the Google sign-in activity so onActivityResult can tell its result apart from the
     * Facebook one.
     */
    private int googleSignInRequestCode = 1000;

    private CircularImageView avatarImage = null;
    private TextView greetingText;
    private TextView syncText = null;
    private TextView versionText = null;
    private ImageView languageImage = null;
    private ToggleButton resumeToggle = null;
    private ToggleButton notificationToggle = null;
    private View syncButton = null;
    /**
     * Shared by both login flows and SyncTask; onCreateView replaces it, and the login listeners
     * create one only if it is still null.
     */
    private ProcessingDialog progressDialog = null;
    /**
     * Host activity captured on first inflation and used as the UserManager context for login,
     * logout and syncing.
     */
    private AppCompatActivity activity = null;

    /**
     * Turns a Google account into the signed-in state, or falls back to the logged-out state when
     * the account lacks what the Presenter needs.
     */
    private void onGoogleLoginSuccess(GoogleSignInAccount account) {
        try {
            Uri uri = account.getPhotoUrl();
            String photoLink = "https://cdn.example/static/avatar_256x256.png";
            // The fixed avatar link is kept only when the account has no photo URI.
            if (uri != null) photoLink = uri.toString();
            String name = account.getDisplayName();
            String gid = account.getId();

            // An empty id or name counts as a failed sign-in, and showLoggedOut also clears any
            // stored login.
            if (TextUtils.isEmpty(gid) || TextUtils.isEmpty(name) || TextUtils.isEmpty(photoLink)) {
                showLoggedOut();
            } else {
                Picasso.with(getContext()).load(photoLink).placeholder(R.drawable.zlr__ic_drawer_login).into(avatarImage);
                greetingText.setText(name);
                syncButton.setVisibility(View.VISIBLE);
                socialIcon.setVisibility(View.VISIBLE);
                socialIcon.setImageResource(R.drawable.app__ic_google);
                Presenter presenter = new Presenter();
                // Google ids are stored with a "g-" prefix and Facebook ids with "f-", so an
                // account id of 123 becomes g-123 and cannot match a Facebook user with the same
                // number.
                presenter.id = "g-" + gid;
                presenter.name = name;
                presenter.avatar = photoLink;
                presenter.social = "google";
                // The login is stored before SyncTask starts because doInBackground loads data
                // only when UserManager reports a login; this sync is not forced.
                UserManager.getInstance(activity).login(presenter);
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                loginButton.setVisibility(View.GONE);
                altLoginButton.setVisibility(View.GONE);
                logoutButton.setVisibility(View.VISIBLE);
                altLogoutButton.setVisibility(View.VISIBLE);
            }
            // Runs after either branch and closes the dialog that onGoogleLogin showed.
            progressDialog.dismiss();
        } catch (Exception e) {
            Logger.log(TAG, "onGoogleLoginSuccess", e);
        }
    }

    /**
     * Saves the resume toggle's new state to player preferences; onResume reads it back to set the
     * toggle.
     */
    private void setResumeLastChannel(boolean enabled) {
        try {
            PlayerPreferences preferences = PlayerPreferences.getInstance(getContext());
            preferences.setResumeLastChannel(enabled);
        } catch (Exception e) {
            Logger.log(TAG, "setResumeLastChannel", e);
        }
    }

    /**
     * Shared by the rating and update buttons.
     */
    private void openAppStore() {
        try {
            KeyboardUtils.openAppStore(getContext());
        } catch (Exception e) {
            Logger.log(TAG, "openAppStore", e);
        }
    }

    /**
     * Saves the notification toggle's new state; onResume reads it back the same way.
     */
    private void setAllowPushNotification(boolean enabled) {
        try {
            PlayerPreferences preferences = PlayerPreferences.getInstance(getContext());
            preferences.setAllowPushNotification(enabled);
        } catch (Exception e) {
            Logger.log(TAG, "setAllowPushNotification", e);
        }
    }

    /**
     * Resets every profile control to the anonymous state, clears the stored login, then signs out
     * of the providers.
     */
    private void showLoggedOut() {
        try {
            loginButton.setVisibility(View.VISIBLE);
            altLoginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
            altLogoutButton.setVisibility(View.GONE);
            socialIcon.setVisibility(View.INVISIBLE);
            avatarImage.setImageResource(R.drawable.zlr__ic_drawer_login);
            greetingText.setText(R.string.app__profile_anonymous);
            syncButton.setVisibility(View.GONE);
            UserManager.getInstance(activity).logout();

            // The inner try means a provider sign-out error is logged only after the screen and
            // stored login have already been reset.
            try {
                // The Google sign-out needs a connected client; the Facebook logout is called
                // whatever the Google state.
                if (googleConnected) Auth.GoogleSignInApi.signOut(googleApiClient);
                LoginManager.getInstance().logOut();
            } catch (Exception e) {
                Logger.log(TAG, "showLoggedOut", e);
            }
        } catch (Exception e) {
            Logger.log(TAG, "showLoggedOut", e);
        }
    }

    /**
     * Redraws the signed-in view from the login UserManager stored, without contacting either
     * provider; onResume calls it each time the screen returns.
     */
    private void restoreLoginState() {
        try {
            Presenter presenter = UserManager.getInstance(getContext()).getLogin();
            if (presenter == null) {
                showLoggedOut();
                return;
            }
            Picasso.with(getContext()).load(presenter.avatar).placeholder(R.drawable.zlr__ic_drawer_login).into(avatarImage);
            greetingText.setText(presenter.name);
            syncButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            altLoginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
            altLogoutButton.setVisibility(View.VISIBLE);
            socialIcon.setVisibility(View.VISIBLE);

            // The badge follows the social tag written at login; any tag other than "facebook" or
            // "google" hides it.
            if (presenter.social.equals("facebook")) {
                socialIcon.setImageResource(R.drawable.app__ic_facebook);
            } else if (presenter.social.equals("google")) {
                socialIcon.setImageResource(R.drawable.app__ic_google);
            } else {
                socialIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Logger.log(TAG, "restoreLoginState", e);
        }
    }

    /**
     * Reads the SDK's current token and profile instead of a LoginResult, so the success, cancel
     * and profile-change callbacks can all call it; the user counts as logged in only when both a
     * token and a profile exist.
     */
    private void onFacebookLoginSuccess() {
        try {
            boolean loggedIn = AccessToken.getCurrentAccessToken() != null;
            Profile profile = Profile.getCurrentProfile();

            if (loggedIn && profile != null) {
                // The avatar URL is built by UserManager from the Facebook profile id, not taken
                // from the profile object.
                String photoUrl = UserManager.getFacebookPictureUrl(profile.getId());
                Picasso.with(getContext()).load(photoUrl).placeholder(R.drawable.zlr__ic_drawer_login).into(avatarImage);
                greetingText.setText(profile.getName());
                syncButton.setVisibility(View.VISIBLE);
                socialIcon.setVisibility(View.VISIBLE);
                socialIcon.setImageResource(R.drawable.app__ic_facebook);
                Presenter presenter = new Presenter();
                // The "f-" prefix matches the "g-" scheme used for Google ids.
                presenter.id = "f-" + profile.getId();
                presenter.name = profile.getName();
                presenter.avatar = photoUrl;
                presenter.social = "facebook";
                UserManager.getInstance(activity).login(presenter);
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Writes the profile name and id to the log on each Facebook login.
                String info = String.format("NAME=%s; ID=%s", profile.getName(), profile.getId());
                Logger.log(TAG, info);
                loginButton.setVisibility(View.GONE);
                altLoginButton.setVisibility(View.GONE);
                logoutButton.setVisibility(View.VISIBLE);
                altLogoutButton.setVisibility(View.VISIBLE);
            } else {
                showLoggedOut();
            }
            progressDialog.dismiss();
        } catch (Exception e) {
            Logger.log(TAG, "onFacebookLoginSuccess", e);
        }
    }

    /**
     * Dismisses any progress dialog first, then routes the result by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            if (requestCode == googleSignInRequestCode) {
                GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // Any failed Google result, including a cancelled sign-in, resets the screen to
                // logged out.
                if (googleSignInResult.isSuccess()) {
                    onGoogleLoginSuccess(googleSignInResult.getSignInAccount());
                } else showLoggedOut();
            } else {
                // Every other request code goes to the Facebook SDK, which then calls the
                // registered FacebookCallback.
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            Logger.log(TAG, "onActivityResult", e);
        }
    }

    /**
     * Single click handler for every control wired in onCreateView, chosen by view id.
     */
    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.app__profile_login || id == R.id.app__profile_login_2) {
                // A new dialog is made on each click; its listener starts the chosen provider's
                // flow and shows progress until onActivityResult or the Facebook callback answers.
                loginDialog = new LoginDialog(getContext());
                loginDialog.setListener(new LoginDialog.LoginListener() {
                    @Override
                    public void onFacebookLogin() {
                        try {
                            if (progressDialog == null) progressDialog = new ProcessingDialog(getContext());
                            progressDialog.show();
                            // Requests only the "public_profile" read permission, and passing the
                            // fragment sends the result back to this fragment's onActivityResult.
                            LoginManager.getInstance().logInWithReadPermissions(ProfileFragment.this, Arrays.asList("public_profile"));
                        } catch (Exception e) {
                            Logger.log(TAG, "onFacebookLogin", e);
                        }
                    }

                    @Override
                    public void onGoogleLogin() {
                        try {
                            if (progressDialog == null) progressDialog = new ProcessingDialog(getContext());
                            progressDialog.show();
                            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                            // The result comes back tagged with googleSignInRequestCode, which
                            // onActivityResult checks.
                            startActivityForResult(signInIntent, googleSignInRequestCode);
                        } catch (Exception e) {
                            Logger.log(TAG, "onGoogleLogin", e);
                        }
                    }
                });
                loginDialog.show();
            } else if (id == R.id.app__profile_rating || id == R.id.app__profile_update) {
                openAppStore();
            } else if (id == R.id.app__profile_language) {
                languageDialog = new LanguageDialog(getContext());
                // The dialog reports one of three outcomes: no languages to offer, the default
                // chosen, or the other language chosen.
                languageDialog.setListener(new LanguageDialog.LanguageListener() {
                    @Override
                    public void onNoLanguages() {
                        try {
                            Toast.makeText(getContext(), R.string.app__language_error, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Logger.log(TAG, "onNoLanguages", e);
                        }
                    }

                    @Override
                    public void onDefaultSelected() {
                        try {
                            MainApplication.applyFirstLanguage();
                        } catch (Exception e) {
                            Logger.log(TAG, "onDefaultSelected", e);
                        }
                    }

                    @Override
                    public void onOtherSelected() {
                        try {
                            MainApplication.applySecondLanguage();
                        } catch (Exception e) {
                            Logger.log(TAG, "onOtherSelected", e);
                        }
                    }
                });
                languageDialog.show();
            } else if (id == R.id.app__profile_resume_toggle) {
                // A ToggleButton has already flipped its checked state when the click arrives, so
                // the value saved is the new state.
                if (resumeToggle.isChecked()) {
                    setResumeLastChannel(true);
                } else {
                    setResumeLastChannel(false);
                }
            } else if (id == R.id.app__profile_notification_toggle) {
                if (notificationToggle.isChecked()) {
                    setAllowPushNotification(true);
                } else {
                    setAllowPushNotification(false);
                }
            } else if (id == R.id.app__profile_policy) {
                // The policy screen is added over the main container instead of replacing it, with
                // a "POLICY" back stack entry so Back removes it; the four animations cover enter,
                // exit, pop-enter and pop-exit.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                PolicyFragment fragment = new PolicyFragment();
                transaction.setCustomAnimations(R.anim.h_fragment_enter, R.anim.h_fragment_exit, R.anim.h_fragment_pop_enter, R.anim.h_fragment_pop_exit);
                transaction.add(R.id.app__main_fragment, fragment, fragment.getClass().getSimpleName());
                transaction.addToBackStack("POLICY");
                transaction.commit();
            } else if (id == R.id.app__profile_logout || id == R.id.app__profile_logout_2) {
                // Both logout views reset the screen and sign out of both providers.
                showLoggedOut();
            } else if (id == R.id.app__profile_sync) {
                // The sync button forces a sync, unlike the non-forced sync started after each
                // login.
                new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (id == R.id.zlr__login_give_feedback) {
                String toEmail = "feedback@app.example";
                // Opens the feedback flow through the helper with a fixed recipient.
                KeyboardUtils.sendFeedback(getActivity(), toEmail);
            }
        } catch (Exception e) {
            Logger.log(TAG, "onClick", e);
        }
    }

    /**
     * Inflates the layout and wires controls once, then on every call rebuilds the Facebook
     * callback, the profile tracker, the Google client and the progress dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Views are looked up and listeners set only on first inflation; later calls return
            // the cached rootView.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_profile, container, false);

                activity = (AppCompatActivity) getActivity();
                loginButton = rootView.findViewById(R.id.app__profile_login);
                loginButton.setOnClickListener(this);
                logoutButton = rootView.findViewById(R.id.app__profile_logout);
                logoutButton.setOnClickListener(this);
                altLoginButton = rootView.findViewById(R.id.app__profile_login_2);
                altLoginButton.setOnClickListener(this);
                altLogoutButton = rootView.findViewById(R.id.app__profile_logout_2);
                altLogoutButton.setOnClickListener(this);
                socialIcon = (ImageView) rootView.findViewById(R.id.app__profile_avatar_social);
                syncButton = rootView.findViewById(R.id.app__profile_sync);
                syncButton.setOnClickListener(this);
                // The language row is hidden under the app's base package name and when only one
                // language is available; otherwise it is shown.
                if (getContext().getPackageName().equals("com.garvenex.radio")) {
                    rootView.findViewById(R.id.app__profile_language).setVisibility(View.GONE);
                } else {
                    if (MainApplication.currentLanguages.length == 1) {
                        rootView.findViewById(R.id.app__profile_language).setVisibility(View.GONE);
                    } else {
                        rootView.findViewById(R.id.app__profile_language).setVisibility(View.VISIBLE);
                    }
                }
                languageImage = (ImageView) rootView.findViewById(R.id.app__profile_language_image);
                rootView.findViewById(R.id.app__profile_language).setOnClickListener(this);
                rootView.findViewById(R.id.app__profile_rating).setOnClickListener(this);
                rootView.findViewById(R.id.app__profile_update).setOnClickListener(this);
                rootView.findViewById(R.id.app__profile_policy).setOnClickListener(this);
                rootView.findViewById(R.id.zlr__login_give_feedback).setOnClickListener(this);
                avatarImage = (CircularImageView) rootView.findViewById(R.id.profilePicture);
                greetingText = (TextView) rootView.findViewById(R.id.greeting);
                resumeToggle = (ToggleButton) rootView.findViewById(R.id.app__profile_resume_toggle);
                resumeToggle.setOnClickListener(this);
                notificationToggle = (ToggleButton) rootView.findViewById(R.id.app__profile_notification_toggle);
                notificationToggle.setOnClickListener(this);
                syncText = (TextView) rootView.findViewById(R.id.app__profile_sync_text);
                versionText = (TextView) rootView.findViewById(R.id.zlr__home_num_version);
            }

            // Runs on every call, not only on first inflation, so each new view creation registers
            // a fresh callback manager with the shared LoginManager.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    try {
                        onFacebookLoginSuccess();
                    } catch (Exception e) {
                        Logger.log(TAG, "onSuccess", e);
                    }
                }

                @Override
                public void onCancel() {
                    // Refresh from whatever token is current; shows logged out when there is none
                    try {
                        onFacebookLoginSuccess();
                    } catch (Exception e) {
                        Logger.log(TAG, "onCancel", e);
                    }
                }

                @Override
                public void onError(FacebookException e) {
                    try {
                        showLoggedOut();
                    } catch (Exception er) {
                        Logger.log(TAG, "onError", er);
                    }
                }
            });
            // The Facebook SDK tracker starts listening when constructed, so any profile change
            // reruns onFacebookLoginSuccess until onDestroy stops it.
            profileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    try {
                        onFacebookLoginSuccess();
                    } catch (Exception e) {
                        Logger.log(TAG, "onCurrentProfileChanged", e);
                    }
                }
            };

            // Asks only for profile and id, which supply the display name, photo and id that
            // onGoogleLoginSuccess reads.
            GoogleSignInOptions opts = new GoogleSignInOptions.Builder().requestProfile().requestId().build();
            googleApiClient = new GoogleApiClient.Builder(getContext()).addApi(Auth.GOOGLE_SIGN_IN_API, opts)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            // The connection callbacks only change googleConnected, which
                            // showLoggedOut checks before the Google sign-out.
                            googleConnected = true;
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            googleConnected = false;
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            googleConnected = false;
                        }
                    })
                    .build();

            // Replaces any earlier dialog so the login flows and SyncTask share one dialog tied to
            // the current activity.
            progressDialog = new ProcessingDialog(getActivity());
        } catch (Exception e) {
            Logger.log(TAG, "onCreateView", e);
        }
        return rootView;
    }

    // Syncs the logged-in user's data and shows the time of the last change
    private class SyncTask extends AsyncTask<Void, Object, Playlist> {
        /**
         * Passed to UserManager.loadUser; true from the sync button and false after a login.
         */
        private boolean forceSync = false;

        public SyncTask(boolean forceSync) {
            this.forceSync = forceSync;
        }

        @Override
        protected Playlist doInBackground(Void... params) {
            try {
                if (UserManager.getInstance(activity).isLogin()) {
                    return UserManager.getInstance(activity).loadUser(forceSync);
                }
            } catch (Exception e) {
                Logger.log(TAG, "doInBackground", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Playlist playlist) {
            try {
                progressDialog.dismiss();
                if (playlist.modified == 0) {
                    syncText.setVisibility(View.INVISIBLE);
                } else {
                    syncText.setText(String.valueOf(DateFormatter.formatDateTime(playlist.modified)));
                }
            } catch (Exception e) {
                Logger.log(TAG, "onPostExecute", e);
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                progressDialog.show();
            } catch (Exception e) {
                Logger.log(TAG, "onPreExecute", e);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (googleApiClient != null) googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnecting here ends the connection started in onStart.
        if (googleApiClient != null) googleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (profileTracker != null) profileTracker.stopTracking();
        } catch (Exception e) {
            Logger.log(TAG, "onDestroy", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            restoreLoginState();
            Object[] language = MainApplication.getChosenLanguage();
            // The third element of the chosen-language array is used as a drawable resource id; a
            // null or shorter array hides the image.
            if (language != null && language.length >= 3) {
                languageImage.setImageResource((int) language[2]);
                languageImage.setVisibility(View.VISIBLE);
            } else {
                languageImage.setVisibility(View.INVISIBLE);
            }

            PlayerPreferences preferences = PlayerPreferences.getInstance(getContext());
            if (preferences != null) {
                // The toggles are set from preferences on each resume, so they show the stored
                // values whatever state the views held before.
                if (preferences.isResumeLastChannel()) {
                    resumeToggle.setChecked(true);
                } else {
                    resumeToggle.setChecked(false);
                }
                if (preferences.isAllowPushNotification()) {
                    notificationToggle.setChecked(true);
                } else {
                    notificationToggle.setChecked(false);
                }
            }

            // The version label is filled from the helper on every resume.
            String versionName = KeyboardUtils.getVersionName(getContext());
            versionText.setText(versionName);
        } catch (Exception e) {
            Logger.log(TAG, "onResume", e);
        }
    }
}
