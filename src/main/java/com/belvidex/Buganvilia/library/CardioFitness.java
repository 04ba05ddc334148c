/*
 * Training-plan entry built on SubPlanoTreino with editable tempo, velocidade, inclinacaoNivel and
 * FCT values. It also holds three fixed values, regDistancia, regCalorias and regFC, which are set
 * only through the constructor. clone builds a new instance from the inherited fields, the current
 * editable values and the fixed ones.
 */
package com.belvidex.Buganvilia.library;

public class CardioFitness extends SubPlanoTreino {
    private String tempo;
    private String velocidade;
    private String inclinacaoNivel;
    private String FCT;
    /**
     * These three fields are final, have no getters and are read only by clone.
     */
    private final String regDistancia;
    private final String regCalorias;
    private final String regFC;

    public CardioFitness(String plano, String nome, String sequencia, String tempo, String velocidade, String inclinacaoNivel, String FCT, String especificacao, String idExercicio, String observacoes,
                         String regDistancia, String regCalorias, String regFC) {
        super(plano, nome, sequencia, especificacao, idExercicio, observacoes);
        this.tempo = tempo;
        this.velocidade = velocidade;
        this.inclinacaoNivel = inclinacaoNivel;
        this.FCT = FCT;
        this.regDistancia = regDistancia;
        this.regCalorias = regCalorias;
        this.regFC = regFC;
    }

    public String getTempo() {
        return tempo;
    }

    public String getVelocidade() {
        return velocidade;
    }

    public String getInclinacaoNivel() {
        return inclinacaoNivel;
    }

    public String getFCT() {
        return FCT;
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
    }

    public void setVelocidade(String velocidade) {
        this.velocidade = velocidade;
    }

    /**
     * This setter is named setInclinacaiNivel and assigns inclinacaoNivel; callers must use the
     * name as spelled.
     */
    public void setInclinacaiNivel(String inclinacaoNivel) {
        this.inclinacaoNivel = inclinacaoNivel;
    }

    public void setFCT(String FCT) {
        this.FCT = FCT;
    }

    @Override
    public CardioFitness clone() {
        // Reads the editable values through their getters, so changes made by the setters carry
        // over to the copy.
        return new CardioFitness(super.getPlano(), super.getNome(), super.getSequencia(), getTempo(), getVelocidade(), getInclinacaoNivel(), getFCT(), super.getEspecificacao(), super.getIdExercicio(), super.getObservacoes(),
                regDistancia, regCalorias, regFC);
    }
}
