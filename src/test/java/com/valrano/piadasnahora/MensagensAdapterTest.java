/*
 * Opens the main screen, waits for the first row of the recent list, and keeps that row and its
 * Mensagem. Each test clicks one of the row's buttons and reads the result back from the clipboard
 * service or from the chooser intent the activity started. The share test also polls the API's
 * share count for one more. The edit test follows the started intent into MensagemEditarActivity
 * and repeats share and copy there.
 */
package com.valrano.piadasnahora;

import static com.valrano.piadasnahora.AppRunner.compartilhamentos;
import static com.valrano.piadasnahora.AppRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.valrano.piadasnahora.adapter.MensagensAdapter;
import com.valrano.piadasnahora.fragment.RecentFragment;
import com.valrano.piadasnahora.model.Mensagem;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Copy, share and edit on the first row of the recent list. */
@RunWith(RobolectricTestRunner.class)
public class MensagensAdapterTest {

    private MainActivity activity;
    private View row;
    private Mensagem mensagem;

    @Before
    public void setUp() throws Exception {
        AppRunner.start();
        activity = Robolectric.setupActivity(MainActivity.class);
        RecentFragment recent = AppRunner.fragment(activity, RecentFragment.class);
        RecyclerView list = recent.rootView.findViewById(R.id.recycler_view);
        // The recent tab is the pager's first page, so its fragment and rootView exist right after
        // setup and only the rows are awaited.
        waitUntil(() -> list.getChildCount() > 0);
        row = list.getChildAt(0);
        // Row 0 and list item 0 match because nothing has scrolled yet.
        mensagem = recent.mensagensList.get(0);
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        row.findViewById(R.id.view_copy).performClick();
        assertEquals(mensagem.getTexto(), clipboard());
        // Asserted at once, so copying and its toast happen within the click.
        assertEquals("Texto copiado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareCountsOnTheApiAndSharesTheText() {
        int antes = compartilhamentos("mensagens", mensagem.getId());
        row.findViewById(R.id.view_share).performClick();
        // The chooser is checked without waiting, unlike the image share, because no download
        // comes first.
        assertEquals(mensagem.getTexto(), sharedText(activity));
        // The API count changes after the click returns, so it is polled rather than asserted.
        waitUntil(() -> compartilhamentos("mensagens", mensagem.getId()) == antes + 1);
    }

    @Test
    public void editShowsTheTextAndSharesAndCopiesTheEditedText() {
        row.findViewById(R.id.view_edit).performClick();
        // Robolectric only records the started intent, so the test builds the edit screen itself
        // from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MensagemEditarActivity editar = Robolectric.buildActivity(MensagemEditarActivity.class, intent).setup().get();
        EditText texto = editar.findViewById(R.id.edit_texto);
        assertEquals(mensagem.getTexto(), texto.getText().toString());

        texto.setText("Texto editado");
        editar.findViewById(R.id.button_compartilhar).performClick();
        // sharedText(editar) reads the intent started by the edit screen, not by the main
        // activity.
        assertEquals("Texto editado", sharedText(editar));
        editar.findViewById(R.id.button_copiar).performClick();
        assertEquals("Texto editado", clipboard());
    }

    @Test
    public void aRowClickStaysWithItsOwnList() {
        final boolean[] outraLista = {false};
        // A separate empty adapter with its own listener; the real row's click must not reach it.
        new MensagensAdapter(activity, new ArrayList<Mensagem>()).setOnItemClickListener((view, position) -> outraLista[0] = true);
        row.performClick();
        assertFalse(outraLista[0]);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // getPrimaryClip gives null when nothing was copied, so this throws rather than returning
        // an empty string.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String sharedText(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser; its EXTRA_INTENT holds the plain-text send intent, whose
        // EXTRA_TEXT is returned.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
