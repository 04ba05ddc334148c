/*
 * Carries one nutrient's name and abbreviation, its values per 100, in total and per portion as
 * text, plus a tag, a level and a unit. The constructor stores each argument unchanged, with no
 * parsing.
 */
package com.belvidex.Buganvilia.foodplan;

public class NutritionInfo {

    public String descricao, abreviatura, valorPor100, valorTotal, valorPorcao, tag;
    public Integer nivel;
    public String unidade;

    public NutritionInfo(String descricao, String abreviatura, String valorPor100, String valorTotal, String valorPorcao, String tag, Integer nivel, String unidade)
    {
        this.descricao = descricao;
        this.abreviatura = abreviatura;
        this.valorPor100 = valorPor100;
        this.valorTotal = valorTotal;
        this.valorPorcao = valorPorcao;
        this.tag = tag;
        this.nivel = nivel;
        this.unidade = unidade;
    }
}
