/*
 * One selectable option of a filter. selected is the committed state, selectedTemporary is the
 * confirmed state in the filter screen, selectedTemporary2 is its working draft, and
 * selectedOriginal is a copy.
 */
package com.belvidex.Buganvilia.filters;

import java.io.Serializable;

public class FilterItem implements Serializable {

    /**
     * Copies the given selected value into all three other flags, so a new item starts with no
     * pending change.
     */
    public FilterItem(Integer id, String desc, Boolean selected) {
        this.id = id;
        this.desc = desc;
        this.selected = selected;
        selectedTemporary = selected;
        selectedTemporary2 = selected;
        selectedOriginal = selected;
    }

    public Integer id;
    public String desc;
    public Boolean selected = true;
    public Boolean selectedTemporary = true;
    public Boolean selectedTemporary2 = true;
    public Boolean selectedOriginal = true;
}
