/*
 * Holds one strength-training exercise in a training plan. The plan name, exercise name, order,
 * specification, link and notes are passed to SubPlanoTreino, and this class keeps the exercise's
 * own prescription values as strings. The series, load, repetitions, interval and the two load
 * records can be changed after construction. The agonist muscle name, the stretching exercise id
 * and the machine number are final.
 */
package com.belvidex.Buganvilia.library;

public class Musculacao extends SubPlanoTreino {
    private String series;
    private String carga;
    private String intervalo;
    private String repeticoes;
    private final String musculoAgonista;
    private final String idExercicioAlongamento;
    private final String numeroMaq;
    private String regCarga;
    private String regCargaRM;
    /**
     * Public and mutable, while the agonist muscle name next to it is final, so callers can change
     * the id without the name changing with it.
     */
    public int idMusculoAgonista;

    /**
     * Stores every argument as given, with no checks. repeticoes comes before intervalo in this
     * argument list, although the fields are declared the other way round.
     */
    public Musculacao(String plano, String nome, String sequencia, String series, String carga, String repeticoes, String intervalo, String especificacao, String link, int idMusculoAgonista,
                      String musculoAgonista, String idExercicioAlongamento, String numeroMaq, String observacoes, String regCarga, String regCargaRM) {
        super(plano, nome,sequencia, especificacao, link, observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;
        this.idMusculoAgonista = idMusculoAgonista;
        this.musculoAgonista = musculoAgonista;
        this.idExercicioAlongamento = idExercicioAlongamento;
        this.numeroMaq = numeroMaq;
        this.regCarga = regCarga;
        this.regCargaRM = regCargaRM;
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

    public String getMusculoAgonista() {
        return musculoAgonista;
    }

    public String getIdExercicioAlongamento() {
        return idExercicioAlongamento;
    }

    public String getNumeroMaquina() {
        return numeroMaq;
    }

    public String getRegCarga() {
        return regCarga;
    }

    public String getRegCargaRM() {
        return regCargaRM;
    }

    public void setRegCarga(String regCarga) {
        this.regCarga = regCarga;
    }

    public void setRegCargaRM(String regCargaRM) {
        this.regCargaRM = regCargaRM;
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

    /**
     * Builds a new Musculacao from the current getter values instead of calling Object.clone, so
     * the copy holds the same String instances, which cannot change.
     */
    @Override
    public Musculacao clone() {
        return new Musculacao(super.getPlano(), super.getNome(), super.getSequencia(), getSeries(), getCarga(), getRepeticoes(), getIntervalo(), super.getEspecificacao(), super.getIdExercicio(), idMusculoAgonista, getMusculoAgonista(),
                getIdExercicioAlongamento(), getNumeroMaquina(), super.getObservacoes(), getRegCarga(), getRegCargaRM());
    }
}
