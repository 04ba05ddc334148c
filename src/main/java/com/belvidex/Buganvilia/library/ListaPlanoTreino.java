/*
 * Keeps a flat list of training sub-plan entries and answers queries about the entries of one
 * plan, along with shared state about which plans are open. getSingletonInstance creates a static
 * instance on first use, and removeSingletonInstance drops it, so the next call builds a fresh
 * empty one. insereExercicio appends entries, and each query filters them by plan name. The
 * evolution and category maps are plain holders that are set from outside.
 */
package com.belvidex.Buganvilia.library;

import com.belvidex.Buganvilia.trainningplan.CategoriaExercicio;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Classe que vai conter a lógica de uma lista de SubPlanoTreino. È por isto que tem um <? extends SubPlanoTreino>.
 */
public class ListaPlanoTreino {

    public String currentOpenPlan; // para saber qual é o plano that is open
    public String planoToOpen;
    /**
     * Final reference, so the list is mutated but never replaced; insertion order is kept and is
     * the index used by receberExercicioPorId.
     */
    private final ArrayList<SubPlanoTreino> planoTreino;
    public String dataUltimaChamada;
    private ArrayList<EvolucaosPlanoTreino> evolucoesFinalizarPlanoTreino;
    public HashMap<String, Date> relOpenPlanDate;
    public HashMap<String, Integer> relOpenPlanIdHist;
    public ArrayList<String> openPlans;
    public ArrayList<String> getNumberTrainingPlans;


    private HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino;

    private HashMap<Integer, CategoriaExercicio> categoryTypes;

    public Integer idPlanoTreino;
    private static ListaPlanoTreino singletonInstance = null;

    public ListaPlanoTreino() {

        this.planoTreino = new ArrayList<>();
        this.evolucoesFinalizarPlanoTreino = new ArrayList<>();
        this.relOpenPlanDate = new HashMap<>();
        this.relOpenPlanIdHist = new HashMap<>();
        this.openPlans = new ArrayList<String>();
        this.getNumberTrainingPlans = new ArrayList<String>();
        this.planoToOpen = null;
    }

    public static ListaPlanoTreino getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ListaPlanoTreino();
        }
        return singletonInstance;
    }

    public void removeSingletonInstance() {
        singletonInstance = null;
    }

    /**
     * Copies the given entries into a new list, so later changes to listaP do not affect this
     * object.
     */
    public ListaPlanoTreino(final ArrayList<? extends SubPlanoTreino> listaP) {

        this.planoTreino = new ArrayList<>(listaP);
    }

    public void insereExercicio(SubPlanoTreino e) {

        this.planoTreino.add(e);
    }

    public HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> getEvolucoesPlanoTreino() {

        return this.evolucoesPlanoTreino;
    }

    public void setEvolucoesPlanoTreino(final HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoes) {

        this.evolucoesPlanoTreino = evolucoes;
    }

    public HashMap<Integer, CategoriaExercicio> getCategoryTypes() {

        return this.categoryTypes;
    }

    public void setCategoryTypes(final HashMap<Integer, CategoriaExercicio> categoryTypes) {

        this.categoryTypes = categoryTypes;
    }

    public ArrayList<SubPlanoTreino> receberListaExercicios(String planOpen) {
        ArrayList<SubPlanoTreino> exercicios = new ArrayList<>();

        for (SubPlanoTreino s : planoTreino) {
            // Exact, case-sensitive match on the plan name; returns an empty list when no entry
            // belongs to planOpen.
            if (s.getPlano().equals(planOpen)) {
                exercicios.add(s);
            }
        }

        return exercicios;
    }

    public int receberExerciciosPorTipo(String tipo, String planOpen) {
        int contador = 0;
        for (SubPlanoTreino s : planoTreino) {

            // Compares the runtime class's simple name, so tipo must be a name such as
            // "Exercicio"; a subclass with another simple name is not counted.
            if (s.getClass().getSimpleName().equals(tipo) && s.getPlano().equals(planOpen)) {
                contador++;
            }
        }

        return contador;
    }

    public SubPlanoTreino receberExercicioPorId(int id) {
        // id is a position in the list, not an entry id; out-of-range values throw
        // IndexOutOfBoundsException.
        return planoTreino.get(id);
    }

    public int receberTamanho() {
        return planoTreino.size();
    }

}
