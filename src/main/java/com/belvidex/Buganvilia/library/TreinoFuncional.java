/*
 * Specialises SubPlanoTreino for an exercise described by text values for series, load, time, rest
 * interval and repetitions. It also keeps the agonist muscle and two registered values. The common
 * fields go to the parent constructor, and clone rebuilds a new entry from these values.
 */
package com.belvidex.Buganvilia.library;

public class TreinoFuncional extends SubPlanoTreino {
    /**
     * This String field hides the inherited Integer series, so getSeries and setSeries here never
     * touch the parent's counter.
     */
    private String series;
    private String carga;
    private String tempo;
    private String intervalo;
    private String repeticoes;
    public int idMusculoAgonista;
    /**
     * Final, so unlike the other fields it has no setter and can only be set in the constructor.
     */
    private final String musculoAgonista;
    private String regCarga;
    private String regRepeticoes;

    /**
     * The parameters come in the order carga, reps, intervalo, which differs from the field order;
     * clone passes its arguments in this same order.
     */
    public TreinoFuncional(String plano, String nome, String sequencia, String series, String carga, String reps, String intervalo, String especificacao, String idExercicio, int idMusculoAgonista, String musculoAgonista, String tempo, String observacoes, String regCarga, String regRepeticoes) {
        super(plano, nome, sequencia, especificacao, idExercicio, observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = reps;
        this.intervalo = intervalo;
        this.idMusculoAgonista = idMusculoAgonista;
        this.musculoAgonista = musculoAgonista;
        this.tempo = tempo;
        this.regCarga = regCarga;
        this.regRepeticoes = regRepeticoes;
    }



    public String getSeries() {
        return series;
    }

    public String getCarga() {
        return carga;
    }

    public String getRepeticoes() {
        return repeticoes;
    }

    public String getIntervalo() {
        return intervalo;
    }

    public String getTempo() {
        return tempo;
    }

    public String getMusculoAgonista() {
        return musculoAgonista;
    }

    public String getRegRepeticoes() {
        return regRepeticoes;
    }

    public String getRegCarga() {
        return regCarga;
    }

    public void setRegCarga(String regCarga) {
        this.regCarga = regCarga;
    }

    public void setRegRepeticoes(String regRepeticoes) {
        this.regRepeticoes = regRepeticoes;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setCarga(String carga) {
        this.carga = carga;
    }

    public void setRepeticoes(String repeticoes) {
        this.repeticoes = repeticoes;
    }

    public void setIntervalo(String intervalo) {
        this.intervalo = intervalo;
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
    }

    @Override
    public TreinoFuncional clone() {
        // Copies only what the constructor takes. Inherited state such as currentSerie,
        // finishSeries, lastRecord, finalizado, id_planoTreino, video and the view references goes
        // back to its defaults in the copy, and the string values are shared.
        return new TreinoFuncional(super.getPlano(), super.getNome(), super.getSequencia(), getSeries(), getCarga(), getRepeticoes(), getIntervalo(), super.getEspecificacao(), super.getIdExercicio(), idMusculoAgonista, getMusculoAgonista(), getTempo(), super.getObservacoes(), getRegCarga(), getRegRepeticoes());
    }
}
