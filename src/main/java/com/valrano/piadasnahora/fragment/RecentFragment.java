/*
 * Shows a pull-to-refresh list of active messages, fetched page by page from the messages API and
 * optionally limited to the category chosen in MainActivity. Once the view exists, it fetches an
 * API token into the shared Utils.token if none is held. Then init builds a fresh list whose
 * scroll listener sends page numbers to preLoad. preLoad may show an interstitial ad every fourth
 * time and then load the page only after the ad closes. load builds the URL, parses the JSON reply
 * into Mensagem objects and appends them. The onLoadMore flag allows one page request at a time,
 * and every request carries TAG so init and onDestroy can cancel them.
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

public class RecentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "RecentFragment";

    public View rootView;
    public int totalCountPosts = 0;
    public ArrayList<Mensagem> mensagensList;
    public MensagensAdapter itemsAdapter;
    public StaggeredGridView listView;
    /**
     * Category filter copied from MainActivity in onCreateView; 0 means no filter, and only then
     * are each message's own categories parsed.
     */
    public int mCategoriaId = 0;
    private MensagensAdapter mAdapter;
    /**
     * Page asked for by the latest preLoad, kept so the ad listener can load it once the ad is
     * closed.
     */
    private int mCurrentPage = 1;
    /**
     * Guard that is false while a page request is pending; load sets it back to true on each of
     * its exits, and onRefresh does too, so scroll events can't start a second request.
     */
    private boolean onLoadMore = true;
    private InterstitialAd mInterstitialAd;
    /**
     * Number of preLoad calls so far; showInterstitial uses it to pick every fourth one.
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

        // Kept in a field because init looks up recycler_view through it later, including from
        // network callbacks.
        rootView = inflater.inflate(R.layout.fragment_list, container, false);

        MainActivity main = (MainActivity) getActivity();

        mCategoriaId = main.porCategoriaId;

        // A positive id means a category was picked, so the screen title shows its name; 0 leaves
        // the title alone.
        if (main.porCategoriaId > 0) {
            main.setTitle(main.porCategoriaNome);
        }

        swipeRefreshLayout = rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so the first load runs after the view is attached; an empty Utils.token means no
        // token yet, so one is fetched and init runs from its reply instead.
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

        // Prepared up front so an ad can be loaded by the fourth page request.
        prepareInterstitialAd();

        return rootView;
    }

    /**
     * Starts the list over with a new backing list, adapter, layout manager and endless scroll
     * listener, then asks for page 1; called on first show, on refresh and after a token arrives.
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
        // Passes page numbers to preLoad only while no page request is pending.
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


        // Page 1 is asked for by hand after layout, since an empty list gives no scroll event; it
        // goes through preLoad, so it counts toward the ad counter.
        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollListener.onLoadMore(1, 0);
                            }
                        }
        );

        // Taps on an item do nothing in this screen.
        mAdapter.setOnItemClickListener(new MensagensAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });

    }

    @Override
    public void onRefresh() {

        // The guard is reopened first so the page 1 request from init isn't blocked.
        onLoadMore = true;

        if (!Utils.isOnline(getActivity())) {

            // Offline, the current list is kept and only the spinner is stopped.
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

            // The menu's refresh action runs the same path as a swipe and returns true to consume
            // the event.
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
     * Posts the credentials from getParams to Utils.urlApiToken; a reply's "token" field is stored
     * and init starts the list. A failed request or unparsable reply only prints a stack trace, so
     * init is not called; offline, only a toast is shown.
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

                                // Stored in the static Utils.token, so later loads and
                                // SharesFragment use it without a new request.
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

            // Tagged like the page requests, so init and onDestroy cancel it too.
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
     * Builds the page URL from Utils.urlApiMensagens, e.g. category 5 and page 2 append
     * "ativo=1&categoria_id=5&pagina=2" and then the token. It turns the spinner on and the guard
     * off at the start; every path, including nextPage of 0 or less and offline, turns the spinner
     * off and the guard back on.
     */
    public void load(int nextPage) {

        onLoadMore = false;

        swipeRefreshLayout.setRefreshing(true);

        String urlApi = Utils.urlApiMensagens + "ativo=1";

        if (nextPage > 0) {

            if (Utils.isOnline(getActivity())) {

                if (mCategoriaId > 0) {
                    urlApi = urlApi + "&categoria_id=" + mCategoriaId;
                }

                urlApi = urlApi + "&pagina=" + nextPage;

                // O token não é registrado no log
                Log.v(TAG, "uRL: " + urlApi);

                urlApi = urlApi + "&token=" + Utils.token;

                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET,
                        urlApi,
                        (String) null,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {

                                Log.v(TAG, "Results: " + response);

                                ArrayList<Mensagem> items = new ArrayList<Mensagem>();

                                try {

                                    // Both "mensagens" and "pagination" must be present; if one is
                                    // missing, getJSONArray or getJSONObject throws and no item is
                                    // added.
                                    JSONArray jsonPosts = response.getJSONArray("mensagens");
                                    JSONObject jsonPagination = response.getJSONObject("pagination");

                                    for (int i = 0; i < jsonPosts.length(); i++) {
                                        JSONObject item = jsonPosts.getJSONObject(i);

                                        ArrayList<Categoria> categorias = new ArrayList<Categoria>();

                                        // Only an unfiltered list reads each message's
                                        // "MensagemCategorias"; with a filter, categorias stays
                                        // empty.
                                        if (mCategoriaId == 0) {
                                            JSONArray jsonCat = item.getJSONArray("MensagemCategorias");

                                            if (jsonCat != null) {
                                                for (int c = 0; c < jsonCat.length(); c++) {
                                                    JSONObject c_item = jsonCat.getJSONObject(c);

                                                    categorias.add(new Categoria(c_item.getInt("id"), c_item.getString("nome")));
                                                }
                                            }
                                        }

                                        // Messages are added one at a time, so if the third of ten
                                        // lacks "texto" the first two are still appended after the
                                        // catch.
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

                                // Size taken before addAll so the inserted range starts at the old
                                // end, e.g. 20 shown and 10 new give positions 20 to 29.
                                int curSize = mAdapter.getItemCount();

                                mensagensList.addAll(items);

                                mAdapter.notifyItemRangeInserted(curSize, items.size());

                                mAdapter.notifyDataSetChanged();

                                // An empty page, whether from the server or from a parse failure,
                                // shows a toast; the guard still reopens, so more scrolling can
                                // ask again.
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
                                // On failure the list stays as it was; the spinner stops and the
                                // guard reopens so scrolling can retry.
                                Log.v(TAG, "Erro: " + error.getMessage());
                                swipeRefreshLayout.setRefreshing(false);

                                onLoadMore = true;
                            }
                        }
                );

                // 10-second timeout, one retry, Volley's default backoff multiplier.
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
     * Remembers the page, then either shows an ad, leaving the load to onAdClosed, or loads the
     * page at once.
     */
    public void preLoad(int nextPage) {

        mCurrentPage = nextPage;

        if (! showInterstitial()) {

            load(mCurrentPage);
        }
    }

    /**
     * onAdClosed requests the next ad and then loads the page preLoad held back, so showing an ad
     * delays a page rather than dropping it.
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
     * Counts each call and shows an ad only on multiples of four when one is loaded: calls 1 to 3
     * return false; call 4 shows the ad and returns true if it is ready, else returns false, and
     * the next chance is call 8.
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
