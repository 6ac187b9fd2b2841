/*
 * Holds static state shared by every screen: the API addresses, computed once when the class
 * loads, and the token that the fragments fill in after a login. It also supplies the connectivity
 * check and the copy and share actions the lists use. Share counts go through a request queue of
 * its own that lives as long as the app.
 */
package com.valrano.piadasnahora.lib;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Addresses of the API, the token shared by every screen and the actions common to the lists.
 */
public class Utils {

    private static final String TAG = "Utils";

    // Endereco base da API; a propriedade de sistema piadasnahora.api troca o padrao
    public static String urlApi = System.getProperty("piadasnahora.api", "http://localhost:8080/");
    /**
     * Derived once at class load, so the piadasnahora.api property only takes effect if it is set
     * before Utils is first used, and later changes to urlApi do not reach these values. The base
     * must end with a slash. The trailing ? on the list addresses lets callers append ativo=1 and
     * the other parameters directly.
     */
    public static String urlApiToken = urlApi + "token";
    public static String urlApiMensagens = urlApi + "mensagens?";
    public static String urlApiImagens = urlApi + "imagens?";
    public static String urlApiCompartilhar = urlApi + "compartilhar";
    // Token da API, vazio ate um login dar certo
    public static String token = "";
    // Fila dos compartilhamentos, criada no primeiro e mantida pelo app
    private static RequestQueue shareQueue;

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network the call returns null, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public static void copyText(int id, String texto, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label carries the id, as in "mensagem 7"; the copied text is whatever the
        // caller passes, edited or not.
        clipboard.setPrimaryClip(ClipData.newPlainText("mensagem " + id, texto));
        Toast.makeText(context, "Texto copiado", Toast.LENGTH_SHORT).show();
    }

    public static void shareText(String texto, Context context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, texto);
        sendIntent.setType("text/plain");
        // A chooser is always shown, so the user picks the target app each time.
        context.startActivity(Intent.createChooser(sendIntent, "Compartilhar"));
    }

    /**
     * Counts one share of a message ("text") or an image ("image") on the API; an error is only
     * logged.
     */
    public static void contaSharePost(Context context, final int id, final String tipo) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, urlApiCompartilhar,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "Compartilhamento: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v(TAG, "Erro: " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", String.valueOf(id));
                params.put("tipo", tipo);
                // The static token is read when Volley builds the request body, not when the
                // request is queued.
                params.put("token", token);
                return params;
            }
        };

        // Built lazily on the first share with the application context, so the queue holds no
        // activity; it is never stopped.
        if (shareQueue == null) {
            shareQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        shareQueue.add(postRequest);
    }
}
