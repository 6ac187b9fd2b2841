package com.valrano.piadasnahora.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.valrano.piadasnahora.MainActivity;
import com.valrano.piadasnahora.MensagemEditarActivity;
import com.valrano.piadasnahora.R;
import com.valrano.piadasnahora.lib.Utils;
import com.valrano.piadasnahora.model.Categoria;
import com.valrano.piadasnahora.model.Mensagem;

import java.util.ArrayList;

/**
 * RecyclerView adapter for text messages: each row shows the text, a share count, category buttons
 * and copy, edit and share actions.
 */
public class MensagensAdapter extends RecyclerView.Adapter<MensagensAdapter.MyViewHolder> {

    private static final String TAG = "MensagensAdapter";
    private OnItemClickListener listener;
    // Variaveis para controlar a exibicao dos nativos
    int AD_TYPE = 0;
    int CONTENT_TYPE = 1;
    int adCountChange = 20;
    int adDivideChange = 6;
    private FragmentManager fragmentManager;
    private Context context;
    private ArrayList<Mensagem> itens;
    private String tokenUser;

    /**
     * Holds the views of both layouts; findViewById leaves null any field whose id the inflated
     * layout lacks.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView id;
        public AdView adView;
        // Itens de mensagem
        public TextView mensagem;
        public RelativeLayout viewEdit, viewCopy, viewShare;
        public LinearLayout viewLegenda, viewCategorias;
        public TextView countShare;

        public MyViewHolder(View view) {
            super(view);
            // Itens de ads
            adView = view.findViewById(R.id.itemAdView);
            // Itens de mensagem
            mensagem = view.findViewById(R.id.mensagem);
            viewEdit = view.findViewById(R.id.view_edit);
            viewCopy = view.findViewById(R.id.view_copy);
            viewShare = view.findViewById(R.id.view_share);

            viewLegenda = view.findViewById(R.id.view_legenda);
            countShare = view.findViewById(R.id.count_shares);
            viewCategorias = view.findViewById(R.id.view_categorias);

            // Clique do item
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the row itself do nothing until setOnItemClickListener has been
                    // called.
                    if (listener != null) {
                        // Dispara o clique
                        listener.onItemClick(itemView, getLayoutPosition());
                    }
                }
            });
        }

    }

    /**
     * Keeps the caller's list itself, so items the caller adds show up once the adapter is
     * notified.
     */
    public MensagensAdapter(Context mContext, ArrayList<Mensagem> list) {
        context = mContext;
        itens = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder;
        if (viewType == CONTENT_TYPE) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensagem, parent, false);
            holder = new MyViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner_ads, parent, false);
            holder = new MyViewHolder(itemView);
        }
        return holder;
    }

    /**
     * Binds a recycled row; the legend and category list are set on every call so nothing from a
     * previous message remains.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Pega o objeto para exibir
        final Mensagem mensagem = itens.get(position);

        // Animacao
        final Animation animBlink = AnimationUtils.loadAnimation(context,
                R.anim.blink);

        // MENSAGEM
        holder.mensagem.setText(mensagem.getTexto());

        // LEGENDA COMPARTILHAMENTOS
        // Configura o contador de compartilhamentos
        if (mensagem.getCompartilhamentos() > 0) {
            // Set in both branches because the holder may still show another message's count.
            holder.viewLegenda.setVisibility(View.VISIBLE);
            // Exibe a quantidade de compartilhamentos
            holder.countShare.setText(mensagem.getCompartilhamentos() +
                    " compartilhamentos");
        } else {
            holder.viewLegenda.setVisibility(View.GONE);
        }

        // COPY
        holder.viewCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copia o texto escolhido
                Utils.copyText(mensagem.getId(), mensagem.getTexto(), context);
            }
        });

        // EDIT
        holder.viewEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Abre a tela de edicao
                Intent i = new Intent(context, MensagemEditarActivity.class);

                // Envia o id do post
                i.putExtra("id", mensagem.getId());
                // Envia o texto do post para editar
                i.putExtra("texto", mensagem.getTexto());

                // Inicializa a activity de editar
                context.startActivity(i);
            }
        });

        // VIEW SHARE
        holder.viewShare.setOnClickListener(new View.OnClickListener() {
            // Counted as a "text" share on tap, then the message text itself is shared.
            @Override
            public void onClick(View view) {
                // Adiciona o compartilhamento
                Utils.contaSharePost(context, mensagem.getId(), "text");
                // Compartilha o texto
                Utils.shareText(mensagem.getTexto(), context);
            }
        });


        // CATEGORIAS
        // Limpa todos os filhos da listagem de categorias
        holder.viewCategorias.removeAllViews();
        // Esconde a listagem de categoria
        holder.viewCategorias.setVisibility(View.GONE);
        // Verifica se existe categoria
        if (mensagem.getCategorias().size() > 0) {
            // Exibe a listagem de categoria
            holder.viewCategorias.setVisibility(View.VISIBLE);
            // Monta botoes de categorias para trocar a mensagem atual
            for (final Categoria categoria : mensagem.getCategorias()) {
                // Cria um texto para exibir como botao da categoria
                TextView textCategoria = new TextView(context);
                // Adiciona o nome da categoria
                textCategoria.setText(categoria.getNome());
                // Configura a cor do texto
                textCategoria.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                // Configura o background com o formato de botao
                textCategoria.setBackgroundResource(R.drawable.bg_rounded_categoria);
                // Configura o on click para carregar a mensagem da categoria
                textCategoria.setOnClickListener(new View.OnClickListener() {
                    // Each tap starts a new MainActivity with the category in its extras;
                    // animBlink is loaded once per bind and shared by every button in this row.
                    @Override
                    public void onClick(View v) {
                        // Anima o texto
                        v.startAnimation(animBlink);
                        // Aqui ativa o evento para abrir uma nova activity com os textos
                        Intent i = new Intent(context, MainActivity.class);
                        // Passa o id da categoria no parametro
                        i.putExtra("categoria_id", categoria.getId());
                        // Passa o nome da categoria no parametro
                        i.putExtra("categoria_nome", categoria.getNome());
                        // Inicia
                        context.startActivity(i);
                    }
                });

                // Adiciona a categoria na lista
                holder.viewCategorias.addView(textCategoria);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is content, so each row comes from item_mensagem.
        return CONTENT_TYPE;
    }

    @Override
    public int getItemCount() {
        return itens.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
