/*
 * Holds one exercise category as three public fields, an integer id, a description and a color
 * string, all filled by the constructor.
 */
package com.belvidex.Buganvilia.trainningplan;

public class CategoriaExercicio {
    public Integer idGruposPlanoTreino;
    public String descricaoGrupoTreino;
    public String color;
    public CategoriaExercicio(Integer idGruposPlanoTreino, String descricaoGrupoTreino, String color){
        this.idGruposPlanoTreino = idGruposPlanoTreino;
        this.descricaoGrupoTreino = descricaoGrupoTreino;
        this.color = color;
    }
}
