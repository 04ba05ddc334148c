/*
 * Holds one exercise entry of a training plan. The plan fields shared by all entries go to
 * SubPlanoTreino, and this subclass adds a group id, a link, a group description and a list of
 * prescription parameters. Parameters are appended through addParam after construction, in call
 * order, and duplicates are kept.
 */
package com.belvidex.Buganvilia.library;

import java.util.ArrayList;

/**
 * Classe que vai conter a lógica de um Exercicio. Ex: Flexões, Abdominais, etc
 */
public class Exercicio extends SubPlanoTreino {

    public ArrayList<PrescriptionParam> params = new ArrayList<>();
    public Integer idGruposPlanoTreino;
    public String url;
    public String descGrupo;

    public Exercicio(final String plano, final String nome, final String sequencia, final String especificacao, final String idExercicio, final String observacoes, final Integer idGruposPlanoTreino,
              final String url, String descGrupo) {
        super(plano, nome, sequencia, especificacao, idExercicio, observacoes);
        this.idGruposPlanoTreino = idGruposPlanoTreino;
        this.url = url;
        this.descGrupo = descGrupo;
    }

    public void addParam(PrescriptionParam param) {
        this.params.add(param);
    }

    @Override
    public SubPlanoTreino clone() {
        // Builds a new Exercicio from the same field values; the copy starts with its own empty
        // params list.
        return new Exercicio(super.getPlano(), super.getNome(), super.getSequencia(), super.getEspecificacao(), super.getIdExercicio(), super.getObservacoes(), idGruposPlanoTreino, url, descGrupo);
    }

    public static class PrescriptionParam {

        public String tag;
        public String desc;
        public String value;

        public PrescriptionParam(String tag, String desc, String value) {
            this.tag = tag;
            this.desc = desc;
            this.value = value;
        }
    }
}
