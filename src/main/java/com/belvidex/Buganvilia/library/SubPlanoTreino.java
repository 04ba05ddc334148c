/*
 * Models one entry of a training plan, either a header row or an exercise row, as told by
 * typeContent. The six-argument constructor fills the exercise text fields and creates an empty
 * record list. The three-argument one sets only the plan id, the type and numEsquema, and leaves
 * those other fields null. Instances also carry mutable progress state (current series, finished
 * series, set rounds) and Android view references, so one object holds both the plan data and its
 * screen state. Entries sort numerically by sequencia, and each subclass must supply its own
 * clone.
 */
package com.belvidex.Buganvilia.library;

import android.widget.ImageView;
import android.widget.TextView;

import com.belvidex.Buganvilia.trainningplan.CustomExerciseHolder;
import com.belvidex.Buganvilia.trainningplan.TrainPlanUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

/**
 * Extends java.util.Observable, so observers can be registered on an entry; they are notified only
 * when a caller invokes setChanged and notifyObservers.
 */
public abstract class SubPlanoTreino extends Observable implements Comparable<SubPlanoTreino> {
    public Integer id_planoTreino;
    public Integer id_planoExercicio;
    public static final Integer HEADER_TYPE = 0;
    public static final Integer CONTENT_TYPE = 1;
    /**
     * Defaults to CONTENT_TYPE; the three-argument constructor overwrites it with its argument.
     */
    public Integer typeContent = CONTENT_TYPE;
    private String plano;
    private String nome;
    private String sequencia;
    private String especificacao;
    private String observacoes;
    private String idExercicio;
    /**
     * Stays null for entries made by the three-argument constructor until addLastRecord first
     * runs, so getLastRecord may return null.
     */
    private ArrayList<Record> lastRecord;
    private String video;
    private boolean colapsed = true;
    private Boolean finalizado = false;
    /**
     * These view and timer references are not set by any constructor, so they stay null until a
     * caller assigns them.
     */
    public TrainPlanUtilities.TimerClass timerClass;
    public TextView textViewTimeRest;
    public ImageView imageViewPlayRest;
    public CustomExerciseHolder holder;

    /**
     * Starts at -1, outside the range of the series counters below, which start at 1.
     */
    public int changedSeries = -1;
    public Integer currentSerie = 1;
    public Integer series = 1;
    public Integer originalSeries = 1;
    public Integer newSeries = 1;
    public ArrayList<Integer> finishSeries = new ArrayList<>();
    public ArrayList<GrupoMuscular> grupoMusculares = new ArrayList<>();
    public String ultimaAlteracaoMedia = "default";
    public String numeroMaqNew = "0";
    public String descricaoFase = "", descricaoFaseAux = "";
    public String numEsquema;
    public Boolean finishExerciseAutomatic = false;

    //IMPLEMENTATION OF SUBSETS
    public ArrayList<SubPlanoTreino> setExercises = new ArrayList<>();

    public HashMap<Integer, Integer> setRoundDurationTimer = new HashMap<>();
    public HashMap<Integer, Integer> setRoundPosition = new HashMap<>();
    public ArrayList<Integer> setFinishedRounds = new ArrayList<>();

    /**
     * Both runningRound and originalSet start null and are left for callers to assign.
     */
    public Integer runningRound = null;
    public SubPlanoTreino originalSet = null;

    public SubPlanoTreino(String plano, String nome, String sequencia, String especificacao, String idExercicio, String observacoes) {
        this.plano = plano;
        this.nome = nome;
        this.sequencia = sequencia;
        this.especificacao = especificacao;
        this.observacoes = observacoes;
        this.idExercicio = idExercicio;
        lastRecord = new ArrayList<>();
    }

    public SubPlanoTreino(Integer typeContent, int id_planoTreino, String numEsquema) {
        this.id_planoTreino = id_planoTreino;
        this.typeContent = typeContent;
        this.numEsquema = numEsquema;
    }

    public ArrayList<Record> getLastRecord() {
        return lastRecord;
    }

    public void addLastRecord(Record lastRecord) {
        // Creates the list on demand because the three-argument constructor never does, so adding
        // a record to a header entry does not throw NullPointerException.
        if (this.lastRecord == null)
            this.lastRecord = new ArrayList<>();
        this.lastRecord.add(lastRecord);
    }

    public String getPlano() {
        return plano;
    }

    public String getNome() {
        return nome;
    }

    public String getSequencia() {
        return sequencia;
    }

    public String getEspecificacao() {
        return especificacao;
    }

    public String getObservacoes() {
        return observacoes;
    }

    public String getIdExercicio() {
        return idExercicio;
    }

    public void setObservacoes(String observacoes) {
        this.observacoes = observacoes;
    }

    public boolean isColapsed() {
        return colapsed;
    }

    public void setColapsed(boolean colapsed) {
        this.colapsed = colapsed;
    }

    public String getVideo() {
        return video;
    }

    public void setId_planoExercicio(Integer id_planoExercicio) {
        this.id_planoExercicio = id_planoExercicio;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setSequencia(String sequencia) {
        this.sequencia = sequencia;
    }

    public Boolean getFinalizado() {
        return finalizado;
    }

    public void setFinalizado(Boolean finalizado) {
        this.finalizado = finalizado;
    }

    @Override
    public int compareTo(SubPlanoTreino o) {
        // Compares sequencia as numbers, not text: "9" against "10" gives 9 < 10, so "9" sorts
        // first, where string order would put "10" first. A null or non-numeric sequencia on
        // either side makes Integer.parseInt throw NumberFormatException, which entries built
        // without a sequencia would hit.
        return Integer.compare(Integer.parseInt(this.sequencia), Integer.parseInt(o.sequencia));
    }

    /**
     * Redeclares Object.clone as public with a covariant return type; the class does not implement
     * Cloneable, so subclasses build the copy themselves.
     */
    @Override
    public abstract SubPlanoTreino clone();

    public static class Record {
        /**
         * Holds one registered value for a series; selectedToRegist has no initializer and starts
         * null, unlike the two flags after it, which start false.
         */
        public Integer id, idRelacaoEvolucaoGruposTreino, serie, fk_idClientesHistoricoTreinosAtividadesGrupo, sequencia, idEvolucoesTreino;
        public String registo, descricao, iconName, abreviatura, registoSaved;
        public Boolean selectedToRegist, editedAndNotSaved = false, selectedToRegistChanged = false;

        public Record(Integer id, Integer idRelacaoEvolucaoGruposTreino, String registo, Integer idEvolucoesTreino, String descricao, String iconName, String abreviatura, Integer serie, Integer fk_idClientesHistoricoTreinosAtividadesGrupo, Integer sequencia) {
            this.id = id;
            this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
            this.registo = registo;
            this.idEvolucoesTreino = idEvolucoesTreino;
            this.descricao = descricao;
            this.iconName = iconName;
            this.abreviatura = abreviatura;
            this.serie = serie;
            this.fk_idClientesHistoricoTreinosAtividadesGrupo = fk_idClientesHistoricoTreinosAtividadesGrupo;
            this.sequencia = sequencia;
        }
    }

    public static class GrupoMuscular {
        public int idGruposMusculares;
        public String descricao;
        public String tag;

        public GrupoMuscular(int idGruposMusculares, String descricao, String tag) {
            this.idGruposMusculares = idGruposMusculares;
            this.descricao = descricao;
            this.tag = tag;
        }
    }

}
