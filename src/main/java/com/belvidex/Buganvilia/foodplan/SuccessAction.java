/*
 * Callback whose single method receives a title and a message.
 */
package com.belvidex.Buganvilia.foodplan;

interface SuccessAction {
    void sucess(String title, String message);
}
