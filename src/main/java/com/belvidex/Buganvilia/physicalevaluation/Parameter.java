/*
 * Models one evaluated variable with its group and question-type ids, an ordered list of recorded
 * answers, and optional goal display data. Callers build it with the constructor, append answers
 * with addReg in the order they should be kept, and call setHasGoal only when goal data exists.
 * Until then the goal and last-record strings stay empty and lastRecordType stays 1.
 */
package com.belvidex.Buganvilia.physicalevaluation;

import java.util.ArrayList;

public class Parameter{
	
	int idVariaveisAvaliacaoFisica, fk_idGrupoAvaliacaoFisica, fk_idTipoPergunta;
	String descricao;
	ArrayList <Reg> regs;
	int itemsToShow = 5;
	boolean hasGoal = false;
	
	String abreviatura = "";
	String lastRecord = "";
	Integer lastRecordType = 1;
	String profGoalRecord = "";
	String clientGoalRecord = "";
	
	public Parameter(int idVariaveisAvaliacaoFisica, String descricao, int fk_idGrupoAvaliacaoFisica, int fk_idTipoPergunta){
		this.idVariaveisAvaliacaoFisica = idVariaveisAvaliacaoFisica;
		this.descricao = descricao;
		this.fk_idGrupoAvaliacaoFisica = fk_idGrupoAvaliacaoFisica;
		this.fk_idTipoPergunta = fk_idTipoPergunta;
		regs = new ArrayList <Reg>();
	}

	/**
	 * Marks the variable as having a goal and overwrites all five display values together, so a
	 * second call replaces the first.
	 */
	public void setHasGoal(String abv, String lastRecord, Integer lastRecordType, String profGoalRecord, String clientGoalRecord){
		hasGoal = true;
		abreviatura = abv;
		this.lastRecord = lastRecord;
		this.lastRecordType = lastRecordType;
		this.profGoalRecord = profGoalRecord;
		this.clientGoalRecord = clientGoalRecord;
	}
	
	public void addReg(Reg r){
		regs.add(r);
	}
	
	public static class Reg{
		
		String dataRegisto, resposta, result;
		int type = 1;
		int idRespostasAvaliacaoFisicaClientes = 0;
		
		public Reg(String dataRegisto, String resposta, String result, int type, int idRespostasAvaliacaoFisicaClientes){
			this.dataRegisto = dataRegisto;
			this.resposta = resposta;
			this.result = result;
			this.type = type;
			this.idRespostasAvaliacaoFisicaClientes = idRespostasAvaliacaoFisicaClientes;
		}
	}
}
