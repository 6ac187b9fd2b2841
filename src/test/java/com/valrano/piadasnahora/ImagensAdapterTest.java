/*
 * Opens the main screen on its third tab and waits until the image list has a row whose picture
 * has finished loading. It then keeps that row, its Imagem and the bitmap it shows. Each test
 * clicks one of the row's controls and compares the result with that saved state. The bitmap's
 * pixel at (10, 10) is compared with the same pixel of the shared or saved PNG file, and the API's
 * share count for the image is read before and after a share.
 */
package com.valrano.piadasnahora;

import static com.valrano.piadasnahora.AppRunner.compartilhamentos;
import static com.valrano.piadasnahora.AppRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valrano.piadasnahora.adapter.ImagensAdapter;
import com.valrano.piadasnahora.fragment.ImagensFragment;
import com.valrano.piadasnahora.lib.DownloadImageForShare;
import com.valrano.piadasnahora.lib.Utils;
import com.valrano.piadasnahora.model.Imagem;

import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** The images tab, with real pixels, and the share and save actions of its first row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagensAdapterTest {

    private MainActivity activity;
    private View row;
    private Imagem imagem;
    /**
     * Bitmap the row's ImageView holds once loading ends; the share and save tests take its pixel
     * at (10, 10) as the expected colour.
     */
    private Bitmap shown;

    @Before
    public void setUp() throws Exception {
        AppRunner.start();
        activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        ImagensFragment imagens = AppRunner.fragment(activity, ImagensFragment.class);
        // rootView is null until the fragment's view exists, so it is tested before the list is
        // looked up; a child count above zero means at least one row is laid out.
        waitUntil(() -> imagens.rootView != null
                && ((RecyclerView) imagens.rootView.findViewById(R.id.recycler_view)).getChildCount() > 0);
        // Child 0 is the first row on screen, which matches imagensList position 0 only while the
        // list is unscrolled.
        row = ((RecyclerView) imagens.rootView.findViewById(R.id.recycler_view)).getChildAt(0);
        imagem = imagens.imagensList.get(0);
        // Picasso puts the stand-in's 64 px image in place of the 48 px placeholder.
        ImageView imageView = row.findViewById(R.id.imagem);
        // The hidden progress bar marks the end of the load; reading the drawable any earlier
        // would give the placeholder.
        waitUntil(() -> row.findViewById(R.id.progress_imagem).getVisibility() == View.GONE);
        // The cast fails setUp with a ClassCastException if the loaded drawable is not a
        // BitmapDrawable.
        shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    @Test
    public void imagesTabShowsTheApiImages() {
        assertEquals(12, imagem.getId());
        // A width of 64 tells the downloaded image apart from the 48 px placeholder.
        assertEquals(64, shown.getWidth());
    }

    @Test
    public void aRowClickStaysWithItsOwnList() {
        // A one-element array lets the lambda record the call, since a plain local captured by a
        // lambda must be effectively final.
        final boolean[] outraLista = {false};
        // A second, empty adapter with its own listener; a click on a row of the real list must
        // not reach a listener set on another adapter instance.
        new ImagensAdapter(activity, new ArrayList<Imagem>()).setOnItemClickListener((view, position) -> outraLista[0] = true);
        row.performClick();
        assertFalse(outraLista[0]);
    }

    @Test
    public void shareCountsOnTheApiAndSharesAFileWithTheImage() throws Exception {
        // Count read before the click, so the wait below asks for exactly one more share.
        int antes = compartilhamentos("imagens", imagem.getId());
        row.findViewById(R.id.view_share).performClick();
        // The chooser is started only after the image has been fetched, so the test polls for it
        // instead of checking at once.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The started intent is the chooser; its EXTRA_INTENT holds the actual send intent, with
        // the type and stream checked below.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // getPixel and ImageIO's getRGB both return ARGB ints, so an equal value means the shared
        // file holds the shown colour, alpha included.
        assertEquals(shown.getPixel(10, 10), ImageIO.read(new File(stream.getPath())).getRGB(10, 10));
        // The share count is updated apart from the chooser, so it is awaited rather than
        // asserted.
        waitUntil(() -> compartilhamentos("imagens", imagem.getId()) == antes + 1);
    }

    @Test
    public void aFailedDownloadSaysSoAndSharesNothing() {
        // Id 99 is not among the API's images, so fetching this url fails.
        Imagem perdida = new Imagem(99, Utils.urlApi + "imagem/99.png");
        ProgressBar progress = row.findViewById(R.id.progress_imagem);
        // Calls the download directly with the row's progress bar, which exercises the failure
        // path without a real row item.
        new DownloadImageForShare().iniciar(activity, perdida, progress);
        waitUntil(() -> "Não foi possível baixar a imagem".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, progress.getVisibility());
        // On failure no chooser may be started; a started activity here would mean something was
        // shared anyway.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveWritesTheImageIntoPicturesOnlyAfterYes() throws Exception {
        // Path the save is expected to use: the public Pictures folder and piadasnahora_ plus the
        // id plus .png, e.g. piadasnahora_12.png for id 12.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "piadasnahora_" + imagem.getId() + ".png");
        // Removes any file left by an earlier run, so the exists() check below reflects this test
        // only.
        file.delete();

        // A click on the image asks for confirmation in an AlertDialog; the negative button must
        // close it and write nothing.
        row.findViewById(R.id.imagem).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(file.exists());

        row.findViewById(R.id.imagem).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save finishes after the click returns, so its toast is awaited before the file is
        // read.
        waitUntil(() -> "Imagem salva na galeria".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown.getPixel(10, 10), ImageIO.read(file).getRGB(10, 10));
        // The new file's path must also be passed to the media scanner; the test looks for it in
        // the scanner shadow's saved paths.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
    }
}
