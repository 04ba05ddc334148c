/*
 * A single-method contract for objects that can run a filter action.
 */
package com.belvidex.Buganvilia.filters;

public interface Filtrable {

    void filter();

}
