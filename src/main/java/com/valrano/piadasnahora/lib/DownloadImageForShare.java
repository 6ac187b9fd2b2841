/*
 * Shares the nested Download task with DownloadImageForGallery; the two differ only in the target
 * folder and in what onSaved does with the written file. Here the file goes to the app's external
 * cache. It is then sent through an ACTION_SEND chooser, with the image's text as the caption when
 * the image has one.
 */
package com.valrano.piadasnahora.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.valrano.piadasnahora.model.Imagem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads an image into the app's external cache and opens the share chooser with it.
 */
public class DownloadImageForShare {

    private static final String TAG = "DownloadImageForShare";

    public void iniciar(final Context context, final Imagem imagem, ProgressBar progress) {
        new Download(context, imagem, progress, context.getExternalCacheDir()) {
            @Override
            void onSaved(File file) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                if (imagem.getTexto() != null) {
                    share.putExtra(Intent.EXTRA_TEXT, imagem.getTexto());
                }
                context.startActivity(Intent.createChooser(share, "Compartilhar"));
            }
        }.execute();
    }

    /**
     * Shows the progress bar, downloads the image off the main thread and writes it as a PNG into
     * the folder; back on the main thread it hides the bar and hands the file to onSaved, or says
     * that the download failed.
     */
    abstract static class Download extends AsyncTask<Void, Void, File> {
        private final Context context;
        private final Imagem imagem;
        private final ProgressBar progress;
        private final File pasta;

        Download(Context context, Imagem imagem, ProgressBar progress, File pasta) {
            this.context = context;
            this.imagem = imagem;
            this.progress = progress;
            this.pasta = pasta;
            // Runs in the constructor, on the caller's thread, so the task must be built on the
            // main thread.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected File doInBackground(Void... params) {
            try {
                // Picasso's get() loads synchronously and must not run on the main thread, which
                // is why the download sits in doInBackground. It throws IOException when the image
                // cannot be loaded.
                Bitmap bitmap = Picasso.with(context).load(imagem.getUrl()).get();
                // Creates the folder when it is missing; if the folder cannot be made, opening the
                // file below throws and the task returns null.
                pasta.mkdirs();
                // One name per image id, so id 42 gives piadasnahora_42.png and a second download
                // of that image replaces the first file.
                File file = new File(pasta, "piadasnahora_" + imagem.getId() + ".png");
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    // Closed in finally so the stream is released even if compress throws.
                    out.close();
                }
                return file;
            } catch (IOException e) {
                Log.v(TAG, "Erro: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            progress.setVisibility(View.GONE);
            if (file == null) {
                Toast.makeText(context, "Não foi possível baixar a imagem", Toast.LENGTH_LONG).show();
            } else {
                onSaved(file);
            }
        }

        abstract void onSaved(File file);
    }
}
