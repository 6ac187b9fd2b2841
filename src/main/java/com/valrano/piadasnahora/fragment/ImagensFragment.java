/*
 * Loads pages of images from the API into a RecyclerView, and first fetches a shared token when
 * none is held. onCreateView posts the start to the swipe layout. With a token it calls init,
 * which replaces the list, adapter and scroll listener and posts a request for page 1; without
 * one, requestToken fetches a token and then calls init. Later pages come from the scroll
 * listener, and load appends each answer to imagensList. The onLoadMore flag lets only one page
 * request run at a time, and every request carries TAG so that init and onDestroy can cancel them
 * together.
 */
package com.valrano.piadasnahora.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valrano.piadasnahora.MainActivity;
import com.valrano.piadasnahora.R;
import com.valrano.piadasnahora.adapter.ImagensAdapter;
import com.valrano.piadasnahora.lib.EndlessRecyclerViewScrollListener;
import com.valrano.piadasnahora.lib.Utils;
import com.valrano.piadasnahora.model.Categoria;
import com.valrano.piadasnahora.model.Imagem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists images from the images API with ativo=1, one page at a time, optionally filtered by the
 * category chosen in MainActivity, with swipe-to-refresh. Built like RecentFragment, without the
 * interstitial.
 */
public class ImagensFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ImagensFragment";

    public View rootView;
    /**
     * Backing list shared with the adapter; load appends to it and init replaces it.
     */
    public ArrayList<Imagem> imagensList;
    /**
     * Copied from MainActivity in onCreateView; above 0 it adds a categoria_id filter to every
     * page URL.
     */
    public int mCategoriaId = 0;
    private ImagensAdapter mAdapter;
    // Evita requisicoes de pagina sobrepostas
    private boolean onLoadMore = true;
    private RecyclerView recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    // One request queue for the screen, stopped in onDestroy
    private RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Habilita o menu de opções no Actionbar
        setHasOptionsMenu(true);

        requestQueue = Volley.newRequestQueue(getActivity());
    }

    @Override
    public void onDestroy() {
        // Pending requests are dropped, so no answer reaches the fragment once it has left
        requestQueue.cancelAll(TAG);
        // Stopped after the cancel, so the queue's dispatcher threads end with the fragment.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        MainActivity main = (MainActivity) getActivity();

        // The cast ties this fragment to MainActivity; any other host throws ClassCastException
        // here.
        mCategoriaId = main.porCategoriaId;

        // Only a real category renames the screen, using the name sent with it.
        if (main.porCategoriaId > 0) {
            main.setTitle(main.porCategoriaNome);
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so the first load runs after the view is attached and laid out, not inside
        // onCreateView.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // Utils.token is static, so a token fetched by another screen is reused here; only
                // a still-empty token sends this screen to log in.
                if (Utils.token.equals("")) {
                    requestToken();
                } else {
                    init();
                }
            }
        });

        return rootView;
    }

    /**
     * Rebuilds the list, adapter and scroll listener, so a refresh starts again at page 1.
     */
    public void init() {
        // The old list's pending pages are dropped, so none is appended to the new one
        requestQueue.cancelAll(TAG);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        imagensList = new ArrayList<Imagem>();
        // A new adapter over a new list drops the old rows at once instead of removing them one by
        // one.
        mAdapter = new ImagensAdapter(getActivity(), imagensList);
        recyclerView.setAdapter(mAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The old list's listener goes before the new one comes
        recyclerView.removeOnScrollListener(scrollListener);
        // A fresh listener starts again after page 1 with no remembered item count; it asks for
        // page 2 when scrolling nears the end of the first page.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // While a page is in flight the flag is false and the call does nothing.
                if (onLoadMore) {
                    load(page);
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Page 1 is asked for here, directly and through the same guard, because the listener
        // itself only asks from page 2 on; posting lets the adapter and layout manager be set
        // first.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                scrollListener.onLoadMore(1, 0);
            }
        });
    }

    @Override
    public void onRefresh() {

        // The flag is released first so that a load cancelled by init cannot block the coming page
        // 1 request. A cancelled Volley request never reaches its listeners to release the flag.
        onLoadMore = true;

        // When offline nothing is cancelled or cleared, so the rows already shown stay.
        if (!Utils.isOnline(getActivity())) {
            Toast.makeText(getActivity(), "Precisa estar conectado a internet para carregar o conteúdo", Toast.LENGTH_LONG).show();
            swipeRefreshLayout.setRefreshing(false);
        } else if (Utils.token.equals("")) {
            requestToken();
        } else {
            init();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            onRefresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gets an API token with a form POST, stores it in Utils.token and then runs init().
     */
    public void requestToken() {

        if (Utils.isOnline(getActivity())) {

            StringRequest postRequest = new StringRequest(Request.Method.POST, Utils.urlApiToken,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Stored in the static Utils.token, so share counts and other
                                // screens use it too; init runs only after a token parses.
                                Utils.token = new JSONObject(response).getString("token");
                                init();
                            } catch (JSONException e) {
                                // A reply without a token field leaves the token empty and starts
                                // no list, so the next refresh asks for a token again.
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // After a network or server error nothing more happens until the user
                            // refreshes.
                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", "YOUR_API_USERNAME");
                    params.put("password", "YOUR_API_PASSWORD");
                    return params;
                }
            };

            postRequest.setTag(TAG);
            requestQueue.add(postRequest);

        } else {
            Toast toast = Toast.makeText(getActivity(), "Precisa ter acesso a internet para carregar o conteúdo",
                    Toast.LENGTH_LONG);
            // Shown at the top, 120 pixels down, instead of in the default bottom position.
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }

    /**
     * Fetches one page of images and appends it to the list; offline or with a page of zero or
     * less it only stops the spinner and releases the guard.
     */
    public void load(int nextPage) {

        // Cleared before anything else, so scroll events that arrive while this page loads ask for
        // nothing.
        onLoadMore = false;

        swipeRefreshLayout.setRefreshing(true);

        if (nextPage > 0 && Utils.isOnline(getActivity())) {

            // Example: for category 5 and page 2 the query part becomes
            // imagens?ativo=1&categoria_id=5&pagina=2, and the token is appended after the log
            // line.
            String urlApi = Utils.urlApiImagens + "ativo=1";

            if (mCategoriaId > 0) {
                urlApi = urlApi + "&categoria_id=" + mCategoriaId;
            }

            urlApi = urlApi + "&pagina=" + nextPage;

            // O token não é registrado no log
            Log.v(TAG, "uRL: " + urlApi);

            urlApi = urlApi + "&token=" + Utils.token;

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlApi, (String) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            ArrayList<Imagem> items = new ArrayList<Imagem>();

                            try {
                                JSONArray jsonImagens = response.getJSONArray("imagens");
                                // A reply without a pagination object throws here, before any row
                                // is read, so it adds no rows.
                                response.getJSONObject("pagination");

                                for (int i = 0; i < jsonImagens.length(); i++) {
                                    JSONObject item = jsonImagens.getJSONObject(i);

                                    ArrayList<Categoria> categorias = new ArrayList<Categoria>();
                                    // Each image row must carry an ImagemCategorias array, even an
                                    // empty one; a row without it ends the parse.
                                    JSONArray jsonCat = item.getJSONArray("ImagemCategorias");
                                    for (int c = 0; c < jsonCat.length(); c++) {
                                        JSONObject c_item = jsonCat.getJSONObject(c);
                                        categorias.add(new Categoria(c_item.getInt("id"), c_item.getString("nome")));
                                    }

                                    items.add(new Imagem(
                                            item.getInt("id"),
                                            item.getString("texto"),
                                            item.getInt("compartilhamentos"),
                                            item.getString("url"),
                                            categorias));
                                }

                            } catch (JSONException e) {
                                // After a parse failure the rows built so far are kept and still
                                // appended below; the later rows of that page are lost.
                                e.printStackTrace();
                            }

                            // New rows go in at the old end, and only that range is announced:
                            // with 10 rows shown and a page of 10, positions 10 to 19 are
                            // inserted.
                            int curSize = mAdapter.getItemCount();
                            imagensList.addAll(items);
                            mAdapter.notifyItemRangeInserted(curSize, items.size());

                            // Shown for any empty answer, including a later page at the end of the
                            // data, not only for an empty first page.
                            if (items.size() == 0) {
                                Toast toast = Toast.makeText(getActivity(), "Nenhum conteúdo foi encontrado", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP, 0, 220);
                                toast.show();
                            }

                            swipeRefreshLayout.setRefreshing(false);
                            // The flag is released only once the answer is applied, which lets the
                            // next page be asked for.
                            onLoadMore = true;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.v(TAG, "Erro: " + error.getMessage());
                            swipeRefreshLayout.setRefreshing(false);
                            // The error is only logged; stopping the spinner and releasing the
                            // flag let a later request run.
                            onLoadMore = true;
                        }
                    }
            );

            // Volley waits 10 seconds and then retries once. With the default multiplier of 1 the
            // retry's timeout doubles to 20 seconds, so a page gives up after about 30 seconds.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            jsonRequest.setTag(TAG);
            requestQueue.add(jsonRequest);

        } else {
            swipeRefreshLayout.setRefreshing(false);
            onLoadMore = true;
        }
    }
}
