/*
 * Models one meal of a plan, with its start and end times and its list of options, or a header row
 * when built from a type alone.
 */
package com.belvidex.Buganvilia.foodplan;

import java.util.ArrayList;

public class Meal {

    public static final int HEADER_TYPE = 0;
    public static final int CONTENT_TYPE = 1;
    /**
     * The full constructor leaves this at CONTENT_TYPE. The type-only constructor sets it and
     * fills id 0, empty text and an empty option list.
     */
    public Integer type = CONTENT_TYPE;

    int id;
    String horaInicio, horaFim;
    public String descricao;
    public ArrayList<MealOption> mealOptions;

    public Meal(int id, String descricao, String horaInicio, String horaFim) {
        this.id = id;
        this.descricao = descricao;
        this.horaInicio = horaInicio;
        this.horaFim = horaFim;
        this.mealOptions = new ArrayList<>();
    }

    public Meal(Integer type) {
        this.id = 0;
        this.descricao = "";
        this.horaInicio = "";
        this.horaFim = "";
        this.mealOptions = new ArrayList<>();
        this.type = type;
    }
}
