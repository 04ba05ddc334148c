/*
 * Declares two no-argument refresh methods, update and updateAlways, for implementers.
 */
package com.belvidex.Buganvilia.navigationdrawer;

public interface Updatable {

    void update();

    void updateAlways();

}
