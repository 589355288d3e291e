/*
 * Hosts a location tab and a state tab in a child container, swapping them with selectTab and
 * keeping both child fragments alive across switches. The options menu carries a country item and
 * a filter item; the filter item is visible only while the state tab is current and forwards to
 * StateListFragment.toggleFilter. Choosing a country opens CountryListFragment on top; the
 * selection becomes AppGlobals.primaryConfig, is pushed to both tabs, is stored through
 * LocalizeRepository, and its cover URL is downloaded as the flag icon. A static instance field
 * exposes the current HomeFragment and is cleared when that fragment is destroyed.
 */
package com.garvenex.radio.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.common.log.Logger;
import com.garvenex.radio.AppGlobals;
import com.garvenex.radio.R;
import com.garvenex.radio.c.locale.LocalizeRepository;
import com.garvenex.radio.model.Country;

import java.net.HttpURLConnection;
import java.net.URL;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Set to the most recent instance each time the view is created, so other code can reach the
     * home screen; cleared when it is destroyed.
     */
    public static HomeFragment instance;

    /**
     * Tab fragment last placed in the container; it decides filter item visibility and where the
     * filter action goes.
     */
    private Fragment currentFragment = null;
    /**
     * Created once together with the view and reused on every tab switch.
     */
    private LocationListingFragment locationFragment = null;
    private StateListFragment stateFragment = null;
    private View homeView = null;
    private View locationTab = null;
    private View stateTab = null;
    private View tabContainer = null;
    /**
     * Both menu items are stored each time the menu is inflated and stay null until then.
     */
    private MenuItem countryItem = null;
    private MenuItem filterItem = null;

    /**
     * Implementar los metodos de las diferentes vistas
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // Updated on every view creation, even when the cached view is reused.
            instance = this;
            // The view, the tabs and the child fragments are built only the first time.
            if (homeView == null) {
                homeView = inflater.inflate(R.layout.app__fragment_home, null);
                locationTab = homeView.findViewById(R.id.app__fragment_home_location);
                locationTab.setOnClickListener(this);
                stateTab = homeView.findViewById(R.id.app__fragment_home_state);
                stateTab.setOnClickListener(this);
                tabContainer = homeView.findViewById(R.id.app__fragment_home_tab);
                locationFragment = new LocationListingFragment();
                stateFragment = new StateListFragment();
                setHasOptionsMenu(true);
                // Starts on the location tab.
                selectTab(1);
            }
        } catch (Exception e) {
            Logger.e(TAG, "onCreateView", e);
        }
        return homeView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.app__menu_home, menu);

            countryItem = menu.findItem(R.id.app__action_country);
            filterItem = menu.findItem(R.id.app__action_filter);
            // The filter item is shown only for the state tab; while no tab is current, its
            // visibility is left as inflated.
            if(currentFragment!=null){
                if(currentFragment instanceof StateListFragment){
                    // solo en fragment de state la opcion de filtros sera visible.
                    filterItem.setVisible(true);
                }else{
                    filterItem.setVisible(false);
                }
            }

            // With a country chosen, the flag task sets the item's icon and visibility; otherwise
            // the item is shown only when the package name matches the main application id.
            if (AppGlobals.primaryConfig != null) {
                loadCountryFlag(AppGlobals.primaryConfig.cover);
            } else if (getContext().getPackageName().equals("com.garvenex.radio")) {
                countryItem.setVisible(true);
            } else {
                countryItem.setVisible(false);
            }
        } catch (Exception e) {
            Logger.e(TAG, "onCreateOptionsMenu", e);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    // eventos para los diferentes items del menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            String packageName = getContext().getPackageName();
            if (item.getItemId() == R.id.app__action_country) {
                // In any other package the country action falls through to the superclass
                // handling.
                if (packageName.equals("com.garvenex.radio")) {
                    openCountrySelector();
                    return true;
                }
            } else if (item.getItemId() == R.id.app__action_filter) {
                // The filter action is consumed as false in every case, after toggling the filter
                // bar when the state tab is current.
                if(currentFragment!=null){
                    if(currentFragment instanceof StateListFragment){
                        ((StateListFragment) currentFragment).toggleFilter(filterItem);
                        return false;
                    }
                }
                return false;
            }

            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            Logger.e(TAG, "onOptionsItemSelected", e);
        }
        return false;
    }

    /**
     * Implementación de listener de click en las opciones de location y state
     */

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            // Tab 1 is the location listing and tab 2 the state list.
            if (id == R.id.app__fragment_home_location) {
                selectTab(1);
            } else if (id == R.id.app__fragment_home_state) {
                selectTab(2);
            }
        } catch (Exception e) {
            Logger.e(TAG, "onClick", e);
        }
    }

    /**
     * Abrir el fragment donde cargaremos la lista de paises CountryListFragment
     */
    public void openCountrySelector() {
        try {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            // Source tag read by CountryListFragment.
            bundle.putString("SOURCE", "LOCAL");
            CountryListFragment clf = new CountryListFragment();
            clf.setArguments(bundle);
            clf.setCountryListener(new CountryListFragment.OnCountrySelectedListener() {
                @Override
                public void onSelected(Country country) {
                    if (country != null) {
                        try {
                            // A new country replaces the primary config and clears the secondary
                            // one.
                            AppGlobals.primaryConfig = country;  // Set new primary and secondary config.
                            AppGlobals.secondaryConfig = null;

                            loadCountryFlag(AppGlobals.primaryConfig.cover);
                            // The tab bar is shown only for countries flagged as having states;
                            // selecting tab 1 next leaves no hidden state tab current.
                            if (AppGlobals.primaryConfig.state == true) {
                                setTabVisibility(View.VISIBLE);
                            } else {
                                setTabVisibility(View.GONE);
                            }
                            selectTab(1);
                            locationFragment.refreshCountry(country);
                            stateFragment.setCountry(country);

                            // The choice is stored last, after the screen and both tabs have been
                            // updated.
                            LocalizeRepository.getInstance(getActivity()).setCountry(AppGlobals.primaryConfig); // Set the new user country.
                        } catch (Exception e) {
                            Logger.e(TAG, "onSelected", e);
                        }
                    }
                }
            });
            ft.setCustomAnimations(R.anim.app__fly_in, R.anim.app__fade_out, R.anim.app__fade_in, R.anim.app__fly_out);
            // Added over the main container so Back, through the "COUNTRY" entry, returns to this
            // screen.
            ft.add(R.id.app__main_fragment, clf, clf.getClass().getSimpleName());
            ft.addToBackStack("COUNTRY");
            ft.commit();
        } catch (Exception e) {
            Logger.e(TAG, "openCountrySelector", e);
        }
    }

    /**
     * Vistas relacionadas con el cambio de location y state dentro del HomeFragment
     */

    private void selectTab(int tab) {
        try {
            FragmentTransaction ft = null;
            FragmentManager fm = getChildFragmentManager();
            //ocultar el menu filter icon y cerra la barra de filtro si estaba abierta
            stateFragment.hideMenuFilter(filterItem);
            // Values other than 1 and 2 change no fragment but still refresh the menu.
            if (tab == 1) {
                locationTab.setEnabled(false);
                stateTab.setEnabled(true);
                currentFragment = locationFragment;
                ft = fm.beginTransaction().replace(R.id.app__fragment_home_container, locationFragment);
                ft.commit();
            } else if (tab == 2) {
                locationTab.setEnabled(true);
                stateTab.setEnabled(false);
                currentFragment = stateFragment;
                ft = fm.beginTransaction().replace(R.id.app__fragment_home_container, stateFragment);
                ft.commit();
            }
            // Invalidating the menu reruns onCreateOptionsMenu, which reapplies filter visibility
            // for the new current tab.
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {
            Logger.e(TAG, "selectTab", e);
        }
    }

    public void setTabVisibility(int visibility) {
        try {
            tabContainer.setVisibility(visibility);
        } catch (Exception e) {
            Logger.e(TAG, "setTabVisibility", e);
        }
    }

    /**
     * Downloads the flag image on the thread pool and sets it as the country item's icon; any
     * failure ends with a null drawable.
     */
    public void loadCountryFlag(final String url) {
        AsyncTask<Void, Void, Drawable> task = new AsyncTask<Void, Void, Drawable>() {

            protected Drawable loadDrawable(Void... voids) {
                HttpURLConnection connection = null;
                try {
                    URL dataUrl = new URL(url);
                    // Any error is logged and returns null, which leaves no flag.
                    connection = (HttpURLConnection) dataUrl.openConnection();
                    connection.connect();
                    Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    return new BitmapDrawable(getResources(), bitmap);
                } catch (Exception e) {
                    Logger.e(TAG, "loadDrawable", e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                return null;
            }

            protected void showFlag(Drawable drawable) {
                super.onPostExecute(drawable);
                try {
                    // A downloaded flag replaces the icon; without one, visibility follows the
                    // same package-name rule as in onCreateOptionsMenu.
                    if (countryItem != null && drawable != null) {
                        countryItem.setVisible(true);
                        countryItem.setIcon(drawable);
                    } else if (getContext().getPackageName().equals("com.garvenex.radio")) {
                        countryItem.setVisible(true);
                    } else {
                        countryItem.setVisible(false);
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "showFlag", e);
                }
            }

            @Override
            protected Drawable doInBackground(Void... voids) {
                return loadDrawable(voids);
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                showFlag(drawable);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has taken the field since.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void hideFilterMenu() {
        try {
            // Only the state tab has a filter bar to close; on the location tab nothing happens.
            if (currentFragment != null) {
                if (currentFragment instanceof StateListFragment) {
                    ((StateListFragment) currentFragment).hideMenuFilter(filterItem);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "hideFilterMenu", e);
        }
    }

}
