/*
 * Declares two integer getters that a fragment implements to describe its configuration.
 */
package com.belvidex.Buganvilia.navigationdrawer;

public interface FragmentConfiguration {

    public int getSoftInput();
    public int getFragmentType();

}
