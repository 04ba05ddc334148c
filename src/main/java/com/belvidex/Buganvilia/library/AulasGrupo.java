/*
 * Training-plan entry built on SubPlanoTreino that adds fixed session details such as weekday,
 * hour, duration, calories, location, staff and capacity. Only diaSemana has a getter. clone
 * rebuilds the object through the constructor and then copies temDiaSemana, the one field the
 * constructor does not set.
 */
package com.belvidex.Buganvilia.library;

public class AulasGrupo extends SubPlanoTreino {
    private final String diaSemana;
    private final String hora;
    private final String duracao;
    private final String gastoCalorico;
    private final String localAtividade;
    private final String nickname;
    private final String numFuncionario;
    private final String descricaoBreve;
    private final String code;
    private final String lotacaoTotal;
    /**
     * Public, mutable and not a constructor argument, so every new instance starts at 1 until a
     * caller changes it.
     */
    public Integer temDiaSemana = 1;

    public AulasGrupo(String plano, String nome, String sequencia, String diaSemana, String hora, String duracao, String gastoCalorico, String localAtividade, String nickname,
                      String numFuncionario, String descricaoBreve, String code, String lotacaoTotal, String especificacao, String idExercicio, String observacoes) {
        super(plano, nome, sequencia, especificacao, idExercicio, observacoes);
        this.diaSemana = diaSemana;
        this.hora = hora;
        this.duracao = duracao;
        this.gastoCalorico = gastoCalorico;
        this.localAtividade = localAtividade;
        this.nickname = nickname;
        this.numFuncionario = numFuncionario;
        this.descricaoBreve = descricaoBreve;
        this.code = code;
        this.lotacaoTotal = lotacaoTotal;
    }

    public String getdiaSemana() {
        return diaSemana;
    }

    @Override
    public AulasGrupo clone() {
        AulasGrupo aulasGrupo = new AulasGrupo(super.getPlano(), super.getNome(), super.getSequencia(), diaSemana, hora, duracao, gastoCalorico, localAtividade, nickname, numFuncionario,
                descricaoBreve, code, lotacaoTotal, super.getEspecificacao(), super.getIdExercicio(), super.getObservacoes());
        // Without this copy the clone would reset temDiaSemana to 1 and lose a value a caller had
        // changed.
        aulasGrupo.temDiaSemana = temDiaSemana;
        return aulasGrupo;
    }
}
