/*
 * Holds one filter type: id, description and table name come from the constructor, filterResult
 * starts empty and active starts false.
 */
package com.belvidex.Buganvilia.library;

public class TipoFiltros {
    public int idTiposFiltro;
    public String descricao;
    public String filterResult = "";
    public String tableName;
    public Boolean active = false;

    public TipoFiltros(int idTiposFiltro, String descricao, String tableName) {
        this.idTiposFiltro = idTiposFiltro;
        this.descricao = descricao;
        this.tableName = tableName;
    }
}
