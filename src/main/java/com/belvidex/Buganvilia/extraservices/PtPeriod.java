/*
 * Holds one row of a list of session periods: either a header marker (no-arg constructor) or a
 * period with identifiers, start/end date strings and counters. Sorting puts headers first and
 * orders periods newest first, by start date and then by end date.
 */
package com.belvidex.Buganvilia.extraservices;

import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PtPeriod implements Comparable<PtPeriod> {

    /**
     * Row kinds. The field default is CONTENT_TYPE, and each constructor then sets the kind
     * explicitly.
     */
    protected static int HEADER_TYPE = 0;
    protected static int CONTENT_TYPE = 1;

    public Integer idClientesPeriodosSessoes;
    public String dataInicial;
    public String dataFinal;
    public Integer active;
    public Integer fk_idTipoPeriodoReserva;
    public Integer totalSessions = 0;
    public Integer totalReservations = 0;
    public Integer totalInactive = 0;
    public Integer numTotalPagamentos = 1;
    protected int type = CONTENT_TYPE;

    /**
     * Header rows carry no dates, so compareTo must never parse them.
     */
    public PtPeriod() {
        type = HEADER_TYPE;
    }

    public PtPeriod(Integer idClientesPeriodosSessoes, String dataInicial, String dataFinal, Integer active, Integer fk_idTipoPeriodoReserva, Integer numTotalPagamentos) {
        type = CONTENT_TYPE;

        this.idClientesPeriodosSessoes = idClientesPeriodosSessoes;
        this.dataInicial = dataInicial;
        this.dataFinal = dataFinal;
        this.active = active;
        this.fk_idTipoPeriodoReserva = fk_idTipoPeriodoReserva;
        this.numTotalPagamentos = numTotalPagamentos;
    }

    /**
     * Headers sort before everything. When two headers meet, the first check returns -1 whichever
     * side is asked. Only two content rows reach date parsing.
     */
    public int compareTo(PtPeriod other) {
        if ( type != PtPeriod.CONTENT_TYPE ) {
            return -1;
        }
        if ( other.type != PtPeriod.CONTENT_TYPE ) {
            return 1;
        }
        Date dataInicial;
        Date dataInicial2;
        Date dataFinal;
        Date dataFinal2;
        // Both date strings must be in yyyy-MM-dd form. A new formatter is built on every
        // comparison.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        try {
            dataInicial = dateFormat.parse(this.dataInicial);
            dataInicial2 = dateFormat.parse(other.dataInicial);
            dataFinal = dateFormat.parse(this.dataFinal);
            dataFinal2 = dateFormat.parse(other.dataFinal);
        } catch(ParseException e) {
            // If any of the four strings fails to parse, all four fall back to the current time,
            // so the result then depends only on the clock.
            dataInicial = new Date();
            dataInicial2 = new Date();
            dataFinal = new Date();
            dataFinal2 = new Date();
        }
        // Descending order: if this start is earlier than the other's, the result is 1, so this
        // row sorts after it. Equal starts fall through to the same test on end dates.
        if (dataInicial.before(dataInicial2)) {
            return 1;
        }
        else if (dataInicial.after(dataInicial2)) {
            return -1;
        }
        else {
            if (dataFinal.before(dataFinal2)) {
                return 1;
            }
            else if (dataFinal.after(dataFinal2)) {
                return -1;
            }
            else {
                return 0;
            }
        }
    }

}
