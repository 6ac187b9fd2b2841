/*
 * Starts MainActivity fresh for each test and checks its three-tab pager against the API's data.
 * The checks cover the order and paging of the recent and most-shared lists, refresh, the category
 * filter, the offline path and the dropping or cancelling of pending page requests. Lists are read
 * from each fragment's mensagensList and polled with waitUntil. Further pages are requested either
 * by scrolling to the last row or by calling load directly. Several tests compare the set of
 * Volley threads before and after, so a path that created new request threads would fail.
 */
package com.valrano.piadasnahora;

import static com.valrano.piadasnahora.AppRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.valrano.piadasnahora.fragment.RecentFragment;
import com.valrano.piadasnahora.fragment.SharesFragment;
import com.valrano.piadasnahora.model.Mensagem;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppRunner.start();
        // setupActivity takes the activity through create, start, resume and visible, so the pager
        // and its first fragments exist on return.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startShowsThreeTabsAndTheRecentJokes() {
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Imagens", pager.getAdapter().getPageTitle(2).toString());

        RecentFragment recent = fragment(RecentFragment.class);
        // mensagensList is null until the first answer is handled; ten rows is one full page.
        waitUntil(() -> recent.mensagensList != null && recent.mensagensList.size() == 10);
        // Newest first: the highest active id of the stand-in's data.
        assertEquals(33, recent.mensagensList.get(0).getId());
    }

    @Test
    public void scrollingLoadsTheNextPageAndRefreshStartsAgain() {
        RecentFragment recent = fragment(RecentFragment.class);
        waitUntil(() -> recent.mensagensList != null && recent.mensagensList.size() == 10);

        ((RecyclerView) recent.rootView.findViewById(R.id.recycler_view)).scrollToPosition(9);
        waitUntil(() -> recent.mensagensList.size() == 20);
        // Row 10 is the first row of the second page; with newest first its id, 22, is below every
        // id on page 1.
        assertEquals(22, recent.mensagensList.get(10).getId());

        // Refresh drops the loaded pages and asks for page 1 again, so the list falls back to ten
        // rows with 33 on top.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitUntil(() -> recent.mensagensList.size() == 10);
        assertEquals(33, recent.mensagensList.get(0).getId());
    }

    @Test
    public void mostSharedTabComesInShareOrder() {
        SharesFragment shares = fragment(SharesFragment.class);
        waitUntil(() -> shares.mensagensList != null && shares.mensagensList.size() == 10);
        // Starting at Integer.MAX_VALUE lets the first row pass; after that no row may have more
        // shares than the row before it.
        int anterior = Integer.MAX_VALUE;
        for (Mensagem mensagem : shares.mensagensList) {
            assertTrue(mensagem.getCompartilhamentos() <= anterior);
            anterior = mensagem.getCompartilhamentos();
        }
        // Checked as a lower bound, so shares already counted on the same data still pass.
        assertTrue(shares.mensagensList.get(0).getCompartilhamentos() >= 41);
    }

    @Test
    public void fourthPageRequestLoadsAfterTheInterstitial() {
        RecentFragment recent = fragment(RecentFragment.class);
        RecyclerView list = recent.rootView.findViewById(R.id.recycler_view);
        // Waits for 10, 20 and 30 rows and each time scrolls to the last one (positions 9, 19,
        // 29); the third scroll asks for a fourth page.
        for (int size = 10; size <= 30; size += 10) {
            final int expected = size;
            waitUntil(() -> recent.mensagensList != null && recent.mensagensList.size() == expected);
            list.scrollToPosition(size - 1);
        }
        // The fourth request is past the data: it loads once the ad closes and finds nothing.
        waitUntil(() -> "Nenhum conteúdo foi encontrado".equals(ShadowToast.getTextOfLatestToast()));
        // The empty fourth page must leave the 30 rows as they were.
        assertEquals(30, recent.mensagensList.size());
    }

    @Test
    public void categoryButtonOpensTheListOfThatCategory() {
        RecentFragment recent = fragment(RecentFragment.class);
        RecyclerView list = recent.rootView.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getChildCount() > 0);
        // The newest joke, 33, is in Trocadilhos (5).
        ViewGroup categorias = list.getChildAt(0).findViewById(R.id.view_categorias);
        // Child 0 of the category strip is the button of the joke's first category.
        categorias.getChildAt(0).performClick();

        // The button restarts MainActivity with the category id and name as extras, which the next
        // lines check.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, intent.getIntExtra("categoria_id", 0));
        assertEquals("Trocadilhos", intent.getStringExtra("categoria_nome"));

        // Builds the filtered screen from that same intent and replaces the field, so fragment()
        // now reads from the new activity.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecentFragment filtered = fragment(RecentFragment.class);
        // Seven jokes carry category 5, fewer than one page, and the activity takes the category
        // name as its title.
        waitUntil(() -> filtered.mensagensList != null && filtered.mensagensList.size() == 7);
        assertEquals("Trocadilhos", activity.getTitle().toString());
    }

    @Test
    public void refreshOfflineShowsTheToast() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the shadowed ConnectivityManager reports the device as
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Asserted with no wait, so the offline check has to happen during the menu click itself.
        assertEquals("Precisa estar conectado a internet para carregar o conteúdo", ShadowToast.getTextOfLatestToast());

        // A swipe turns the spinner on before it asks for the refresh.
        RecentFragment recent = fragment(RecentFragment.class);
        SwipeRefreshLayout swipe = recent.rootView.findViewById(R.id.swiperefresh);
        swipe.setRefreshing(true);
        recent.onRefresh();
        // Offline, onRefresh must switch the spinner back off, or it would keep spinning with
        // nothing loading.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void refreshDropsTheAnswerOfAPendingPage() {
        SharesFragment shares = fragment(SharesFragment.class);
        waitUntil(() -> shares.mensagensList != null && shares.mensagensList.size() == 10);
        // Id on top before the pending page, used to show that the refreshed list starts from page
        // 1 again.
        int primeiro = shares.mensagensList.get(0).getId();
        // Volley threads before the test; containsAll at the end means no new thread was created
        // along the way.
        Set<Thread> threads = AppRunner.volleyThreads();

        // Page 2 is requested, its answer is let through, and only then does the refresh run, so a
        // late page-2 answer must not replace or precede the fresh page 1.
        shares.load(2);
        AppRunner.letAnswersArrive();
        shares.onRefresh();
        // At least ten rows, since page 2 may still be appended after the refresh; the real check
        // is the top id.
        waitUntil(() -> shares.mensagensList.size() >= 10);
        assertEquals(primeiro, shares.mensagensList.get(0).getId());
        assertTrue(threads.containsAll(AppRunner.volleyThreads()));
    }

    @Test
    public void leavingWhilePagesLoadCancelsThem() {
        // A controller of its own, so this activity can be paused, stopped and destroyed inside
        // the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecentFragment recent = AppRunner.fragment(controller.get(), RecentFragment.class);
        SharesFragment shares = AppRunner.fragment(controller.get(), SharesFragment.class);
        waitUntil(() -> recent.mensagensList != null && recent.mensagensList.size() == 10
                && shares.mensagensList != null && shares.mensagensList.size() == 10);
        Set<Thread> threads = AppRunner.volleyThreads();

        // Past the data: empty pages, whose answer toasts.
        recent.load(9);
        shares.load(9);
        // Asking for these pages must not start any new Volley thread.
        assertTrue(threads.containsAll(AppRunner.volleyThreads()));
        AppRunner.letAnswersArrive();
        // Destroyed after the answers are let through, so they are queued for an activity that no
        // longer exists.
        controller.pause().stop().destroy();
        // The answers now wait on the looper; one that ran would toast without an activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads from the current activity field, which categoryButtonOpensTheListOfThatCategory
     * replaces partway through.
     */
    private <T> T fragment(Class<T> type) {
        return AppRunner.fragment(activity, type);
    }
}
