/*
 * Counts pages with its own counter and remembers the item count at its last request. onScrolled
 * fires onLoadMore when the count has grown past that value and the last visible row is within
 * VISIBLE_THRESHOLD of the end. Its state is never reset, so a new list needs a new listener,
 * which is why ImagensFragment.init builds one each time.
 */
package com.valrano.piadasnahora.lib;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the last rows come into view. Page 1 is asked by the list itself, so
 * the listener goes on with 2, 3, ... and asks again only once the list has grown: an empty page
 * at the end of the data stops the requests.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // Quantos itens antes do fim disparam a proxima pagina
    private static final int VISIBLE_THRESHOLD = 3;

    private LinearLayoutManager mLayoutManager;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();

        // Example: with 10 rows and row 9 visible, 9 + 3 >= 10 and 10 > 0, so page 2 is asked for
        // and 10 is remembered; further scrolling at 10 rows asks for nothing.
        if (totalItemCount > previousTotalItemCount
                && mLayoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= totalItemCount) {
            previousTotalItemCount = totalItemCount;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
