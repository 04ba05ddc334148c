package com.belvidex.Buganvilia.library;

/**
 * Filtro: contém uma classe para filtros com o id, descricao e active:
 * active -> para indicar se está a ser usado no filtro ou não
 */
public class Filtro implements Comparable<Filtro> {

    //id -> para identificar o filtro
    public Integer id;
    //active -> para indicar se está a ser usado no filtro ou não
    public Boolean active;
    public String desc;

    // Construtor
    public Filtro(Integer id, String desc, Boolean active) {

        this.id = id;
        this.desc = desc;
        this.active = active;

    }

    /**
     * Orders by id only, ascending; desc and active are ignored. A null id on either side throws
     * NullPointerException when unboxed.
     */
    @Override
    public int compareTo(Filtro filtroAUX) {

        return Integer.compare(this.id, filtroAUX.id);
    }
}
