/*
 * Shows a pull-to-refresh list of active messages, fetched page by page and ordered by
 * compartilhamentos, optionally limited to the category picked in MainActivity. When the view is
 * ready it obtains an API token into the shared Utils.token if none is held. init then rebuilds
 * the list and attaches a scroll listener that passes page numbers to preLoad. preLoad may show an
 * interstitial ad every fourth call, in which case the page load waits for the ad to close. load
 * requests a page, turns the JSON reply into Mensagem objects and appends them. The onLoadMore
 * flag limits page requests to one at a time, and the shared TAG lets init and onDestroy cancel
 * whatever is pending.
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
import android.view.Menu;
import android.view.MenuInflater;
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
import com.etsy.android.grid.StaggeredGridView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.valrano.piadasnahora.MainActivity;
import com.valrano.piadasnahora.R;
import com.valrano.piadasnahora.adapter.MensagensAdapter;
import com.valrano.piadasnahora.lib.EndlessRecyclerViewScrollListener;
import com.valrano.piadasnahora.lib.Utils;
import com.valrano.piadasnahora.model.Categoria;
import com.valrano.piadasnahora.model.Mensagem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "SharesFragment";

    public View rootView;
    public int totalCountPosts = 0;
    public ArrayList<Mensagem> mensagensList;
    public MensagensAdapter itemsAdapter;
    public StaggeredGridView listView;
    /**
     * Category id taken from MainActivity; 0 means all categories, and only then are message
     * categories parsed from each reply.
     */
    public int mCategoriaId = 0;
    private MensagensAdapter mAdapter;
    /**
     * Last page handed to preLoad; the ad listener loads it after an ad is dismissed.
     */
    private int mCurrentPage = 1;
    /**
     * False while a page request is pending; load reopens it on each exit and onRefresh resets it,
     * so no second request starts from scrolling.
     */
    private boolean onLoadMore = true;
    private InterstitialAd mInterstitialAd;
    /**
     * Counts preLoad calls so showInterstitial can act on every fourth.
     */
    private int countRequestAds;
    private RecyclerView recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    // One request queue for the screen, stopped in onDestroy
    private RequestQueue requestQueue;
    private LinearLayoutManager mLayoutManager;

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
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Held in a field since init finds recycler_view through it, also when called from a token
        // reply.
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        MainActivity main = (MainActivity) getActivity();

        mCategoriaId = main.porCategoriaId;

        // A positive id means a category was chosen, so its name becomes the screen title; 0 keeps
        // the title unchanged.
        if (main.porCategoriaId > 0) {
            main.setTitle(main.porCategoriaNome);
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Runs once the view is attached; with no token yet (empty Utils.token) it asks for one
        // and lets the reply call init.
        swipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                if (Utils.token.equals("")) {
                                    requestToken();
                                } else {
                                    init();
                                }
                            }
                        }
        );

        // Set up early so an ad can be ready when the fourth page is asked for.
        prepareInterstitialAd();

        return rootView;
    }

    /**
     * Discards the current list and builds a new list, adapter, layout manager and endless scroll
     * listener, then requests page 1; used on first show, on refresh and after a token arrives.
     */
    public void init() {
        // The old list's pending pages are dropped, so none is appended to the new one
        requestQueue.cancelAll(TAG);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        mensagensList = new ArrayList<Mensagem>();
        mAdapter = new MensagensAdapter(getActivity(), mensagensList);
        recyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // The old list's listener goes before the new one comes
        recyclerView.removeOnScrollListener(scrollListener);
        // Forwards page numbers to preLoad only when no page request is in flight.
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (onLoadMore) {
                    preLoad(page);
                }
            }
        };
// Adiciona o scrollListener
        recyclerView.addOnScrollListener(scrollListener);


        // Page 1 must be requested explicitly after layout because an empty list produces no
        // scroll event; going through preLoad, it also counts toward the ad counter.
        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollListener.onLoadMore(1, 0);
                            }
                        }
        );

        // Item taps have no action in this screen.
        mAdapter.setOnItemClickListener(new MensagensAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });

    }

    @Override
    public void onRefresh() {

        // Reopened first so the page 1 request that init makes isn't blocked.
        onLoadMore = true;

        if (!Utils.isOnline(getActivity())) {

            // Without a connection the existing list stays and only the spinner stops.
            Toast.makeText(getActivity(), "Precisa estar conectado a internet para carregar o conteúdo", Toast.LENGTH_LONG).show();
            swipeRefreshLayout.setRefreshing(false);

        } else {
            if (Utils.token.equals("")) {
                requestToken();
            } else {
                init();
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retorno = false;

        switch (item.getItemId()) {

            // Menu refresh follows the swipe path and returns true to mark the event handled.
            case R.id.action_refresh:

                onRefresh();

                retorno = true;

                break;

            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }

        return retorno;
    }

    /**
     * Sends the credentials from getParams by POST to Utils.urlApiToken; the reply's "token" field
     * is saved and init starts the list. A failed request or bad reply only prints a stack trace
     * and init is not reached; offline, a toast is all that happens.
     */
    public void requestToken() {

        if (Utils.isOnline(getActivity())) {


            StringRequest postRequest = new StringRequest(Request.Method.POST, Utils.urlApiToken,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonResponse = new JSONObject(response);

                                // Saved in the static Utils.token, so later page loads and
                                // RecentFragment reuse it.
                                Utils.token = jsonResponse.getString("token");

                                init();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // error
                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", "YOUR_API_USERNAME");
                    params.put("password", "YOUR_API_PASSWORD");

                    return params;
                }
            };

            // Same tag as page requests, so init and onDestroy cancel it as well.
            postRequest.setTag(TAG);
            requestQueue.add(postRequest);

        } else {


            Toast toast = Toast.makeText(getActivity(), "Precisa ter acesso a internet para carregar o conteúdo",
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();

        }

    }

    /**
     * Appends the query to Utils.urlApiMensagens, e.g. category 3 and page 4 add
     * "ativo=1&ordenar_por=compartilhamentos&categoria_id=3&pagina=4" and then the token. The
     * spinner starts and the guard closes first; each path, including nextPage of 0 or less and no
     * connection, stops the spinner and reopens the guard.
     */
    public void load(int nextPage) {

        onLoadMore = false;

        swipeRefreshLayout.setRefreshing(true);

        String urlApi = Utils.urlApiMensagens + "ativo=1&ordenar_por=compartilhamentos";

        if (nextPage > 0) {

            if (Utils.isOnline(getActivity())) {

                if (mCategoriaId > 0) {
                    urlApi = urlApi + "&categoria_id=" + mCategoriaId;
                }

                // Page and token are added in one step, and this URL is not logged.
                urlApi = urlApi + "&pagina=" + nextPage + "&token=" + Utils.token;

                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                        urlApi,
                        (String) null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                ArrayList<Mensagem> items = new ArrayList<Mensagem>();

                                try {

                                    // A reply without "mensagens" or "pagination" throws here and
                                    // nothing from it is added.
                                    JSONArray jsonPosts = response.getJSONArray("mensagens");
                                    JSONObject jsonPagination = response.getJSONObject("pagination");

                                    for (int i = 0; i < jsonPosts.length(); i++) {
                                        JSONObject item = jsonPosts.getJSONObject(i);

                                        ArrayList<Categoria> categorias = new ArrayList<Categoria>();

                                        // Categories are read from "MensagemCategorias" only when
                                        // the list is unfiltered; otherwise each message gets an
                                        // empty list.
                                        if (mCategoriaId == 0) {
                                            JSONArray jsonCat = item.getJSONArray("MensagemCategorias");

                                            if (jsonCat != null) {
                                                for (int c = 0; c < jsonCat.length(); c++) {
                                                    JSONObject c_item = jsonCat.getJSONObject(c);

                                                    categorias.add(new Categoria(c_item.getInt("id"), c_item.getString("nome")));
                                                }
                                            }
                                        }

                                        // Built one message at a time, so a bad fifth entry still
                                        // leaves the first four to be appended after the catch.
                                        items.add(new Mensagem(
                                                item.getInt("id"),
                                                item.getString("texto"),
                                                item.getInt("compartilhamentos"),
                                                categorias)
                                        );
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Read before addAll so the insert range begins at the old end,
                                // e.g. 10 shown plus 10 new gives positions 10 to 19.
                                int curSize = mAdapter.getItemCount();

                                mensagensList.addAll(items);

                                mAdapter.notifyItemRangeInserted(curSize, items.size());

                                mAdapter.notifyDataSetChanged();

                                // Zero new items, from the server or a parse failure, brings a
                                // toast; the guard still reopens so scrolling can request again.
                                if (items.size() == 0) {
                                    Toast toast = Toast.makeText(getActivity(), "Nenhum conteúdo foi encontrado", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.TOP, 0, 220);
                                    toast.show();
                                }

                                swipeRefreshLayout.setRefreshing(false);

                                onLoadMore = true;
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed request leaves the list unchanged, stops the spinner
                                // and reopens the guard for a retry.
                                Log.v(TAG, "Erro: " + error.getMessage());
                                swipeRefreshLayout.setRefreshing(false);

                                onLoadMore = true;
                            }
                        }
                );

                // 10-second timeout, one retry, default backoff multiplier.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                jsonRequest.setTag(TAG);
                requestQueue.add(jsonRequest);

            } else {
                swipeRefreshLayout.setRefreshing(false);
                onLoadMore = true;
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            onLoadMore = true;
        }
    }

    /**
     * Saves the page, then loads it at once unless an ad is shown, in which case onAdClosed loads
     * it.
     */
    public void preLoad(int nextPage) {

        mCurrentPage = nextPage;

        if (! showInterstitial()) {

            load(mCurrentPage);
        }
    }

    /**
     * The listener's onAdClosed fetches the next ad and loads the held-back page, so an ad
     * postpones a page but never loses it.
     */
    public void prepareInterstitialAd() {

        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_interstitial_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
                load(mCurrentPage);
            }
        });

        requestNewInterstitial();
    }

    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Increments the counter and shows an ad only when it is a multiple of four and an ad is
     * loaded: calls 1 to 3 give false, call 4 gives true if an ad is ready, otherwise false until
     * call 8.
     */
    public boolean showInterstitial() {

        boolean retorno = false;

        countRequestAds++;

        // Mostra o anúncio a cada quatro carregamentos
        if (countRequestAds % 4 == 0 && mInterstitialAd.isLoaded()) {

            mInterstitialAd.show();
            retorno = true;

        }

        return retorno;
    }

}
