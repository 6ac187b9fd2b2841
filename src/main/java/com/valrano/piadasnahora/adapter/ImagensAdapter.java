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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.valrano.piadasnahora.MainActivity;
import com.valrano.piadasnahora.MensagemEditarActivity;
import com.valrano.piadasnahora.R;
import com.valrano.piadasnahora.lib.DownloadImageForGallery;
import com.valrano.piadasnahora.lib.DownloadImageForShare;
import com.valrano.piadasnahora.lib.Utils;
import com.valrano.piadasnahora.model.Categoria;
import com.valrano.piadasnahora.model.Imagem;

import java.util.ArrayList;

/**
 * RecyclerView adapter for image posts: each row shows the image with a loading spinner, a share
 * count, category buttons and copy, edit and share actions.
 */
public class ImagensAdapter extends RecyclerView.Adapter<ImagensAdapter.MyViewHolder> {

    private static final String TAG = "ImagensAdapter";
    private OnItemClickListener listener;
    // Variaveis para controlar a exibicao dos nativos
    int AD_TYPE = 0;
    int CONTENT_TYPE = 1;
    int adCountChange = 20;
    int adDivideChange = 6;

    private FragmentManager fragmentManager;

    private Context context;
    private ArrayList<Imagem> itens;

    private String tokenUser;

    /**
     * Holds the views of both layouts; findViewById leaves null any field whose id the inflated
     * layout lacks.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView id;
        public TextView mensagem;
        // Itens de ads
        public AdView adView;
        // Itens de imagem
        public ImageView imagem;
        public RelativeLayout viewEdit, viewCopy, viewShare;
        public ProgressBar progressImagem;
        public LinearLayout viewLegenda, viewCategorias;
        public TextView countShare;

        public MyViewHolder(View view) {
            super(view);
            // Itens de ads
            adView = view.findViewById(R.id.itemAdView);
            // Itens de imagem
            imagem = view.findViewById(R.id.imagem);
            viewEdit = view.findViewById(R.id.view_edit);
            viewCopy = view.findViewById(R.id.view_copy);
            viewShare = view.findViewById(R.id.view_share);
            progressImagem = view.findViewById(R.id.progress_imagem);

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
    public ImagensAdapter(Context mContext, ArrayList<Imagem> list) {
        context = mContext;
        itens = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder;
        if (viewType == CONTENT_TYPE) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_imagem, parent, false);
            holder = new MyViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner_ads, parent, false);
            holder = new MyViewHolder(itemView);
        }
        return holder;
    }

    /**
     * Holders are recycled, so this resets every view that can change: the share legend and
     * category list are hidden first and the spinner is shown again.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // Pega o objeto para exibir
        final Imagem imagem = itens.get(position);

        // Animacao
        final Animation animBlink = AnimationUtils.loadAnimation(context,
                R.anim.blink);

        // LEGENDA COMPARTILHAMENTOS
        // Configura o contador de compartilhamentos
        // Esconde a legenda
        holder.viewLegenda.setVisibility(View.GONE);
        // Verifica se existe compartilhamento
        if (imagem.getCompartilhamentos() > 0) {
            // Exibe a legenda
            holder.viewLegenda.setVisibility(View.VISIBLE);
            // Exibe a quantidade de compartilhamentos
            holder.countShare.setText(imagem.getCompartilhamentos() + " compartilhamentos");
        }

        // COPY
        holder.viewCopy.setOnClickListener(new View.OnClickListener() {
            // Copies the post's text, not the image.
            @Override
            public void onClick(View view) {
                // Copia o texto escolhido
                Utils.copyText(imagem.getId(), imagem.getTexto(), context);
            }
        });

        // EDIT
        holder.viewEdit.setOnClickListener(new View.OnClickListener() {
            // Uses the same extra keys as MensagensAdapter, so both lists open the edit screen the
            // same way.
            @Override
            public void onClick(View view) {
                // Abre a tela de edicao
                Intent i = new Intent(context, MensagemEditarActivity.class);

                // Envia o id do post
                i.putExtra("id", imagem.getId());
                // Envia o texto do post para editar
                i.putExtra("texto", imagem.getTexto());

                // Inicializa a activity de editar
                context.startActivity(i);
            }
        });

        // VIEW SHARE
        holder.viewShare.setOnClickListener(new View.OnClickListener() {
            // Counted as an "image" share on tap, before the share download starts; this row's
            // progress bar is handed to that task.
            @Override
            public void onClick(View view) {
                // Conta o compartilhamento
                Utils.contaSharePost(context, imagem.getId(), "image");
                // Chama a classe para compartilhar a imagem
                new DownloadImageForShare().iniciar(context, imagem, holder.progressImagem);
            }
        });

        // IMAGEM EVENT CLICK
        holder.imagem.setOnClickListener(new View.OnClickListener() {
            // Tapping the image saves it to the gallery; unlike sharing, this is not counted.
            @Override
            public void onClick(View view) {
                // Chama a classe para mostrar a janela para salvar a imagem
                new DownloadImageForGallery().iniciar(context, imagem, holder.progressImagem);
            }
        });

        // IMAGEM
        holder.progressImagem.setVisibility(View.VISIBLE);

        // The loading drawable shows both while fetching and on failure; each callback hides the
        // spinner, so it never stays on after either outcome.
        Picasso.with(context)
                .load(imagem.getUrl())
                .placeholder(R.drawable.loading)
                .error(R.drawable.loading)
                .into(holder.imagem, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (holder.progressImagem != null) {
                            holder.progressImagem.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError() {
                        if (holder.progressImagem != null) {
                            holder.progressImagem.setVisibility(View.GONE);
                        }
                    }
                });


        // CATEGORIAS
        // Limpa todos os filhos da listagem de categorias
        holder.viewCategorias.removeAllViews();
        // Esconde a listagem de categoria
        holder.viewCategorias.setVisibility(View.GONE);
        // Verifica se existe categoria
        if (imagem.getCategorias().size() > 0) {
            // Exibe a listagem de categoria
            holder.viewCategorias.setVisibility(View.VISIBLE);
            // Monta botoes de categorias para trocar a mensagem atual
            for (final Categoria categoria : imagem.getCategorias()) {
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
        // Every position is content, so each row comes from item_imagem and the bind code can use
        // the image views.
        return CONTENT_TYPE;
    }

    @Override
    public int getItemCount() {
        // Follows the list passed to the constructor.
        return itens.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
