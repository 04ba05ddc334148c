/*
 * Declares a single go-back callback that implementers perform on request.
 */
package com.belvidex.Buganvilia.navigationdrawer;

public interface CustomGoBackClass {
    void goBackOperation();
}
