/*
 * A serializable filter record that holds an id, a description, a numeric type, an ordering key
 * and the list of items the user can pick, along with display flags, result strings and parent and
 * child links. getAllSelectedIds reads only each item's committed selected flag, so draft choices
 * made in the filter screen count only once they are copied into selected. compareTo sorts filters
 * by ordem in ascending order.
 */
package com.belvidex.Buganvilia.filters;

import java.io.Serializable;
import java.util.ArrayList;

public class Filter implements Serializable, Comparable<Filter> {

    public Integer id;
    public String descricao;

    /**
     * Field initializers such as ordem = 0 and the empty filtrosFilho list run before this body
     * even though they are declared further down, so filters built here keep ordem at 0.
     */
    public Filter(Integer id, String descricao, Integer filterType, ArrayList<FilterItem> filterItems) {
        this.id = id;
        this.descricao = descricao;
        this.filterType = filterType;
        this.filterItems = filterItems;
    }

    /**
     * ordem is an Integer that is unboxed into the int field, so passing null throws a
     * NullPointerException.
     */
    public Filter(Integer id, String descricao, Integer filterType, ArrayList<FilterItem> filterItems, Integer ordem) {
        this.id = id;
        this.descricao = descricao;
        this.filterType = filterType;
        this.filterItems = filterItems;
        this.ordem = ordem;
    }

    public Integer filterType;
    public int ordem = 0;
    public boolean showFilter = true;
    public boolean showFilterTemp = true;
    public boolean showFilterOriginal = true;
    public boolean showFilterOriginalTemp = true;
    public ArrayList<FilterItem> filterItems;
    public String filterResult = "";
    public String filterResultOriginal = "";
    public ArrayList<Filter> filtrosFilho = new ArrayList<>();
    public int filtroPai = -1;
    public boolean isReservesGymFilter = false;

    /**
     * Walks filterItems in list order and returns the ids whose selected flag is true. Pending
     * selectedTemporary2 drafts are ignored. An empty item list gives an empty result.
     */
    public ArrayList<Integer> getAllSelectedIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (FilterItem filterItem : filterItems) {
            if (filterItem.selected)
                ids.add(filterItem.id);
        }
        return ids;
    }

    public Integer imageResource;

    @Override
    public int compareTo(Filter filter) {
        // Integer.compare avoids the overflow that subtracting the two values could cause. For
        // example, ordem 2 against 5 gives a negative result, so 2 sorts first, and equal ordem
        // values compare as 0.
        return Integer.compare(ordem, filter.ordem);
    }

    @Override
    public String toString() {
        // filterItems and filtrosFilho are printed through their elements' own toString, so child
        // filters expand recursively. FilterItem does not override toString, so items print in
        // Object's default form.
        return "Filter{" +
                "id=" + id +
                ", descricao='" + descricao + '\'' +
                ", imageResource=" + imageResource +
                ", filterType=" + filterType +
                ", ordem=" + ordem +
                ", showFilter=" + showFilter +
                ", showFilterTemp=" + showFilterTemp +
                ", showFilterOriginal=" + showFilterOriginal +
                ", showFilterOriginalTemp=" + showFilterOriginalTemp +
                ", filterItems=" + filterItems +
                ", filterResult='" + filterResult + '\'' +
                ", filterResultOriginal='" + filterResultOriginal + '\'' +
                ", filtrosFilho=" + filtrosFilho +
                ", filtroPai=" + filtroPai +
                ", isReservesGymFilter=" + isReservesGymFilter +
                '}';
    }
}
