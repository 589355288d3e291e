/*
 * Checks, in the com.garvenex.radio.vn build, that the profile tab shows the language row with the
 * Vietnamese flag and that the row's dialog lists Vietnamese first and English second, ticking
 * whichever language is stored. The test prepares the stub server, the singletons and the player
 * service, opens MainActivity and pages to the profile tab. It then writes English into the app's
 * preferences and reopens the dialog to see the tick move.
 */
package com.garvenex.radio.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenex.radio.R;
import com.garvenex.radio.TestSupport;
import com.garvenex.radio.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The language row of a country build; runs only in the com.garvenex.radio.vn build (README):
 * mvn -B test -Dapp.package=com.garvenex.radio.vn -Dtest=LanguageTest
 * Choosing a language restarts the process through System.exit, so no test chooses one.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * Returns the text of the dialog's TextView with that id; a missing id gives a
     * NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void languageRowOffersVietnameseAndEnglishWithTheChosenOneTicked() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Fails at once in any other build; ProfileFragmentTest expects this row to be GONE in the
        // main package.
        assertEquals("com.garvenex.radio.vn", app.getPackageName());
        // Same preparation as ProfileFragmentTest.setUp, without the sign-outs.
        TestSupport.server();
        TestSupport.resetSingletons();
        TestSupport.startPlayerService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Lets the pager's switch to the profile page and the fragment's creation run before the
        // fragments are read.
        shadowOf(Looper.getMainLooper()).idle();
        View profile = null;
        // Keeps the view of the last ProfileFragment found; if none is found, profile stays null
        // and the findViewById call below throws.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            profile = fragment instanceof ProfileFragment ? fragment.getView() : profile;
        }

        View row = profile.findViewById(R.id.app__profile_language);
        assertEquals(View.VISIBLE, row.getVisibility());
        ImageView flag = (ImageView) profile.findViewById(R.id.app__profile_language_image);
        // getCreatedFromResId gives the drawable resource the flag was built from; no language has
        // been stored by this test yet, and the flag is the Vietnamese one.
        assertEquals(R.drawable.app__ic_language_vi, shadowOf(flag.getDrawable()).getCreatedFromResId());

        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app__language_vi), text(dialog, R.id.app__language_default_name));
        assertEquals(app.getString(R.string.app__language_en), text(dialog, R.id.app__language_other_name));
        // The unchosen tick is INVISIBLE, not GONE, so it keeps its place in the row.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.app__language_default_checked).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.app__language_other_checked).getVisibility());

        // English as applySecondLanguage stores it before the restart
        dialog.dismiss();
        // commit writes synchronously, so the next click already reads these values; the file name
        // and keys must match the ones the app reads.
        app.getSharedPreferences("MAIN_APPLICATION", Context.MODE_PRIVATE).edit().putString("CHOOSE_LANGUAGE_NAME", "English")
                .putString("CHOOSE_LANGUAGE_CODE", "en").putInt("CHOOSE_LANGUAGE_ICON", R.drawable.app__ic_language_en).commit();
        // The dialog is built again on each click, so it now reflects the stored English choice.
        row.performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.app__language_default_checked).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.app__language_other_checked).getVisibility());
    }
}
