/*
 * Asks for confirmation in a dialog. On Sim it runs the shared Download task from
 * DownloadImageForShare against the public Pictures folder, and its onSaved hook asks the media
 * scanner to index the new file and confirms with a toast. On Não nothing is downloaded and the
 * progress bar stays hidden.
 */
package com.valrano.piadasnahora.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valrano.piadasnahora.model.Imagem;

import java.io.File;

/**
 * Asks whether to save an image and, on yes, downloads it into the public Pictures folder and
 * tells the media scanner.
 */
public class DownloadImageForGallery {

    public void iniciar(final Context context, final Imagem imagem, final ProgressBar progress) {
        new AlertDialog.Builder(context)
                .setMessage("Salvar a imagem na galeria?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        // The constructor shows the progress bar, so the bar appears only after
                        // the user agrees. The file is named piadasnahora_<id>.png, so saving the
                        // same image again overwrites it.
                        new DownloadImageForShare.Download(context, imagem, progress, pictures) {
                            @Override
                            void onSaved(File file) {
                                // Null MIME types and a null callback leave the file type to the
                                // scanner and ignore its result.
                                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                                Toast.makeText(context, "Imagem salva na galeria", Toast.LENGTH_SHORT).show();
                            }
                        }.execute();
                    }
                })
                .setNegativeButton("Não", null)
                .show();
    }
}
