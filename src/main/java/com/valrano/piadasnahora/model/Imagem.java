/*
 * Holds one image record: an id, a URL, a share count, and optional text and category list. Each
 * constructor sets a different subset of fields, and any field it skips keeps its Java default of
 * null or 0.
 */
package com.valrano.piadasnahora.model;

import java.util.ArrayList;

public class Imagem {

    private int mId;
    private String mTexto;
    private String mUrl;
    private int mCompartilhamentos;
    private ArrayList<Categoria> mCategorias;

    /**
     * Text and categories stay null.
     */
    public Imagem(int id, int compartilhamentos, String imagem_url) {
        mId = id;
        mCompartilhamentos = compartilhamentos;
        mUrl = imagem_url;
    }

    public Imagem(int id, String text, int compartilhamentos, String imagem_url) {
        mId = id;
        mTexto = text;
        mCompartilhamentos = compartilhamentos;
        mUrl = imagem_url;
    }

    public Imagem(int id, String text, int compartilhamentos, String imagem_url,ArrayList<Categoria> categorias) {
        mId = id;
        mTexto = text;
        mCompartilhamentos = compartilhamentos;
        mUrl = imagem_url;
        mCategorias = categorias;
    }

    /**
     * Share count stays 0, and text and categories stay null.
     */
    public Imagem(int id, String imagem_url) {
        mId = id;
        mUrl = imagem_url;
    }

    public int getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTexto() {
        return mTexto;
    }

    public int getCompartilhamentos() {
        return mCompartilhamentos;
    }

    /**
     * Returns the list given to the constructor itself, not a copy; it is null unless the
     * five-argument constructor was used.
     */
    public ArrayList<Categoria> getCategorias(){ return mCategorias; }
}
