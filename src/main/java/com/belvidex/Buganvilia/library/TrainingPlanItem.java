/*
 * Builds a tree of training plan rows: day or week nodes, tag or header nodes and exercise nodes,
 * each of which can hold child items in filhos. Every constructor creates empty filhos, materiais,
 * objectives and globalParameters lists, so these are never null after construction. Which other
 * fields are set depends on which constructor ran. Items sort by their numeric sequencia, and
 * per-series progress (series counts, finished series, last records) is kept on the item itself.
 */
package com.belvidex.Buganvilia.library;

import java.util.ArrayList;

public class TrainingPlanItem implements Comparable<TrainingPlanItem> {
    public Integer id, diaSemana, sequencia, series = 1, newSeries = 1, currentSerie = 1, originalSeries = 1, exerciseMainCategory, fk_idExercicios;
    public String tag, nome, especificacao, tipoPlano, observacoes, urlVideo, urlImage, valorPrescrito = "", fase;
    public ArrayList<TrainingPlanItem> filhos;
    public ArrayList<String> materiais;
    public ArrayList<Integer> objectives;
    public ArrayList<Integer> globalParameters;
    public Boolean lastSetElem = false, finalizado, colapsed = true, finishExerciseAutomatic = false;
    /**
     * Uses SubPlanoTreino.Record, not the nested Record type declared below.
     */
    public ArrayList<SubPlanoTreino.Record> lastRecord = new ArrayList<>();
    /**
     * Starts at 0 rather than null, and no constructor changes it.
     */
    public Integer fk_idConjuntosTreino = 0;
    public ArrayList<Integer> finishSeries = new ArrayList<>();

    //(Dia/Semana) ou (Tag/Cabecalho)
    public TrainingPlanItem(Integer id, String tag, String nome) {
        // The id argument is not stored here, so id, sequencia and diaSemana stay null for items
        // made this way.
        this.tag = tag;
        this.nome = nome;
        this.filhos = new ArrayList<>();
        this.materiais = new ArrayList<>();
        this.objectives = new ArrayList<>();
        this.globalParameters = new ArrayList<>();
    }

    /**
     * Only this constructor sets diaSemana; tag and sequencia stay null.
     */
    public TrainingPlanItem(Integer id, String nome, Integer diaSemana) {
        this.id = id;
        this.nome = nome;
        this.diaSemana = diaSemana;
        this.filhos = new ArrayList<>();
        this.materiais = new ArrayList<>();
        this.objectives = new ArrayList<>();
        this.globalParameters = new ArrayList<>();
    }

    /**
     * Like the three-argument tag constructor, this one does not store the id argument and leaves
     * sequencia null.
     */
    public TrainingPlanItem(Integer id, String tag, String nome, String tipoPlano) {
        this.tag = tag;
        this.nome = nome;
        this.tipoPlano = tipoPlano;
        this.filhos = new ArrayList<>();
        this.materiais = new ArrayList<>();
        this.objectives = new ArrayList<>();
        this.globalParameters = new ArrayList<>();
    }

    /**
     * This is the only constructor that sets finalizado; otherwise it stays null, because its
     * declaration has no initializer.
     */
    public TrainingPlanItem(Integer id, String tag, String nome, String tipoPlano, String fase, String especificacao, String urlVideo, String urlImage, String observacoes, Boolean finalizado, Integer exerciseMainCategory, Integer fk_idExercicios, Integer sequencia) {
        this.id = id;
        this.tag = tag;
        this.nome = nome;
        this.tipoPlano = tipoPlano;
        this.fase = fase;
        this.especificacao = especificacao;
        this.urlVideo = urlVideo;
        this.urlImage = urlImage;
        this.observacoes = observacoes;
        this.finalizado = finalizado;
        this.exerciseMainCategory = exerciseMainCategory;
        this.fk_idExercicios = fk_idExercicios;
        this.sequencia = sequencia;
        this.filhos = new ArrayList<>();
        this.materiais = new ArrayList<>();
        this.objectives = new ArrayList<>();
        this.globalParameters = new ArrayList<>();
    }

    @Override
    public int compareTo(TrainingPlanItem o) {
        // Unboxes both sequencia values, so comparing an item whose sequencia is null throws
        // NullPointerException; every constructor except the full one leaves sequencia null.
        return Integer.compare(this.sequencia, o.sequencia);
    }

    public static class Record {
        public Integer id, idRelacaoEvolucaoGruposTreino, serie, fk_idClientesHistoricoTreinosAtividadesGrupo, idEvolucoesTreino;
        public String registo, descricao, iconName, abreviatura, registoSaved;


        /**
         * Leaves serie and fk_idClientesHistoricoTreinosAtividadesGrupo null; the second
         * constructor sets all nine fields.
         */
        public Record(Integer id, Integer idRelacaoEvolucaoGruposTreino, String registo, Integer idEvolucoesTreino, String descricao, String iconName, String abreviatura) {
            this.id = id;
            this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
            this.registo = registo;
            this.idEvolucoesTreino = idEvolucoesTreino;
            this.descricao = descricao;
            this.iconName = iconName;
            this.abreviatura = abreviatura;
        }

        public Record(Integer id, Integer idRelacaoEvolucaoGruposTreino, String registo, Integer idEvolucoesTreino, String descricao, String iconName, String abreviatura, Integer serie, Integer fk_idClientesHistoricoTreinosAtividadesGrupo) {
            this.id = id;
            this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
            this.registo = registo;
            this.idEvolucoesTreino = idEvolucoesTreino;
            this.descricao = descricao;
            this.iconName = iconName;
            this.abreviatura = abreviatura;
            this.serie = serie;
            this.fk_idClientesHistoricoTreinosAtividadesGrupo = fk_idClientesHistoricoTreinosAtividadesGrupo;
        }
    }

}
