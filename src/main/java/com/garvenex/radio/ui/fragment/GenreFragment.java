/*
 * Shows the genre categories in a RecyclerView and lets the user narrow them by typing in a filter
 * field placed in the action bar. LoadTask fetches the full list from GenreRepository off the UI
 * thread and refills the shared genres list. FilterTask matches a snapshot of that list against
 * the typed text and hands only the matches to the adapter, while showAllGenres points the adapter
 * back at the full list. The progress, list and error views are switched by both tasks, and the
 * error view doubles as a retry button. Tapping a genre stacks a ListingFragment on top with that
 * genre as JSON.
 */
package com.garvenex.radio.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.c.genre.GenreRepository;
import com.garvenex.radio.model.Category;
import com.garvenex.radio.format.KeyboardUtils;
import com.garvenex.radio.listener.ProgressListener;
import com.garvenex.radio.ui.adapter.GenreAdapter;

import java.util.ArrayList;

public class GenreFragment extends Fragment implements View.OnClickListener, ProgressListener {
    private static final String TAG = GenreFragment.class.getSimpleName();

    private View rootView = null;
    private RecyclerView recyclerView;
    private GenreAdapter adapter;
    private LinearLayoutManager layoutManager;
    private View progressView = null;
    private View errorView = null;
    /**
     * True while the action bar shows the custom filter view; it decides which branch toggleFilter
     * takes and whether a retry reloads or refilters.
     */
    private boolean filterVisible = false;
    private EditText filterEditText = null;
    /**
     * Latest text typed in the filter field; null or empty means the full list is shown.
     */
    private String filterText = null;
    /**
     * Kept so a newer keystroke can cancel a filter run still in progress.
     */
    private FilterTask filterTask = null;
    /**
     * Full loaded list, handed to the adapter when the view is built and refilled in place by
     * LoadTask; each FilterTask copies it when constructed.
     */
    private ArrayList<Category> genres = new ArrayList<Category>();

    /**
     * Restaura todos los generos a la lista
     */
    private void showAllGenres() {
        try {
            // Swaps the adapter back from a filtered subset to the full list, and hides the error
            // view that an empty filter result may have shown.
            adapter.updateData(genres);
            adapter.notifyDataSetChanged();
            adapter.resetLoading();
            recyclerView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.e(TAG, "showAllGenres", e);
        }
    }

    /**
     * Aplicar filtros a base de la entrada
     */
    private void applyFilter() {
        try {
            // Only a task in the RUNNING state is cancelled; a cancelled AsyncTask skips
            // onPostExecute, so older matches do not overwrite the newer ones.
            if (filterTask != null && filterTask.getStatus() == AsyncTask.Status.RUNNING) {
                filterTask.cancel(true);
            }
            // Clearing the field, for example deleting the last letter of "r", starts no task and
            // restores the full list at once.
            if (filterText == null || filterText.length() == 0) {
                showAllGenres();
            } else {
                // A new task is built each time because an AsyncTask instance can be executed only
                // once.
                filterTask = new FilterTask();
                filterTask.execute(filterText);
            }
        } catch (Exception e) {
            Logger.e(TAG, "applyFilter", e);
        }
    }

    /**
     * Implementación de la interfaz. Acción al hacer click en el genero
     */
    @Override
    public void onProgress(int adapterPosition) {
        try {
            Category category = adapter.getItem(adapterPosition);
            if (category != null) {
                // Closes the keyboard that the filter field may have left open before the listing
                // covers this screen.
                KeyboardUtils.hideKeyboard(getActivity());
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                // Arguments read by ListingFragment: the source tag, the toolbar flag and the
                // chosen genre serialized as a JSON string.
                bundle.putString("SOURCE", "GENRE");
                bundle.putBoolean("TOOLBAR", true);
                bundle.putString("GENRE", category.toJson().toString());
                ListingFragment lf = new ListingFragment(true);
                lf.setArguments(bundle);
                ft.setCustomAnimations(R.anim.h_fragment_enter, R.anim.h_fragment_exit, R.anim.h_fragment_pop_enter, R.anim.h_fragment_pop_exit);
                // Added rather than replaced, so this fragment stays underneath with its cached
                // views; the back stack entry lets Back return to it.
                ft.add(R.id.app__main_fragment, lf, lf.getClass().getSimpleName());
                ft.addToBackStack("GENRE");
                ft.commit();
            }
        } catch (Exception e) {
            Logger.e(TAG, "onProgress", e);
        }
    }

    /**
     * Ocultar filtros
     */
    public void hideFilter(MenuItem item) {
        try {
            // Does nothing when the filter is already closed; filterText is left as it was.
            if (filterVisible) {
                ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                supportActionBar.setDisplayShowCustomEnabled(false);
                supportActionBar.setDisplayShowTitleEnabled(true);
                KeyboardUtils.hideKeyboard(getActivity());
                showAllGenres();
                item.setIcon(getResources().getDrawable(R.drawable.app__ic_filter));
                filterVisible = false;
            }
        } catch (Exception e) {
            Logger.e(TAG, "hideFilter", e);
        }
    }

    /**
     * Mostrar o Ocultar los filtros
     */
    public void toggleFilter(MenuItem item) {
        try {
            // Both branches flip filterVisible and the menu icon, so repeated taps on the same
            // item alternate between opening and closing the bar.
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (filterVisible) {
                supportActionBar.setDisplayShowCustomEnabled(false);
                supportActionBar.setDisplayShowTitleEnabled(true);
                KeyboardUtils.hideKeyboard(getActivity());
                showAllGenres();
                item.setIcon(getResources().getDrawable(R.drawable.app__ic_filter));
                filterVisible = false;
            } else {
                supportActionBar.setDisplayShowCustomEnabled(true);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A fresh filter bar and EditText are inflated on each opening, so each watcher
                // below belongs to its own field.
                View filterView = inflater.inflate(R.layout.app__layout_filter_bar, null);
                supportActionBar.setCustomView(filterView, new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                supportActionBar.setDisplayShowTitleEnabled(false);

                filterEditText = (EditText) supportActionBar.getCustomView().findViewById(
                        R.id.app__action_filter);
                filterEditText.setHint(R.string.app__filter_hint_genre);
                filterEditText.requestFocus();
                filterEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            // Every keystroke stores the text and reruns applyFilter, which
                            // cancels the previous run first.
                            filterText = s.toString();
                            applyFilter();
                        } catch (Exception e) {
                            Logger.e(TAG, "onTextChanged", e);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                KeyboardUtils.showKeyboard(getActivity(), filterEditText);
                // The close icon marks the open state; the next tap on the item takes the hiding
                // branch.
                item.setIcon(getResources().getDrawable(R.drawable.app__ic_action_close));
                filterVisible = true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "toggleFilter", e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            // The error view is the only view registered with this listener here.
            if (id == R.id.app__listing_error) {
                // With the filter closed the error means the load failed, so the load is retried;
                // with it open it may mean no matches, so the current text is filtered again.
                if (filterVisible == false) {
                    new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    applyFilter();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "onClick", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The root view is built once and reused, so returning from the back stack keeps the
            // same views, adapter and loaded genres.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.app__fragment_recycle, null);

                View toolbar = rootView.findViewById(R.id.toolbar);
                // Hides the toolbar included in the shared layout.
                toolbar.setVisibility(View.GONE);

                recyclerView = (RecyclerView) rootView.findViewById(R.id.zlr__listing_recycle);
                recyclerView.setHasFixedSize(true);
                layoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(layoutManager);
                // The adapter is given the genres list that LoadTask later refills in place.
                adapter = new GenreAdapter(getContext(), genres, recyclerView);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(this);

                progressView = rootView.findViewById(R.id.zlr__listing_progress);
                errorView = rootView.findViewById(R.id.app__listing_error);
                errorView.setOnClickListener(this);
                setHasOptionsMenu(true);
            }

            // Loads only when nothing is listed yet; for example, after twenty genres are loaded,
            // coming back from a listing finds a count of twenty and starts no load.
            if (adapter == null || adapter.getItemCount() < 1) {
                // Runs on the thread pool instead of the default serial executor.
                new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            Logger.e(TAG, "onCreateView", e);
        }
        return rootView;
    }

    /**
     * Tarea asincrona para cargar todos los generos
     */
    private class LoadTask extends AsyncTask<Void, Void, ArrayList<Category>> {

        /**
         * Cargar los generos
         */
        protected ArrayList<Category> loadGenres(Void... voids) {
            try {
                // Any exception is logged and null returned, which showGenres handles like an
                // empty result.
                return GenreRepository.getInstance(getActivity()).getGenres();
            } catch (Exception e) {
                Logger.e(TAG, "loadGenres", e);
            }
            return null;
        }

        /**
         * Mostrar los generos que se cargaron
         */
        protected void showGenres(ArrayList<Category> categories) {
            try {
                // Null or empty results show the error view instead of the list.
                if (categories != null && categories.size() != 0) {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    // Cleared and refilled rather than reassigned, so the field keeps referring to
                    // the list passed to the adapter.
                    genres.clear();
                    genres.addAll(categories);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoading();
                } else {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Logger.e(TAG, "showGenres", e);
            }
        }

        /**
         * Metodos para cargar y mostrar el progreso de carga "progressView"
         */
        @Override
        protected ArrayList<Category> doInBackground(Void... voids) {
            return loadGenres(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<Category> categories) {
            showGenres(categories);
        }

        @Override
        protected void onPreExecute() {
            try {
                // The progress view appears only while the list is empty, so a list already on
                // screen stays visible during a reload.
                if (adapter == null || adapter.getItemCount() == 0) {
                    progressView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Logger.e(TAG, "onPreExecute", e);
            }
        }
    }

    /**
     * Clase asincrona para aplicar el filtro en categorias.
     */
    private class FilterTask extends AsyncTask<String, Void, ArrayList<Category>> {
        /** Copied on the UI thread, where LoadTask refills genres. */
        private final ArrayList<Category> all = new ArrayList<Category>(genres);

        /**
         * Filtrar los generos basado en las entradas de usuario
         */
        protected ArrayList<Category> filterGenres(String... data) {
            ArrayList<Category> list = null;
            try {
                // An empty query yields null, which showFilterResults shows as the error view;
                // applyFilter itself never starts a task with empty text.
                if (data == null || data.length == 0 || data[0] == null || data[0].length() == 0) {
                    return null;
                }
                // Uses the text passed to execute, not the field, so typing during the run does
                // not change this run's query.
                String filterText = data[0];
                list = new ArrayList<Category>();
                if (genres != null) {
                    for (Category category : all) {
                        // Case-insensitive substring match: the query "RO" matches both "Rock" and
                        // "Retro".
                        String name = category.name.toLowerCase();
                        if (name.contains(filterText.toLowerCase())) {
                            list.add(category);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "filterGenres", e);
            }
            // If an exception is thrown partway through, the matches collected up to then are
            // returned.
            return list;
        }

        /**
         * Mostrar el resultado de la aplicacion del filtro
         */
        protected void showFilterResults(ArrayList<Category> categories) {
            super.onPostExecute(categories);
            try {
                // No matches show the error view, whose click reruns the filter while the bar is
                // open.
                if (categories == null || categories.size() == 0) {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    progressView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    // Only the adapter's data changes; genres keeps the full list for
                    // showAllGenres.
                    adapter.updateData(categories);
                    adapter.notifyDataSetChanged();
                    adapter.resetLoading();
                }
            } catch (Exception e) {
                Logger.e(TAG, "showFilterResults", e);
            }
        }

        /**
         * Metodos para implementar la clase asincrona
         */
        @Override
        protected ArrayList<Category> doInBackground(String... data) {
            // Runs off the UI thread; the result reaches onPostExecute on the UI thread.
            return filterGenres(data);
        }

        @Override
        protected void onPostExecute(ArrayList<Category> categories) {
            showFilterResults(categories);
        }

    }
}
