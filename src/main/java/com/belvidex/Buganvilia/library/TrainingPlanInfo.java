/*
 * Carries the summary of one training plan, such as trainer, dates, goal, body measures and
 * training method. It also holds list-display flags such as read, expired, edited and
 * checked-for-delete. Because it implements Serializable it can be written or passed as a whole,
 * so any field added must also be serializable.
 */
package com.belvidex.Buganvilia.library;

import java.io.Serializable;

public class TrainingPlanInfo implements Serializable {
    public Integer id_planoTreino;
    public Integer idTipoPlanoTreino;
    public String professor;
    /**
     * This is an Integer here, while SubPlanoTreino keeps numEsquema as a String, so values moved
     * between them need conversion.
     */
    public Integer numEsquema;
    public String nomePlano;
    public String objectivo;
    public Integer fk_idObjectivo;
    public String inicio;
    public String fim;
    public Integer frequencia;
    public Integer peso;
    public Integer altura;
    public String metodoTreino;
    public String modoAplicacao;
    public String tipoTrabalhoMuscular;
    public String intensidade;
    public String observacoes;
    public boolean lido;
    public boolean expirado;
    public Integer imgResource;
    public String linkImg;
    public boolean editado;
    /**
     * The display-state fields from here down have defaults and are not set by either constructor.
     */
    public int position = 0;
    public boolean exp = false;
    public boolean checkedForDelete = false;
    public boolean insertActiveLabel = false;
    public boolean insertDeActiveLabel = false;
    public String descricaoTipoPlano = null;
    public String message = "";

    public TrainingPlanInfo(Integer id_planoTreino, Integer idTipoPlanoTreino, String professor, Integer numEsquema, String nomePlano, String objectivo, Integer fk_idObjectivo, String inicio, String fim, Integer frequencia, Integer peso, Integer altura, String metodoTreino, String modoAplicacao, String tipoTrabalhoMuscular, String intensidade, String observacoes, boolean lido) {
        this.id_planoTreino = id_planoTreino;
        this.idTipoPlanoTreino = idTipoPlanoTreino;
        this.professor = professor;
        this.numEsquema = numEsquema;
        this.nomePlano = nomePlano;
        this.objectivo = objectivo;
        this.fk_idObjectivo = fk_idObjectivo;
        this.inicio = inicio;
        this.fim = fim;
        this.frequencia = frequencia;
        this.peso = peso;
        this.altura = altura;
        this.metodoTreino = metodoTreino;
        this.modoAplicacao = modoAplicacao;
        this.tipoTrabalhoMuscular = tipoTrabalhoMuscular;
        this.intensidade = intensidade;
        this.observacoes = observacoes;
        this.lido = lido;
    }


    /**
     * Sets only objectivo; every other reference field stays null and the booleans stay false, so
     * callers must not unbox fields such as frequencia or peso from an instance made this way.
     */
    public TrainingPlanInfo(String objectivo) {
        this.objectivo = objectivo;
    }
}
