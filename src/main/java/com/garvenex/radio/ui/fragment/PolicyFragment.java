/*
 * Shows a policy page bundled in the app's assets in a WebView, under a toolbar with a back arrow
 * and the policy title. Both the back arrow and a swipe-to-dismiss gesture pop the activity's back
 * stack immediately. The views are built once and kept, and swiping is enabled only on KitKat (API
 * 19) and later.
 */
package com.garvenex.radio.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.common.log.Logger;
import com.swipedismisslayout.SwipeDismissLayout;
import com.garvenex.radio.R;

public class PolicyFragment extends Fragment {

    private static final String TAG = PolicyFragment.class.getSimpleName();
    private View rootView = null;
    private WebView webView = null;
    private AppCompatActivity activity = null;
    private Toolbar toolbar = null;
    private SwipeDismissLayout swipeLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {

            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_policy, null);

                // Swipe to dismiss layout
                swipeLayout = (SwipeDismissLayout) rootView.findViewById(R.id.app__swipe_back);
                // The callback reads activity, which is assigned a few lines below. That works
                // because the callback runs only on a later swipe, after onCreateView has set
                // activity.
                swipeLayout.setSwipeCallBack(new SwipeDismissLayout.SwipeCallBack() {
                    @Override
                    public void onSwipeDismiss() {
                        try {
                            activity.getSupportFragmentManager().popBackStackImmediate();
                        } catch (Exception e) {
                            Logger.log(TAG, "onSwipeDismiss", e);
                        }
                    }
                });

                activity = (AppCompatActivity) getActivity();
                toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

                toolbar.setNavigationIcon(R.drawable.app__ic_action_back);
                toolbar.setTitle(R.string.app__profile_policy);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            activity.getSupportFragmentManager().popBackStackImmediate();
                        } catch (Exception e) {
                            Logger.log(TAG, "onClick", e);
                        }
                    }
                });

                webView = (WebView) rootView.findViewById(R.id.app__policy_content);
                // Loads from the app's assets folder rather than the network.
                webView.loadUrl("file:///android_asset/policy-en.html");
            }

            // Evaluated on every onCreateView call, including when the kept view is reused.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                swipeLayout.setEnableSwipe(true);
            else
                swipeLayout.setEnableSwipe(false);

        } catch (Exception error) {
            Logger.log(TAG, "onCreateView", error);
        }
        return rootView;
    }
}
