package com.valrano.piadasnahora;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valrano.piadasnahora.adapter.MensagensAdapter;
import com.valrano.piadasnahora.lib.Analytics;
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

/**
 * Search results screen: shows messages matching the query from a search intent, loaded page by
 * page while scrolling, with swipe to reload from page one.
 */
public class SearchableActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "SearchableActivity";

    // O Adapter esta programado para carregar as mensagens para o usuario
    private MensagensAdapter mAdapter;
    // Listagem que sera carregada na RecyclerView
    private ArrayList<Mensagem> mensagensList;
    // Componente principal para listagem dos conteudos
    private RecyclerView recyclerView;
    // Manager para a lista
    private LinearLayoutManager mLayoutManager;
    // Componente para atualizar o conteudo
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Last page requested through preLoad; pages are numbered from 1.
     */
    private int mCurrentPage = 1;
    // Utilizado para o Scroll Listener nao iniciar varias requisicoes na pagina
    private boolean onLoadMore = true;
    // Scroll infinito
    private EndlessRecyclerViewScrollListener scrollListener;
    private int countRequestAds;
    // Interstitial ads
    private InterstitialAd mInterstitialAd;
    /**
     * Current search text; when empty, load() sends no text filter to the API.
     */
    public String q = "";
    // Uma fila de requisicoes para a tela, parada no onDestroy
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_searchable);

        requestQueue = Volley.newRequestQueue(this);

        // Cleared here; handleSearch puts the query in the title once a search intent arrives.
        setTitle("");

        // Intent
        handleSearch(getIntent());

        // Adiciona a propaganda
        AdView mAdView = findViewById(R.id.adViewSearch);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy() {
        // Cancela as requisicoes pendentes e para a fila
        requestQueue.cancelAll(TAG);
        requestQueue.stop();
        super.onDestroy();
    }

    // Quando o usuario atualiza o conteudo na lista
    @Override
    public void onRefresh() {
        // Se tem internet
        if (!Utils.isOnline(this)) {
            Toast.makeText(this, "Precisa estar conectado a internet para carregar o conteúdo",
                    Toast.LENGTH_LONG).show();
            // Desabilita o efeito de loading que o gesto ligou
            swipeRefreshLayout.setRefreshing(false);
        } else {
            // Verifica se tem o token repete a processo de login
            if (Utils.token.equals("")) {
                // An empty token means no login has succeeded yet; init() then runs from the token
                // response instead of here.
                requestToken();
            } else {
                // Inicializa a listagem
                init();
            }
        }
    }

    /**
     * Rebuilds the list, adapter and scroll listener from scratch, so a refresh drops loaded items
     * and starts again at page 1. Needs swipeRefreshLayout already set, since load() uses it.
     */
    public void init() {
        // Descarta as paginas pendentes da lista anterior e libera a flag de scroll para a pagina 1
        requestQueue.cancelAll(TAG);
        onLoadMore = true;
        // Carrega o recyclerview que vai listar os conteudos
        recyclerView = findViewById(R.id.recycler_view);
        // Array para manter todas as mensagens recebidas
        mensagensList = new ArrayList<Mensagem>();
        // Pega o adaptador
        mAdapter = new MensagensAdapter(this, mensagensList);

        recyclerView.setAdapter(mAdapter);

        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // Listener de scroll para carregar novos itens, no lugar do da lista anterior
        recyclerView.removeOnScrollListener(scrollListener);
        scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Bloqueia se estiver sendo feito o carregamento
                if (onLoadMore) {
                    // Loads only while no request is pending; a page asked for during a load is
                    // skipped, not queued.
                    preLoad(page);
                }
            }
        };
        // add scroll listener to recycler view
        recyclerView.addOnScrollListener(scrollListener);

        // Chama o primeiro load
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the first page is requested after the current setup finishes; page 1,
                // with 0 items counted so far.
                scrollListener.onLoadMore(1, 0);
            }
        });

        // Listener para clicar no item na lista
        mAdapter.setOnItemClickListener(new MensagensAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Busca componente para pesquisar
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Configura o metodo de pesquisa para support lib e versoes novas do android
        SearchView searchView;
        MenuItem item = menu.findItem(R.id.action_searchable_activity);
        // API 11 and newer return the action view directly; older versions go through
        // MenuItemCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchView = (SearchView) item.getActionView();
        } else {
            searchView = (SearchView) MenuItemCompat.getActionView(item);
        }

        // Pega o nome da Activity configurada para pesquisar no Manifest
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Cria e configura o hint exibido no campo de pesquisa
        searchView.setQueryHint(getResources().getString(R.string.hint_search));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean result = false;

        switch (item.getItemId()) {
            // Same path as the swipe gesture, including the token check.
            case R.id.action_refresh:
                // Chama o metodo para recarregar o conteudo
                onRefresh();
                result = true;
                break;
            // The Up button behaves like Back.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * setIntent makes later getIntent() calls see this query rather than the one that started the
     * activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Pega a nova intent definida pelo usuario
        setIntent(intent);
        // Trata a intencao
        handleSearch(intent);
    }

    /**
     * Only search intents are handled; others leave the title empty and swipeRefreshLayout unset.
     * Calling equalsIgnoreCase on the constant means an intent without an action just fails the
     * test.
     */
    public void handleSearch(Intent intent) {
        if (Intent.ACTION_SEARCH.equalsIgnoreCase(intent.getAction())) {
            // Pega o texto a pesquisar
            q = intent.getStringExtra(SearchManager.QUERY);
            // Configura o texto digitado no titulo da activity
            setTitle(q);
            // Adiciona o log no GA
            Analytics.eventSearch(q);
            // Configura o swipe
            swipeRefreshLayout = findViewById(R.id.swiperefresh_search);
            // swipeRefreshLayout is assigned only here, and load() depends on it.
            swipeRefreshLayout.setOnRefreshListener(this);
            // Deferred with post so the token check and first load run after the current setup
            // finishes.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Verifica se tem o token repete a processo de login
                    if (Utils.token.equals("")) {
                        requestToken();
                    } else {
                        // Inicializa a listagem
                        init();
                    }
                }
            });
        }
    }

    // PROCESSOS DE PEGAR AS MENSAGENS NA API
    // Requisitar o token para utilizar os dados da API
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void requestToken() {
        // Fetches an API token by POST and, on success, stores it in Utils.token and calls init().
        // Offline shows a toast; network or parse errors are only printed, so the list stays empty
        // until the next refresh.
        if (Utils.isOnline(this)) {
            StringRequest postRequest = new StringRequest(Request.Method.POST, Utils.urlApiToken,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // response
                            try {
                                // A response without "token" throws, so Utils.token stays
                                // unchanged and init() is not called.
                                JSONObject retorno = new JSONObject(response);
                                // Seta o valor do token na variavel
                                Utils.token = retorno.getString("token");
                                // Chama o metodo para pegar a listagem
                                init();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // error
                            error.printStackTrace();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley sends these as form fields in the POST body.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", "usuario_exemplo");
                    params.put("password", "API_PASSWORD_PLACEHOLDER");
                    return params;
                }
            };

            postRequest.setTag(TAG);
            requestQueue.add(postRequest);
        } else {
            Toast toast = Toast.makeText(this,
                    "Precisa ter acesso a internet para carregar o conteúdo", Toast.LENGTH_LONG);
            // Shown near the top, 120 px down.
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }
    }

    // METODOS PARA CARREGAR AS NOVAS MENSAGENS
    // Request JSON data
    /**
     * Makes a request to the server to fetch new items for the list
     */
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void load(int nextPage) {
        // Desativa a flag de scroll
        onLoadMore = false;
        // Configura o swipe para exibir o processo de busca
        swipeRefreshLayout.setRefreshing(true);

        // Monta a url para pegar os ultimos posts
        String urlApi = Utils.urlApiMensagens + "&ativo=1";

        // Se existe uma pagina para carregar
        if (nextPage > 0) {
            // Se esta online
            if (Utils.isOnline(this)) {
                // Se pesquisou algo antes
                if (!q.equals("")) {
                    // Pega a pesquisa a ser feita
                    urlApi += "&texto=" + Uri.encode(q);
                }
                // Adiciona a pagina a ser carregada e o token
                urlApi += "&pagina=" + nextPage + "&token=" + Utils.token;
                // Loga a url de requisicao sem o token
                Log.v(TAG, "Url: " + urlApi.replace("&token=" + Utils.token, "&token=***"));
                // Cria o objeto para fazer a requisicao
                JsonObjectRequest jsonRequest = new JsonObjectRequest (Request.Method.GET, urlApi, (JSONObject) null,
                        new Response.Listener<JSONObject>() {
                            // Runs on the main thread once the page arrives. It appends what was
                            // parsed and, like every other path through load(), turns off the
                            // spinner and sets onLoadMore back to true; without that, scrolling
                            // would never request another page.
                            @Override
                            public void onResponse(JSONObject response) {
                                ArrayList<Mensagem> newItems = new ArrayList<>();
                                Log.v(TAG, "Results: " + response);
                                try {
                                    // Both "mensagens" and "pagination" must be present; if either
                                    // is missing the exception skips the loop, nothing is added
                                    // and the empty-result toast shows.
                                    JSONArray postsArray = response.getJSONArray("mensagens");
                                    // Exige a paginacao na resposta
                                    response.getJSONObject("pagination");

                                    for (int i = 0; i < postsArray.length(); i++) {
                                        JSONObject post = postsArray.getJSONObject(i);
                                        // Pega todas as categorias da mensagem, caso tenha
                                        ArrayList<Categoria> catList = new ArrayList<>();
                                        // Each message needs a "MensagemCategorias" array, even an
                                        // empty one; without it parsing stops at this message.
                                        JSONArray categorias = post.getJSONArray("MensagemCategorias");
                                        for (int c = 0; c < categorias.length(); c++) {
                                            JSONObject cat = categorias.getJSONObject(c);
                                            // Adiciona na lista
                                            catList.add(new Categoria(
                                                    cat.getInt("id"),
                                                    cat.getString("nome")));
                                        }
                                        // Monta o modelo de resultado
                                        Mensagem post_model = new Mensagem(
                                                post.getInt("id"),
                                                post.getString("texto"),
                                                post.getInt("compartilhamentos"),
                                                catList);
                                        // Adiciona no array de resultados
                                        newItems.add(post_model);
                                    }
                                } catch (JSONException e) {
                                    // Messages parsed before the failing one are kept and shown;
                                    // that message and the rest of the page are dropped.
                                    e.printStackTrace();
                                }

                                // Pega a posicao de referencia para adicionar itens novos
                                int curSize = mAdapter.getItemCount();

                                // Atualiza os itens na mensagens
                                mensagensList.addAll(newItems);

                                // Inclui somente as mensagens adicionadas da posicao atual
                                mAdapter.notifyItemRangeInserted(curSize, newItems.size());

                                mAdapter.notifyDataSetChanged();

                                // Se nenhum resultado foi encontrado
                                if (newItems.size() == 0) {
                                    // Also shown when a later page comes back empty at the end of
                                    // the results, not only when a search has no matches.
                                    Toast toast = Toast.makeText(SearchableActivity.this,
                                            "Nenhum conteúdo foi encontrado", Toast.LENGTH_LONG);
                                    // 220 px from the top, below where the offline toast sits.
                                    toast.setGravity(Gravity.TOP, 0, 220);
                                    toast.show();
                                }

                                // Desabilita o efeito de loading
                                swipeRefreshLayout.setRefreshing(false);
                                // Ativa a flag de scroll
                                onLoadMore = true;
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reached after the 10000 ms timeout and its single retry, which the
                        // default backoff multiplier of 1 gives 10000 + 10000 × 1 = 20000 ms, so
                        // about 30 s at worst. The list is left as it was.
                        Log.v(TAG, "Erro: " + error.getMessage());
                        // Desabilita o efeito de loading
                        swipeRefreshLayout.setRefreshing(false);
                        // Ativa a flag de scroll
                        onLoadMore = true;
                    }
                });

                // Configurando a politica de erro da requisicao
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                        1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Adiciona a requisicao na fila
                jsonRequest.setTag(TAG);
                requestQueue.add(jsonRequest);
            } else {
                // Desabilita o efeito de loading
                swipeRefreshLayout.setRefreshing(false);
                // Ativa a flag de scroll
                onLoadMore = true;
            }
        } else {
            // Desabilita o efeito de loading
            swipeRefreshLayout.setRefreshing(false);
            // Ativa a flag de scroll
            onLoadMore = true;
        }
    }

    /**
     * Records the page before loading it; a page of 0 or less makes load() skip the request and
     * only clear the spinner.
     */
    public void preLoad(int nextPage) {
        // Configura a pagina atual
        mCurrentPage = nextPage;

        // Chama a load intermediaria
        load(mCurrentPage);
    }
}
