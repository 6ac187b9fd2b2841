/*
 * Fills an edit field with the joke text from the starting intent and wires two buttons. Each
 * button reads whatever the field holds at the time of the click, so the edited text is what gets
 * copied or shared.
 */
package com.valrano.piadasnahora;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.valrano.piadasnahora.lib.Utils;

/**
 * Shows a joke's text (extras id and texto) in an editable field; the edited text can be copied or
 * shared.
 */
public class MensagemEditarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensagem_editar);

        // Defaults to 0 when the extra is absent; it only labels the clipboard entry, as in
        // "mensagem 0".
        final int id = getIntent().getIntExtra("id", 0);
        final EditText editTexto = findViewById(R.id.edit_texto);
        editTexto.setText(getIntent().getStringExtra("texto"));

        findViewById(R.id.button_copiar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.copyText(id, editTexto.getText().toString(), MensagemEditarActivity.this);
            }
        });

        findViewById(R.id.button_compartilhar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.shareText(editTexto.getText().toString(), MensagemEditarActivity.this);
            }
        });
    }
}
