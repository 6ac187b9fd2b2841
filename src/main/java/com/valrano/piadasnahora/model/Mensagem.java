/*
 * Holds one message record: an id, text, a share count, and an optional image URL and category
 * list. The four constructors differ only in which optional fields they set, and the fields they
 * skip stay null.
 */
package com.valrano.piadasnahora.model;

import java.util.ArrayList;

public class Mensagem {
    private int mId;
    private String mTexto;
    private int mCompartilhamentos;
    private String mUrlImagem;
    private ArrayList<Categoria> mCategorias;

    public Mensagem(int id, String texto, int compartilhamentos, String urlImagem, ArrayList<Categoria> categorias) {
        mId = id;
        mTexto = texto;
        mCompartilhamentos = compartilhamentos;
        mUrlImagem = urlImagem;
        mCategorias = categorias;
    }


    /**
     * Categories stay null.
     */
    public Mensagem(int id, String texto, int compartilhamentos, String urlImagem) {
        mId = id;
        mTexto = texto;
        mCompartilhamentos = compartilhamentos;
        mUrlImagem = urlImagem;
    }

    /**
     * Image URL stays null.
     */
    public Mensagem(int id, String texto, int compartilhamentos, ArrayList<Categoria> categorias) {
        mId = id;
        mTexto = texto;
        mCompartilhamentos = compartilhamentos;
        mCategorias = categorias;
    }

    /**
     * Both image URL and categories stay null.
     */
    public Mensagem(int id, String texto, int compartilhamentos) {
        mId = id;
        mTexto = texto;
        mCompartilhamentos = compartilhamentos;
    }

    public int getId() {
        return mId;
    }

    public String getTexto() {
        return mTexto;
    }

    public int getCompartilhamentos() {
        return mCompartilhamentos;
    }

    /**
     * Returns null unless a constructor taking urlImagem was used.
     */
    public String getUrlImagem() {
        return mUrlImagem;
    }

    /**
     * Returns the list given to the constructor itself, not a copy; it is null unless a
     * constructor taking categories was used.
     */
    public ArrayList<Categoria> getCategorias() {
        return  mCategorias;
    }

}
