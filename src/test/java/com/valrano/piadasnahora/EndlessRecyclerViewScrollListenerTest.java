/*
 * Drives the scroll listener by hand through a LinearLayoutManager whose item count and last
 * visible position are plain fields, and records every page the listener asks for. The steps walk
 * one list from its first page to an empty page. They check that no page is asked for while far
 * from the end, page 2 once near it, page 3 after the list grows, and nothing once it stops
 * growing.
 */
package com.valrano.piadasnahora;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.LinearLayoutManager;

import com.valrano.piadasnahora.lib.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndlessRecyclerViewScrollListenerTest {

    private int itemCount;
    private int lastVisible;
    private final List<Integer> pages = new ArrayList<>();

    @Test
    public void asksForPagesTwoThreeOnlyAfterTheListGrewAndStopsAtAnEmptyPage() {
        // Overriding these two reads lets the test run without a real RecyclerView or layout;
        // onScrolled receives null for the view, which the listener never reads.
        LinearLayoutManager layoutManager = new LinearLayoutManager(RuntimeEnvironment.getApplication()) {
            @Override
            public int getItemCount() {
                return itemCount;
            }

            @Override
            public int findLastVisibleItemPosition() {
                return lastVisible;
            }
        };
        EndlessRecyclerViewScrollListener listener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                pages.add(page);
            }
        };

        // Page 1 is the list's own request; the first rows are far from the end.
        itemCount = 10;
        lastVisible = 3;
        listener.onScrolled(null, 0, 0);
        assertEquals(List.of(), pages);

        // 9 + 3 >= 10 and the 10 rows are more than the 0 remembered, so page 2 is asked for; the
        // repeat sees the same 10 rows and asks for nothing.
        lastVisible = 9;
        listener.onScrolled(null, 0, 10);
        listener.onScrolled(null, 0, 10);
        assertEquals(List.of(2), pages);

        itemCount = 20;
        lastVisible = 19;
        // 20 rows exceed the 10 remembered and 19 + 3 >= 20, so page 3 is asked for.
        listener.onScrolled(null, 0, 10);
        assertEquals(List.of(2, 3), pages);

        // Page 3 came back empty: the list did not grow, so nothing more is asked.
        listener.onScrolled(null, 0, 10);
        assertEquals(List.of(2, 3), pages);
    }
}
