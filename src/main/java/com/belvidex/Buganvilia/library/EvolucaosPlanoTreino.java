/*
 * Plain record of public, mutable fields, filled by one of two constructors and with no behaviour
 * of its own.
 */
package com.belvidex.Buganvilia.library;

public class EvolucaosPlanoTreino {

    public Integer idRelacaoEvolucaoGruposTreino;
    public Integer idGruposPlanoTreino;
    public String descricaoGrupoTreino;
    public String chartIndex;
    public Integer idEvolucoesTreino;
    public String descricaoEvolucao;
    public String iconName;
    public String abreviatura;
    public String tipoResposta;
    public String regex;
    public String resposta;

    /**
     * The full form sets every field except resposta, which stays null.
     */
    public EvolucaosPlanoTreino(Integer idRelacaoEvolucaoGruposTreino,Integer idGruposPlanoTreino, String descricaoGrupoTreino,String chartIndex, Integer idEvolucoesTreino, String descricaoEvolucao, String iconName, String abreviatura, String tipoResposta, String regex) {
        this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
        this.idGruposPlanoTreino = idGruposPlanoTreino;
        this.descricaoGrupoTreino = descricaoGrupoTreino;
        this.chartIndex = chartIndex;
        this.idEvolucoesTreino = idEvolucoesTreino;
        this.descricaoEvolucao = descricaoEvolucao;
        this.iconName = iconName;
        this.abreviatura = abreviatura;
        this.tipoResposta = tipoResposta;
        this.regex = regex;
    }

    /**
     * The short form sets only the evolution fields and starts resposta as an empty string; the
     * two group ids, descricaoGrupoTreino, chartIndex and iconName stay null.
     */
    public EvolucaosPlanoTreino(Integer idEvolucoesTreino,String descricaoEvolucao, String abreviatura,String tipoResposta,String regex) {
        this.idEvolucoesTreino = idEvolucoesTreino;
        this.descricaoEvolucao = descricaoEvolucao;
        this.abreviatura = abreviatura;
        this.tipoResposta = tipoResposta;
        this.regex = regex;
        this.resposta = "";
    }
}
