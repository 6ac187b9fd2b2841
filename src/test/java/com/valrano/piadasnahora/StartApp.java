/*
 * Starts the API on port 8080, launches MainActivity and waits until the recent and most-shared
 * lists each hold rows. It then idles the main looper and draws the window to a PNG while the
 * first tab is showing. Only after that does it move to the images tab, wait for its list and
 * print all three lists under their page titles. The screenshot is taken before the tab switch so
 * that the picture shows the first tab.
 */
package com.valrano.piadasnahora;

import static com.valrano.piadasnahora.AppRunner.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valrano.piadasnahora.fragment.ImagensFragment;
import com.valrano.piadasnahora.fragment.RecentFragment;
import com.valrano.piadasnahora.fragment.SharesFragment;
import com.valrano.piadasnahora.model.Imagem;
import com.valrano.piadasnahora.model.Mensagem;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under its host (README: mvn -B -q test -Dtest=StartApp): the API stand-in on its
 * default port, Robolectric launching MainActivity, the rows of each tab printed and the first tab
 * drawn to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port is given explicitly here; the tests call AppRunner.start() with no argument.
        AppRunner.start(8080);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.pager);

        RecentFragment recent = AppRunner.fragment(activity, RecentFragment.class);
        waitUntil(() -> recent.mensagensList != null && !recent.mensagensList.isEmpty());
        SharesFragment shares = AppRunner.fragment(activity, SharesFragment.class);
        waitUntil(() -> shares.mensagensList != null && !shares.mensagensList.isEmpty());
        // Advances the main looper by one second of Robolectric time, so posted work and layout
        // finish before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view; a zero width or height would make createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path under the working directory; FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        pager.setCurrentItem(2);
        ImagensFragment imagens = AppRunner.fragment(activity, ImagensFragment.class);
        waitUntil(() -> imagens.imagensList != null && !imagens.imagensList.isEmpty());

        print(pager, 0, recent.mensagensList);
        print(pager, 1, shares.mensagensList);
        System.out.println("== " + pager.getAdapter().getPageTitle(2));
        for (Imagem imagem : imagens.imagensList) {
            // One tab-separated line per image: share count, text, url.
            System.out.println(imagem.getCompartilhamentos() + "\t" + imagem.getTexto() + "\t" + imagem.getUrl());
        }
        System.out.println("Screenshot of the first tab: target/start.png");
    }

    /**
     * Prints the page title of the given tab, then one line per joke with its share count and text
     * separated by a tab.
     */
    private static void print(ViewPager pager, int tab, List<Mensagem> mensagens) {
        System.out.println("== " + pager.getAdapter().getPageTitle(tab));
        for (Mensagem mensagem : mensagens) {
            System.out.println(mensagem.getCompartilhamentos() + "\t" + mensagem.getTexto());
        }
    }
}
