/*
 * Holds an integer id and a name, set only in the constructor and read through getters.
 */
package com.valrano.piadasnahora.model;

public class Categoria {

    private int mId;
    private String mNome;

    public Categoria(int id, String nome) {
        mId = id;
        mNome = nome;
    }

    public int getId() {
        return mId;
    }

    public String getNome() {
        return mNome;
    }
}
