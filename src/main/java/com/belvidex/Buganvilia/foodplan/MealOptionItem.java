/*
 * Represents one food inside a meal option, with quantity, units, calories and dosage ids, or a
 * header row when built with no arguments. An item can carry a list of alternative foods.
 * changeToAlternative swaps the food data between this item and one of them, so the chosen food
 * takes this item's place and the old food becomes the alternative. Items sort by ordem, which
 * every constructor sets to 999.
 */
package com.belvidex.Buganvilia.foodplan;

import java.util.ArrayList;

public class MealOptionItem implements Comparable<MealOptionItem> {
    public static final Integer HEADER_TYPE = 0;
    public static final Integer CONTENT_TYPE = 1;
    /**
     * The content constructors set CONTENT_TYPE and the no-argument constructor sets HEADER_TYPE.
     */
    public Integer typeContent = CONTENT_TYPE;

    int id;
    /**
     * choosenDosage starts null and moves with the food in changeToAlternative. idUnidades is set
     * only by the longest constructor.
     */
    public Integer type, idUnidades, choosenDosage = null;
    int mainId = 0, idExtra = 0, ordem;
    public Integer idDosagemAlimentos = 0;
    Integer fk_idListaEquivalentes = 0;
    public String descricao, unidadesAbreviatura = "", unidadesAbreviaturaAux, unidadesDescricao = "", unidadesDescricaoAux;
    String quantidade, calorias;
    ArrayList<MealOptionItem> alternativas;
    boolean finished = false, colapsed = true;
    String imgUrl = "";
    public int byUser;

    String tempReg, finishedRegist, finishedUnidade, quantidadeRegRec;

    /**
     * unidadesDescricao stays empty, idUnidades stays null and idDosagemAlimentos stays 0.
     */
    public MealOptionItem(int id, String descricao, Integer type, String quantidade, String unidadesAbreviatura, String calorias) {
        this.id = id;
        this.descricao = descricao;
        this.type = type;
        this.quantidade = quantidade;
        this.unidadesAbreviatura = unidadesAbreviatura;
        this.calorias = calorias;
        ordem = 999;
        alternativas = new ArrayList<>();
        typeContent = CONTENT_TYPE;
    }

    public MealOptionItem(int id, String descricao, Integer type, String quantidade, String unidadesAbreviatura, String unidadesDescricao, String calorias) {
        this.id = id;
        this.descricao = descricao;
        this.type = type;
        this.quantidade = quantidade;
        this.unidadesAbreviatura = unidadesAbreviatura;
        this.unidadesDescricao = unidadesDescricao;
        this.calorias = calorias;
        ordem = 999;
        alternativas = new ArrayList<>();
        typeContent = CONTENT_TYPE;
    }

    public MealOptionItem(int id, String descricao, Integer type, String quantidade, String unidadesAbreviatura, String unidadesDescricao, String calorias, Integer idUnidades, Integer idDosagemAlimentos)
    {
        this.id = id;
        this.descricao = descricao;
        this.type = type;
        this.quantidade = quantidade;
        this.unidadesAbreviatura = unidadesAbreviatura;
        this.unidadesDescricao = unidadesDescricao;
        this.calorias = calorias;
        this.idUnidades = idUnidades;
        this.idDosagemAlimentos = idDosagemAlimentos;
        ordem = 999;
        alternativas = new ArrayList<>();
        typeContent = CONTENT_TYPE;
    }

    /**
     * Header items get no alternativas list, so it stays null, and they hold no food data.
     */
    public MealOptionItem() {
        typeContent = HEADER_TYPE;
        ordem = 999;
    }

    // Swaps the food data of this item with the given alternative
    public void changeToAlternative(MealOptionItem mo) {

        // Every old value is read into a local before any field is written. Writing first would
        // overwrite this item's data before it could be copied to mo.
        int oldId = id;
        int oldIdExtra = idExtra;
        String oldDescricao = descricao;
        String oldQuantidade = quantidade;
        String oldUnidades = unidadesAbreviatura;
        String oldUnidadesAux = unidadesAbreviaturaAux;
        String oldUnidadesDescricao = unidadesDescricao;
        String oldUnidadesDescricaoAux = unidadesDescricaoAux;
        String oldCalorias = calorias;
        Integer oldChoosenDosage = choosenDosage;
        Integer oldIdDosagemAlimentos = idDosagemAlimentos;
        String oldQuantidadeRegRec = quantidadeRegRec;
        Integer oldByUser = byUser;

        int newid = mo.id;
        int newIdExtra = mo.idExtra;
        String newDescricao = mo.descricao;
        String newQuantidade = mo.quantidade;
        String newUnidades = mo.unidadesAbreviatura;
        String newUnidadesAux = mo.unidadesAbreviaturaAux;
        String newUnidadesDescricao = mo.unidadesDescricao;
        String newUnidadesDescricaoAux = mo.unidadesDescricaoAux;
        String newCalorias = mo.calorias;
        Integer newChoosenDosage = mo.choosenDosage;
        Integer newIdDosagemAlimentos = mo.idDosagemAlimentos;
        String newQuantidadeRegRec = mo.quantidadeRegRec;
        Integer newByUser = mo.byUser;

        // Fields not swapped stay with their object: type, idUnidades, mainId, ordem,
        // fk_idListaEquivalentes, alternativas, finished, colapsed, imgUrl, tempReg,
        // finishedRegist and finishedUnidade. Example: if this item is rice with id 5 and mo is
        // pasta with id 8, afterwards this holds id 8 and pasta's text and mo holds id 5 and
        // rice's text, while each keeps its own ordem.
        id = newid;
        idExtra = newIdExtra;
        descricao = newDescricao;
        quantidade = newQuantidade;
        unidadesAbreviatura = newUnidades;
        unidadesAbreviaturaAux = newUnidadesAux;
        unidadesDescricao = newUnidadesDescricao;
        unidadesDescricaoAux = newUnidadesDescricaoAux;
        calorias = newCalorias;
        choosenDosage = newChoosenDosage;
        idDosagemAlimentos = newIdDosagemAlimentos;
        quantidadeRegRec = newQuantidadeRegRec;
        byUser = newByUser;


        // mo receives this item's earlier values, so calling again with the same mo swaps the food
        // data back.
        mo.id = oldId;
        mo.idExtra = oldIdExtra;
        mo.descricao = oldDescricao;
        mo.quantidade = oldQuantidade;
        mo.unidadesAbreviatura = oldUnidades;
        mo.unidadesAbreviaturaAux = oldUnidadesAux;
        mo.unidadesDescricao = oldUnidadesDescricao;
        mo.unidadesDescricaoAux = oldUnidadesDescricaoAux;
        mo.calorias = oldCalorias;
        mo.choosenDosage = oldChoosenDosage;
        mo.idDosagemAlimentos = oldIdDosagemAlimentos;
        mo.quantidadeRegRec = oldQuantidadeRegRec;
        mo.byUser = oldByUser;
    }

    @Override
    public int compareTo(MealOptionItem o) {
        // Sorts ascending by ordem, so items left at 999 come after any with a lower ordem. Equal
        // ordem compares as 0, so a stable sort such as Collections.sort keeps their insertion
        // order.
        if (this.ordem < o.ordem)
            return -1;
        else if (this.ordem == o.ordem)
            return 0;
        else
            return 1;
    }
}
