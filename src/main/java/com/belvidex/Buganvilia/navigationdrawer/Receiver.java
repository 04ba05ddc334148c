/*
 * Declares a callback for passing one String value, named user.
 */
package com.belvidex.Buganvilia.navigationdrawer;

public interface Receiver {

    public void receiveData(String user);

}
