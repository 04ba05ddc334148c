/*
 * Holds payments in one lazily created, process-wide instance: loose reservations in a single list
 * and other reservations grouped by reservation type id. The periods adapter reads these for its
 * header counts. removeSingletonInstance drops the instance, so the next get starts empty.
 */
package com.belvidex.Buganvilia.extraservices;

import java.util.ArrayList;
import java.util.HashMap;

public class ListLooseReservations {

    private static ListLooseReservations singletonInstance;

    private final ArrayList<PtPayment> looseReservations = new ArrayList<>();
    private final HashMap<Integer,ArrayList<PtPayment>> otherReservations = new HashMap<>();

    public static ListLooseReservations getSingletonInstance() {
        if (singletonInstance == null)
            singletonInstance = new ListLooseReservations();
        return singletonInstance;
    }

    public static void removeSingletonInstance() {
        singletonInstance = null;
    }

    public void addLooseReservation(PtPayment newLooseReservation) {
        looseReservations.add(newLooseReservation);
    }

    public ArrayList<PtPayment> getLooseReservations() {
        return this.looseReservations;
    }

    public void addOtherReservation(Integer idTipoReserva,PtPayment newOtherReservation) {
        // Creates a type's bucket on its first payment.
        if (!otherReservations.containsKey(idTipoReserva)){
            otherReservations.put(idTipoReserva,new ArrayList<PtPayment>());
        }
        otherReservations.get(idTipoReserva).add(newOtherReservation);
    }

    public ArrayList<PtPayment> getOtherReservations(Integer idTipoReserva) {
        ArrayList<PtPayment> ret = this.otherReservations.get(idTipoReserva);
        // An unknown type yields a fresh empty list that is not stored, so adding to it registers
        // nothing.
        if(ret==null){
            ret= new  ArrayList<>();
        }
        return ret;
    }
}
