/*
 * Callback pair for a success or a failure described by ApiError.
 */
package com.belvidex.Buganvilia.foodplan;

interface Action {
    void onSuccess();

    void onFailure(ApiError error);
}
