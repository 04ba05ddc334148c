/*
 * Keeps payment lists keyed by period id in a lazily created, process-wide instance.
 */
package com.belvidex.Buganvilia.extraservices;

import java.util.ArrayList;
import java.util.HashMap;

public class ListPayments {

    private static ListPayments singletonInstance;

    private final HashMap<Integer, ArrayList<PtPayment>> payments = new HashMap<>();


    public static ListPayments getSingletonInstance() {
        if (singletonInstance == null)
            singletonInstance = new ListPayments();
        return singletonInstance;
    }

    public static void removeSingletonInstance() {
        singletonInstance = null;
    }

    public void addPeriod(Integer idPeriod) {
        // Replaces any existing list for that id with an empty one.
        payments.put(idPeriod, new ArrayList<PtPayment>());
    }

    public void addPayment(Integer idPeriod, PtPayment newPayment) {
        // addPeriod must run first for the id; otherwise get returns null and this throws
        // NullPointerException.
        payments.get(idPeriod).add(newPayment);
    }

    public ArrayList<PtPayment> getPayments(Integer idPeriod) {
        if (payments.containsKey(idPeriod)){
            return payments.get(idPeriod);
        }
        // Unknown ids give null, not an empty list.
        return  null;
    }

}
