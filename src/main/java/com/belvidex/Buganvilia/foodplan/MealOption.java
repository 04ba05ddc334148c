/*
 * Holds one choice for a meal: its description, a main-option marker, notes and free text, plus
 * the food items that make it up, which start as an empty list.
 */
package com.belvidex.Buganvilia.foodplan;

import java.util.ArrayList;

public class MealOption {

    int id;
    public String descricao;
    public Integer opcaoPrincipal, finalizado;
    String obs, textoLivre;
    public boolean finishExerciseAutomatic = false;
    public ArrayList<MealOptionItem> mealOptionItems;

    public MealOption(int id, String descricao, Integer opcaoPrincipal, String obs, String textoLivre) {
        this.id = id;
        this.descricao = descricao;
        this.opcaoPrincipal = opcaoPrincipal;
        this.obs = obs;
        this.textoLivre = textoLivre;
        mealOptionItems = new ArrayList<>();
    }

}
