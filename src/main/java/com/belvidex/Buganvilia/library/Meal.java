/*
 * Plain data holder for one food item in a meal. Quantities and unit are kept as strings as
 * received, together with a description, the raw JSON text and a list of nutrition rows. The
 * constructor starts that list empty, and callers fill it with NutritionInfo entries.
 */
package com.belvidex.Buganvilia.library;

import java.util.ArrayList;

//Armazenar as informações relativas à refeição
public class Meal {

    // id do ingrediente, quantidade usada, quantidadeNaUnidade, e a unidade
    public String idAlimentos, quantidade, quantidadeNaUnidade, unidade;
    /**
     * json keeps the source text unparsed; no code in this class reads it.
     */
    public String desc, json;
    public ArrayList<NutritionInfo> nutritionInfo;


    public Meal(String idAlimentos, String quantidade, String quantidadeNaUnidade, String unidade, String desc, String json) {
        this.idAlimentos = idAlimentos;
        this.quantidade = quantidade;
        this.quantidadeNaUnidade = quantidadeNaUnidade;
        this.unidade = unidade;
        this.desc = desc;
        this.json = json;
        this.nutritionInfo = new ArrayList<>();
    }


    //informação nutricional, inserida mais tarde na lista nutritionInfo
    public static class NutritionInfo {
        public String descricao, abreviatura, valorPor100, valorTotal, valorPorcao, tag, unidade;
        /**
         * nivel is the only numeric field and may be null, since it is a boxed Integer.
         */
        public Integer nivel;

        public NutritionInfo(String descricao, String abreviatura, String valorPor100, String valorTotal,
                             String valorPorcao, String tag, Integer nivel, String unidade) {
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
}
