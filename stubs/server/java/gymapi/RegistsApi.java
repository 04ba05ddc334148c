/*
 * Stand-in of the records' search of api.php of the gym's API server (not reachable here): the exercises and the
 * foods (or recipes) that the member has records of, with how many, by type and dates. It reads the records of
 * TrainingApi (trainingEvolutions) and of FoodPlanApi (mealRegisters); opening one is their history methods.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class RegistsApi {

    /** The kinds of food records (tipo above 1000: the app opens the food history). */
    static final int FOOD = 1001;
    static final int RECIPE = 1002;

    static void register(ApiServer s) {
        s.on("api.php", "getAllRegsHistory", false, c -> getAllRegsHistory(s, c));
    }

    static boolean inDates(String day, String from, String to) {
        day = day.length() >= 10 ? day.substring(0, 10) : day;
        if (from.matches("\\d{4}-\\d{2}-\\d{2}.*") && day.compareTo(from.substring(0, 10)) < 0) return false;
        return !(to.matches("\\d{4}-\\d{2}-\\d{2}.*") && day.compareTo(to.substring(0, 10)) > 0);
    }

    static JSONObject getAllRegsHistory(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        String from = c.in.optString("dataInicio");
        String to = c.in.optString("dataFim");
        Set<Integer> exerciseTypes = TasksApi.ids(c.in.opt("typeExercise"));
        Set<Integer> foodTypes = TasksApi.ids(c.in.opt("typeFood"));

        // The exercises: how many records of each, of which kinds
        Map<Integer, Integer> totals = new TreeMap<>();
        Map<Integer, Set<Integer>> kinds = new TreeMap<>();
        JSONArray evolutions = s.array("trainingEvolutions");
        for (int i = 0; i < evolutions.length(); i++) {
            JSONObject r = evolutions.getJSONObject(i);
            if (!String.valueOf(r.opt("numSocio")).equals(numSocio) || !inDates(r.optString("data"), from, to)) continue;
            int idMaq = r.getInt("id_maqExercicio");
            totals.merge(idMaq, 1, Integer::sum);
            kinds.computeIfAbsent(idMaq, k -> new LinkedHashSet<>()).add(r.getInt("fk_idRelacaoEvolucaoGruposTreino"));
        }
        JSONArray regTrains = new JSONArray();
        for (Map.Entry<Integer, Integer> e : totals.entrySet()) {
            JSONObject ex = s.find("exercises", "id_maqExercicio", e.getKey());
            if (ex == null) continue;
            int group = ex.getInt("idGruposPlanoTreino");
            if (!exerciseTypes.isEmpty() && !exerciseTypes.contains(group)) continue;
            StringBuilder allTypes = new StringBuilder();
            for (int k : kinds.get(e.getKey())) allTypes.append(allTypes.length() == 0 ? "" : ",").append(k);
            regTrains.put(new JSONObject().put("idMaq", e.getKey()).put("nome", ApiServer.text(ex.get("nome"), c.lang))
                    .put("tipo", group).put("total", e.getValue()).put("allTypes", allTypes.toString()));
        }

        // The foods and recipes: how many meal records of each
        Map<String, Integer> foodTotals = new TreeMap<>();
        JSONArray meals = s.array("mealRegisters");
        for (int i = 0; i < meals.length(); i++) {
            JSONObject r = meals.getJSONObject(i);
            if (!String.valueOf(r.opt("numSocio")).equals(numSocio) || !inDates(r.optString("dataRefeicao"), from, to)) continue;
            boolean recipe = r.has("fk_idReceitasPlanos") && !r.isNull("fk_idReceitasPlanos");
            int tipo = recipe ? RECIPE : FOOD;
            if (!foodTypes.isEmpty() && !foodTypes.contains(tipo)) continue;
            foodTotals.merge(tipo + ":" + (recipe ? r.getInt("fk_idReceitasPlanos") : r.getInt("fk_idAlimentos")), 1, Integer::sum);
        }
        JSONArray regFoods = new JSONArray();
        for (Map.Entry<String, Integer> e : foodTotals.entrySet()) {
            int tipo = Integer.parseInt(e.getKey().split(":")[0]);
            int id = Integer.parseInt(e.getKey().split(":")[1]);
            JSONObject food = tipo == RECIPE ? s.find("recipes", "idReceitasPlanos", id) : s.find("foods", "idAlimentos", id);
            String nome = food == null ? "" : ApiServer.text(food.get("nome"), c.lang);
            regFoods.put(new JSONObject().put("id", id).put("nome", nome).put("tipo", tipo).put("total", e.getValue()));
        }

        // The kinds of records of each group of exercises, as the exercise history reads them
        JSONArray types = TrainingApi.evolutionTypes(s, c.lang);
        for (int i = 0; i < types.length(); i++) {
            types.getJSONObject(i).put("abreviatura", types.getJSONObject(i).getString("abreviaturaDescricao"));
        }

        JSONObject names = s.data().getJSONObject("registsFilterNames");
        JSONArray groupOptions = new JSONArray();
        JSONArray groups = s.array("trainingGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            groupOptions.put(new JSONObject().put("id", g.getInt("idGruposPlanoTreino"))
                    .put("desc", ApiServer.text(g.get("descricaoGrupoTreino"), c.lang)).put("selected", false));
        }
        JSONArray foodOptions = new JSONArray()
                .put(new JSONObject().put("id", FOOD).put("desc", ApiServer.text(names.get("foods"), c.lang)).put("selected", false))
                .put(new JSONObject().put("id", RECIPE).put("desc", ApiServer.text(names.get("recipes"), c.lang)).put("selected", false));
        JSONArray filters = new JSONArray()
                .put(new JSONObject().put("id", 1).put("desc", ApiServer.text(names.get("exerciseTypes"), c.lang)).put("type", 1).put("order", 1).put("listOptions", groupOptions))
                .put(new JSONObject().put("id", 2).put("desc", ApiServer.text(names.get("dates"), c.lang)).put("type", 2).put("order", 2).put("listOptions", new JSONArray()))
                .put(new JSONObject().put("id", 3).put("desc", ApiServer.text(names.get("foodTypes"), c.lang)).put("type", 1).put("order", 3).put("listOptions", foodOptions));

        return new JSONObject().put("successGetAllRegsHistory", 1).put("filters", filters)
                .put("regTrains", regTrains).put("regFoods", regFoods).put("evolutionsTypes", types);
    }
}
