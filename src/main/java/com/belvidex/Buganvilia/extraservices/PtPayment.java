/*
 * Holds one session payment or reservation record with its dates kept as strings, and orders
 * records by registration date, then by session date. The three constructors fill different
 * subsets of the fields. The two shorter ones copy the session date into the registration date and
 * set dataInativacao to the text "null".
 */
package com.belvidex.Buganvilia.extraservices;

import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PtPayment implements Comparable<PtPayment>{
    public Integer idPagamentoSessoes;
    /**
     * These defaults apply whenever a constructor does not set the field; the first constructor
     * never sets idOpcoesReserva, fk_idTiposReserva or descricaoOpcaoReserva.
     */
    public Integer idOpcoesReserva = 0;
    public Integer fk_idClientesPeriodosSessoes;
    public Integer fk_idTiposReserva = 0;
    public Integer duracao;
    public Integer numFuncionarioAtribuidorSessao;
    public String dataRegisto;
    public String estado;
    public String dataSessao;
    public Integer idProfSessao;
    public String profSessao;
    public String dataInativacao;
    public Integer transation;
    public String descricaoOpcaoReserva;
    public String previousPeriod = null;
    public String sentTo = null;
    public Integer fk_idOrigemReservas = 0;
    public String origemReserva = "";


    /**
     * Full constructor; previousPeriod and sentTo take whatever is passed, including null.
     */
    public PtPayment(Integer idPagamentoSessoes, Integer fk_idClientesPeriodosSessoes, Integer duracao,
                     Integer numFuncionarioAtribuidorSessao, String dataRegisto, String estado,
                     String dataSessao, Integer idProfSessao, String profSessao, String dataInativacao, Integer transation, String previousPeriod, String sentTo, Integer fk_idOrigemReservas, String origemReserva) {
        this.idPagamentoSessoes = idPagamentoSessoes;
        this.fk_idClientesPeriodosSessoes = fk_idClientesPeriodosSessoes;
        this.duracao = duracao;
        this.numFuncionarioAtribuidorSessao = numFuncionarioAtribuidorSessao;
        this.dataRegisto = dataRegisto;
        this.estado = estado;
        this.dataSessao = dataSessao;
        this.idProfSessao = idProfSessao;
        this.profSessao = profSessao;
        this.dataInativacao = dataInativacao;
        this.transation = transation;
        this.previousPeriod = previousPeriod;
        this.fk_idOrigemReservas = fk_idOrigemReservas;
        this.sentTo = sentTo;
        this.origemReserva = origemReserva;
    }

    public PtPayment(Integer duracao,
                     Integer numFuncionarioAtribuidorSessao, Integer idProfSessao, String estado,
                     String profSessao, String dataSessao, Integer fk_idOrigemReservas) {
        this.duracao = duracao;
        this.numFuncionarioAtribuidorSessao = numFuncionarioAtribuidorSessao;
        this.idProfSessao = idProfSessao;
        this.estado = estado;
        this.profSessao = profSessao;
        this.dataSessao = dataSessao;
        this.dataRegisto = dataSessao;
        this.fk_idOrigemReservas = fk_idOrigemReservas;
        // This is the four-letter text "null", not a null reference.
        dataInativacao = "null";
    }

    /**
     * Like the previous constructor, but it takes an id and option description instead of a
     * duration, so duracao stays null.
     */
    public PtPayment(Integer idPagamentoSessoes, String descricaoOpcaoReserva,
                     Integer numFuncionarioAtribuidorSessao, Integer idProfSessao, String estado,
                     String profSessao, String dataSessao, Integer fk_idOrigemReservas) {
        this.idPagamentoSessoes = idPagamentoSessoes;
        this.descricaoOpcaoReserva = descricaoOpcaoReserva;
        this.numFuncionarioAtribuidorSessao = numFuncionarioAtribuidorSessao;
        this.idProfSessao = idProfSessao;
        this.estado = estado;
        this.profSessao = profSessao;
        this.dataSessao = dataSessao;
        this.dataRegisto = dataSessao;
        this.fk_idOrigemReservas = fk_idOrigemReservas;
        dataInativacao = "null";
    }


    @Override
    public int compareTo(PtPayment item) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VirtualGymMainLoginActivity.getMyLocale());
        Date date1;
        try {
            date1 = dateFormat.parse(this.dataRegisto);
        } catch (ParseException e) {
            // Any date that fails to parse, including a date-only string, is replaced by the
            // current time. Such records therefore compare as newest, and the result can vary
            // between calls.
            date1 = new Date();
        }
        Date date2;
        try {
            date2 = dateFormat.parse(this.dataSessao);
        } catch (ParseException e) {
            date2 = new Date();
        }
        Date date3;
        try {
            date3 = dateFormat.parse(item.dataRegisto);
        } catch (ParseException e) {
            date3 = new Date();
        }
        Date date4;
        try {
            date4 = dateFormat.parse(item.dataSessao);
        } catch (ParseException e) {
            date4 = new Date();
        }

        if (date1.after(date3)) {
            return 1;
        } else if (date1.before(date3)) {
            return -1;
        } else if (date2.before(date4)) {
            return 1;
        } else if (date2.after(date4)) {
            return -1;
        }
        return 0;
    }

}
