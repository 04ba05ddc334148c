/*
 * Holds one bookable time slot or booking as a plain serializable record whose public fields
 * callers read and write directly. Each constructor fills a different subset of fields, and the
 * rest keep the defaults declared below. The two static comparators sort lists of these records by
 * start time or by registration time.
 */
package com.alamkanak.weekview;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

public class Reservation implements Serializable {
    public int idReservation;
    public Calendar regist;
    public Calendar start;
    public Calendar end;
    public int idDuration;
    public int duration;
    public int state;
    public int id;
    public Calendar startOriginal;
    public Calendar endOriginal;
    public int color1 = 0;
    public int color2 = 0;

    public int idTarefas;

    /**
     * Frequency is kept as a string behind getFrequency and setFrequency and starts as "0".
     */
    private String mFrequency = "0";

    public String nickname = "";
    public Integer fk_idTarefas = null;

    public int nReservations = 0;
    /**
     * Counts start at zero and caps at 9999 unless a constructor that takes them is used.
     */
    public int maxReservations = 9999;
    public boolean definitive = true;

    public int nReservationsTotal = 0;
    public int maxReservationsTotal = 9999;
    public int idHorarioFuncionarios;
    public int statusTarefas = 2;
    public int fk_idStatusGlobalTarefas = 1;
    public int fk_idStatusConfirmacao = 3;
    public int podeConfirmarPresenca = 0;
    public int showWaitingListButton = 0;

    public int fk_numSocio;
    public int fk_numFuncionario;
    public int correctMenu;

    /**
     * Returns -1 when r1 starts earlier, 0 when Calendar.equals holds and 1 otherwise; both start
     * fields must be non-null.
     */
    public static Comparator<Reservation> orderByStart = new Comparator<Reservation>() {  // to order by start time
        @Override
        public int compare(Reservation r1, Reservation r2)
        {

            if   (r1.start.before(r2.start))
                return (-1);
            else {
                if (r1.start.equals(r2.start))
                    return (0);
                else return (1);
            }
        }
    };

    /**
     * Same three-way rule applied to regist; only the nine-argument constructor sets regist, so
     * records built by the others hold null there and cannot be sorted this way.
     */
    public static Comparator<Reservation> orderByRegist = new Comparator<Reservation>() {  // to order by regist time
        @Override
        public int compare(Reservation r1, Reservation r2)
        {

            if   (r1.regist.before(r2.regist))
                return (-1);
            else {
                if (r1.regist.equals(r2.regist))
                    return (0);
                else return (1);
            }

        }
    };

    public Reservation(Calendar start, Calendar end, int duration, int state, int idDuration) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.state = state;
        this.idDuration = idDuration;
    }

    /**
     * Sets the booking count and cap in place of idDuration, which stays 0.
     */
    public Reservation(Calendar start, Calendar end, int duration, int nReservations, int maxReservations, int state) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.nReservations = nReservations;
        this.maxReservations = maxReservations;
        this.state = state;
    }

    /**
     * Adds the total count and total cap on top of the six-argument form.
     */
    public Reservation(Calendar start, Calendar end, int duration, int nReservations, int maxReservations, int state, int nReservationsTotal, int maxReservationsTotal) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.nReservations = nReservations;
        this.maxReservations = maxReservations;
        this.state = state;
        this.nReservationsTotal = nReservationsTotal;
        this.maxReservationsTotal = maxReservationsTotal;
    }

    /**
     * The only constructor that sets the reservation id, the registration time and the two fk_
     * numbers; the count and cap fields keep their defaults.
     */
    public Reservation(int idReservation, Calendar regist, Calendar start, Calendar end, int idDuration, int duration, int state, int fk_numSocio, int fk_numFuncionario) {
        this.idReservation = idReservation;
        this.regist = regist;
        this.start = start;
        this.end = end;
        this.idDuration = idDuration;
        this.duration = duration;
        this.state = state;

        this.fk_numSocio = fk_numSocio;
        this.fk_numFuncionario = fk_numFuncionario;
    }

    /**
     * Ties the slot to idHorarioFuncionarios instead of to an idDuration.
     */
    public Reservation(int idHorarioFuncionarios, Calendar start, Calendar end, int duration, int state) {
        this.idHorarioFuncionarios = idHorarioFuncionarios;

        this.start = start;
        this.end = end;
        this.duration = duration;
        this.state = state;
    }

    /**
     * @return The frequency string.
     */
    public String getFrequency() {
        return mFrequency;
    }

    public void setFrequency(String frequency) {
        mFrequency = frequency;
    }

}
