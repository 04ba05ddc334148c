/*
 * Data holder for one scheduled item. It has only public fields and no methods, so callers fill
 * and read the fields directly. Every field is a String except the int tipo.
 */
package com.belvidex.Buganvilia.library;

public class AppointmentItem
{
    public int tipo;
    public String idTarefas;
    public String descricaoTipoTarefa;
    public String data_tarefa;
    public String hora_tarefa;
    public String dataFimTarefa;
    public String data_conclusao;
    public String corTarefa;
    public String fk_idStatusTarefa;
    public String idStatusConfirmacao;
    public String descricaoStatusConfirmacao;
    public String nome;
    public String descricaoPlano;
    public String numEsquema;
    public String dataSessao;
    public String descricaoReserva;
    public String duracao;
    public String responsavel;
}
