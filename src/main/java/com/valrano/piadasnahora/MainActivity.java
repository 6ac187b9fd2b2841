/*
 * Hosts a three-page ViewPager whose pages an anonymous FragmentPagerAdapter builds on demand, and
 * puts a search box in the action bar. The category extras are copied into public fields before
 * the layout is set. The page fragments read those fields back by casting their activity to
 * MainActivity, so this activity must be their host. The page count and titles come from TITULOS,
 * while the switch in getItem picks the fragment for each position, so the two must stay in the
 * same order.
 */
package com.valrano.piadasnahora;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import com.valrano.piadasnahora.fragment.ImagensFragment;
import com.valrano.piadasnahora.fragment.RecentFragment;
import com.valrano.piadasnahora.fragment.SharesFragment;

/**
 * Start screen: recent jokes, most shared jokes and images in three tabs. Started again from a
 * category button, with the extras categoria_id and categoria_nome, it lists only that category.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Tab titles in page order; the array's length is also the page count.
     */
    private static final int[] TITULOS = {R.string.tab_recentes, R.string.tab_compartilhadas, R.string.tab_imagens};

    // Categoria escolhida na lista; 0 lista todas
    public int porCategoriaId = 0;
    public String porCategoriaNome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lidos antes de criar os fragments, que os leem em onCreateView
        porCategoriaId = getIntent().getIntExtra("categoria_id", 0);
        porCategoriaNome = getIntent().getStringExtra("categoria_nome");

        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new RecentFragment();
                    case 1:
                        return new SharesFragment();
                    // Position 2 gets the images page, and so would any higher position if TITULOS
                    // grew.
                    default:
                        return new ImagensFragment();
                }
            }

            @Override
            public int getCount() {
                return TITULOS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITULOS[position]);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // A pesquisa vai para a SearchableActivity, declarada como default_searchable no Manifest
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The cast needs the menu item in R.menu.main to declare a support-library SearchView as
        // its action view; any other view throws ClassCastException here.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_searchable_activity).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.hint_search));

        return true;
    }
}
