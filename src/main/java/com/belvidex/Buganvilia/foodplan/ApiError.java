/*
 * Carries no fields; it is only the failure type for Action.
 */
package com.belvidex.Buganvilia.foodplan;

class ApiError {
}
