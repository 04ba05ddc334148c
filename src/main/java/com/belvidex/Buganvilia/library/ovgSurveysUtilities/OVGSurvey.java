/*
 * Pairs a survey id with the key that OVGSurveyDialog matches to decide which queued survey to
 * show.
 */
package com.belvidex.Buganvilia.library.ovgSurveysUtilities;

public class OVGSurvey {

    int idQuestionariosOVG;
    int fk_idAberturaQuestionarioOVG;

    public OVGSurvey(int idQuestionariosOVG, int fk_idAberturaQuestionarioOVG) {
        this.idQuestionariosOVG = idQuestionariosOVG;
        this.fk_idAberturaQuestionarioOVG = fk_idAberturaQuestionarioOVG;
    }
}
