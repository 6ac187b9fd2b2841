/*
 * Builds SearchableActivity from ACTION_SEARCH intents that carry a query and checks the results
 * list it fills. The checks cover the result count, the title and the text of each row on screen.
 * A second query arrives through onNewIntent on the same controller. Refresh is run while a page
 * is still pending, and an empty query is tried last. The tests that need an idle screen first
 * wait for the empty-page toast that follows the single page of results.
 */
package com.valrano.piadasnahora;

import static com.valrano.piadasnahora.AppRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchableActivityTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.start();
    }

    @Test
    public void searchShowsOnlyMatchingJokesUnderTheQuery() {
        // The controller is kept so a second search can be delivered to the same activity later.
        ActivityController<SearchableActivity> controller = Robolectric.buildActivity(SearchableActivity.class, busca("PATO")).setup();
        SearchableActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Four jokes contain pato; the upper-case query still finds them, while the title keeps
        // the query as typed.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertEquals("PATO", activity.getTitle().toString());
        assertAllContain(list, "pato");
        // Page 2 is past the results; once it is back no page is loading, which the load guard needs.
        waitUntil(() -> "Nenhum conteúdo foi encontrado".equals(ShadowToast.getTextOfLatestToast()));

        // A second search reaches the same screen through onNewIntent and replaces the results.
        controller.newIntent(busca("escola"));
        // The count goes from 4 to 2 only if the new results replace the old ones instead of being
        // appended.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("escola", activity.getTitle().toString());
        assertAllContain(list, "escola");
    }

    @Test
    public void refreshDuringAPendingPageShowsTheResultsOnce() {
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, busca("PATO")).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Waits until the empty second page is back, so no page is pending before the test starts
        // its own.
        waitUntil(() -> "Nenhum conteúdo foi encontrado".equals(ShadowToast.getTextOfLatestToast()));
        Set<Thread> threads = AppRunner.volleyThreads();

        // Page 1 is requested, its answer is let through, and then refresh asks for page 1 again;
        // four rows rather than eight means the results were shown once.
        activity.load(1);
        AppRunner.letAnswersArrive();
        // Clears earlier toasts, so the wait below can only be met by the toast that follows the
        // refresh.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Page 2 comes back empty once page 1 is in.
        waitUntil(() -> "Nenhum conteúdo foi encontrado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, list.getAdapter().getItemCount());
        // Neither the extra load nor the refresh may create a new Volley thread.
        assertTrue(threads.containsAll(AppRunner.volleyThreads()));
    }

    @Test
    public void emptyQueryListsAllJokes() {
        SearchableActivity activity = Robolectric.buildActivity(SearchableActivity.class, busca("")).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // An empty query matches every text, so one full page of ten comes back.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
    }

    private static Intent busca(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /**
     * Only rows laid out on screen are checked, and an empty list fails; lower-casing each text
     * lets PATO be checked with pato.
     */
    private static void assertAllContain(RecyclerView list, String word) {
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView mensagem = list.getChildAt(i).findViewById(R.id.mensagem);
            assertTrue(mensagem.getText().toString().toLowerCase().contains(word));
        }
    }
}
