/*
 * Training-plan entry built on SubPlanoTreino that adds editable series and tempo values plus
 * idMusculoAgonista and a fixed musculoAgonista. clone passes the inherited values and its own
 * current fields to the constructor to make an independent copy.
 */
package com.belvidex.Buganvilia.library;

public class Alongamentos extends SubPlanoTreino {
    private String series;
    private String tempo;
    public int idMusculoAgonista;
    /**
     * Final and without a getter; it is read only when clone passes it on.
     */
    private final String musculoAgonista;

    public Alongamentos(String plano, String nome, String sequencia, String series, String tempo, String especificacao, String idExercicio, int idMusculoAgonista, String musculoAgonista, String observacoes) {
        super(plano, nome, sequencia, especificacao, idExercicio, observacoes);
        this.series = series;
        this.tempo = tempo;
        this.idMusculoAgonista = idMusculoAgonista;
        this.musculoAgonista = musculoAgonista;
    }

    public String getSeries() {
        return series;
    }

    public String getTempo() {
        return tempo;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
    }

    @Override
    public Alongamentos clone() {
        // Copies series and tempo through their getters, so setter changes made before cloning
        // carry over.
        return new Alongamentos(super.getPlano(), super.getNome(), super.getSequencia(), getSeries(), getTempo(), super.getEspecificacao(), super.getIdExercicio(), idMusculoAgonista, musculoAgonista, super.getObservacoes());
    }
}
