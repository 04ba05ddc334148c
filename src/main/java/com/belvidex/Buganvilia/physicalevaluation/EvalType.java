/*
 * Holds an evaluation type as a public numeric id and description.
 */
package com.belvidex.Buganvilia.physicalevaluation;

public class EvalType {
	
	  public int id;
	  public String desc;
	  
	  public EvalType(int id, String desc){
		  this.id = id;
		  this.desc = desc;
	  }

}
