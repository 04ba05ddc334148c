/*
 * A serializable holder for a list of Filter objects, so the whole list travels as one value; size
 * delegates to it.
 */
package com.belvidex.Buganvilia.filters;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterArrayList implements Serializable {

    public FilterArrayList(ArrayList<Filter> filterArrayList) {
        this.filterArrayList = filterArrayList;
    }

    public ArrayList<Filter> filterArrayList;

    public int size() { return filterArrayList.size(); }
}
