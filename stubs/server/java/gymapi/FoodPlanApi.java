/*
 * Stand-in of the food plans' methods of apiNutritionMonthlyPlan.php and apiNutrition.php of the gym's API server
 * (not reachable here): the member's food plans, following one (meals, registers, changes of food), the food
 * history, the shopping list and the recommended supplements.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONObject;

class FoodPlanApi {

    static void register(ApiServer s) {
        s.on("apiNutritionMonthlyPlan.php", "getRecomendedSupplementationsNewVersion", false, c -> getRecomendedSupplementationsNewVersion(s, c));
        s.on("apiNutritionMonthlyPlan.php", "getFoodPlansWithShoppingList", false, c -> getFoodPlansWithShoppingList(s, c));
        s.on("apiNutritionMonthlyPlan.php", "getShoppingListOfClientMealPlanMobileNewVersion", false, c -> getShoppingListOfClientMealPlanMobileNewVersion(s, c));
        s.on("apiNutritionMonthlyPlan.php", "updateBuyStatusShoppingList", false, c -> updateBuyStatusShoppingList(s, c));
        s.on("apiNutritionMonthlyPlan.php", "getFoodHistoryByClient", false, c -> getFoodHistoryByClient(s, c));
        s.on("apiNutritionMonthlyPlan.php", "updateMealRegistByClient", false, c -> updateMealRegistByClient(s, c));
        s.on("apiNutritionMonthlyPlan.php", "deleteMealRegistByClient", false, c -> deleteMealRegistByClient(s, c));
        s.on("apiNutritionMonthlyPlan.php", "getHistoricalOfFoodPlanByClient", false, c -> getHistoricalOfFoodPlanByClient(s, c));
        s.on("apiNutritionMonthlyPlan.php", "getMonthlyPlanMobileNewVersion", false, c -> getMonthlyPlanMobileNewVersion(s, c));
        s.on("apiNutritionMonthlyPlan.php", "startFoodPlan", false, c -> startFoodPlan(s, c));
        s.on("apiNutritionMonthlyPlan.php", "startOrFinishMealOptionByClient", false, c -> startOrFinishMealOptionByClient(s, c));
        s.on("apiNutritionMonthlyPlan.php", "addMealRegistByClient", false, c -> addMealRegistByClient(s, c));
        s.on("apiNutritionMonthlyPlan.php", "finalizeFoodPlan", false, c -> finalizeFoodPlan(s, c));
        s.on("apiNutritionMonthlyPlan.php", "getFoodPlanHistoryResume", false, c -> getFoodPlanHistoryResume(s, c));
        s.on("apiNutritionMonthlyPlan.php", "getFoodChangeOptions", false, c -> getFoodChangeOptions(s, c));
        s.on("apiNutrition.php", "getFoodMealInformationsElementMobile", false, c -> getFoodMealInformationsElementMobile(s, c));
    }

    /** A plan as the lists of plans read it (FoodPlanInfo), its dates with the time of day as the lists parse them. */
    static JSONObject planInfo(ApiServer s, ApiServer.Call c, JSONObject p, JSONObject current) throws Exception {
        return new JSONObject().put("idPlanoAlimentar", p.getInt("idPlanoAlimentar"))
                .put("descricao", ApiServer.text(p.get("descricao"), c.lang))
                .put("dataInicio", p.getString("dataInicio") + " 00:00:00").put("dataFim", p.getString("dataFim") + " 23:59:59")
                .put("nickname", nickname(s, p.opt("fk_numFuncionario")))
                .put("observacoes", ApiServer.text(p.opt("observacoes"), c.lang))
                .put("atual", p == current ? 1 : 0).put("lido", p.optInt("lido", 1)).put("editado", p.optInt("editado", 0))
                .put("number", p.optString("number", String.valueOf(p.getInt("idPlanoAlimentar"))));
    }

    /** The member's plans: in force or to come (active) and past (expired, the newest first, at most limit when > 0). */
    static JSONObject getHistoricalOfFoodPlanByClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject current = currentPlan(s, c);
        int limit = c.in.optInt("limit", 0);
        JSONArray active = new JSONArray();
        JSONArray expired = new JSONArray();
        JSONArray all = s.array("foodPlans");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject p = all.getJSONObject(i);
            if (!ofMember(p, c)) continue;
            if (!expired(p)) active.put(planInfo(s, c, p, current));
            else if (limit <= 0 || expired.length() < limit) expired.put(planInfo(s, c, p, current));
        }
        return new JSONObject().put("successGetHistoricalOfFoodPlanByClient", 1).put("active", active).put("expired", expired);
    }

    /** A food of a meal option as the plan reads it, with the member's last register of it. */
    static JSONObject foodItem(ApiServer s, ApiServer.Call c, JSONObject item) throws Exception {
        JSONObject food = s.find("foods", "idAlimentos", item.getInt("fk_idAlimentos"));
        int unit = food.getInt("idUnidades");
        double kcal = food.optDouble("calorias100", 0) * Double.parseDouble(item.getString("quantidade")) / 100;
        JSONObject o = new JSONObject().put("fk_idAlimentos", food.getInt("idAlimentos"))
                .put("nome", ApiServer.text(food.get("nome"), c.lang))
                .put("fk_idTiposAlimento", food.optInt("fk_idTiposAlimento", 1))
                .put("quantidade", item.getString("quantidade"))
                .put("unidadesAbreviatura", unitOf(s, c, unit, "abreviatura"))
                .put("unidadesDescricao", unitOf(s, c, unit, "descricao"))
                .put("calorias", String.valueOf(Math.round(kcal)))
                .put("idUnidades", unit).put("idDosagemAlimentos", "null")
                .put("fk_idListaEquivalentes", String.valueOf(food.opt("fk_idListaEquivalentes")))
                .put("ordemOpcao", item.optInt("ordemOpcao", 999)).put("ultimaQuantidade", "null");
        JSONArray regs = s.array("mealRegisters");
        for (int i = 0; i < regs.length(); i++) {
            JSONObject r = regs.getJSONObject(i);
            if (ofMember(r, c) && r.optInt("fk_idAlimentos") == food.getInt("idAlimentos")) o.put("ultimaQuantidade", r.getString("registo"));
        }
        return o;
    }

    /**
     * A plan with its meals, options and foods, and what the member has registered of it today (finished). With
     * ultimaChamadaMetodo, the time of the app's last call: -1 when the plan has not changed since.
     */
    static JSONObject getMonthlyPlanMobileNewVersion(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject p = plan(s, c, c.in.optInt("idPlanoAlimentar", -1));
        if (p == null) return s.moreMessage("foodPlanNotFound", c.lang).put("successGetMonthlyPlanMobile", 0);
        JSONObject out = new JSONObject().put("currDateTime", ApiServer.now());
        String last = c.in.optString("ultimaChamadaMetodo", "");
        if (!last.isEmpty() && p.optString("dataUltimaAlteracao", p.getString("dataRegisto")).compareTo(last) < 0
                && p.optString("dataUltimoRegisto", "").compareTo(last) < 0) {
            return out.put("successGetMonthlyPlanMobile", -1);
        }
        out.put("lido", p.optInt("lido", 1));
        p.put("lido", 1);
        out.put("planInformation", new JSONObject().put("dataInicio", p.getString("dataInicio")).put("dataFim", p.getString("dataFim"))
                .put("descricao", ApiServer.text(p.get("descricao"), c.lang))
                .put("number", p.optString("number", String.valueOf(p.getInt("idPlanoAlimentar")))));

        JSONArray units = new JSONArray();
        JSONArray meals = new JSONArray();
        JSONArray refeicoes = p.optJSONArray("refeicoes") == null ? new JSONArray() : p.getJSONArray("refeicoes");
        java.util.Set<Integer> foodsSeen = new java.util.HashSet<>();
        for (int i = 0; i < refeicoes.length(); i++) {
            JSONObject meal = refeicoes.getJSONObject(i);
            JSONArray options = new JSONArray();
            JSONArray opcoes = meal.getJSONArray("opcoes");
            for (int j = 0; j < opcoes.length(); j++) {
                JSONObject op = opcoes.getJSONObject(j);
                JSONArray foods = new JSONArray();
                JSONArray alimentos = op.getJSONArray("alimentos");
                for (int k = 0; k < alimentos.length(); k++) {
                    JSONObject f = foodItem(s, c, alimentos.getJSONObject(k));
                    foods.put(f);
                    if (foodsSeen.add(f.getInt("fk_idAlimentos"))) {
                        units.put(new JSONObject().put("fk_idAlimentos", f.getInt("fk_idAlimentos")).put("idDosagemAlimentos", "null")
                                .put("idUnidades", String.valueOf(f.getInt("idUnidades")))
                                .put("descricao", f.getString("unidadesDescricao")).put("abreviatura", f.getString("unidadesAbreviatura"))
                                .put("descricaoUnidade", f.getString("unidadesDescricao")));
                    }
                }
                options.put(new JSONObject().put("idOpcoesRefeicoes", op.getInt("idOpcoesRefeicoes"))
                        .put("nomeOpcao", ApiServer.text(op.get("nomeOpcao"), c.lang))
                        .put("opcaoPrincipal", op.optInt("opcaoPrincipal", 0))
                        .put("observacoes", ApiServer.text(op.opt("observacoes"), c.lang))
                        .put("textoLivre", ApiServer.text(op.opt("textoLivre"), c.lang))
                        .put("finalizado", finishedOption(s, c, p, op.getInt("idOpcoesRefeicoes")) ? 1 : 0)
                        .put("alimentos", foods).put("alimentosComAlteranativa", new JSONArray()).put("receitas", new JSONArray()));
            }
            meals.put(new JSONObject().put("fk_idRefeicoesPlanoAlimentarMensal", meal.getInt("idRefeicao"))
                    .put("nomeRefeicao", ApiServer.text(meal.get("nomeRefeicao"), c.lang))
                    .put("horaInicio", meal.getString("horaInicio")).put("horaFim", meal.getString("horaFim"))
                    .put("opcoes", options));
        }

        JSONArray finished = new JSONArray();
        JSONArray regs = s.array("mealRegisters");
        for (int i = 0; i < regs.length(); i++) {
            JSONObject r = regs.getJSONObject(i);
            if (!ofMember(r, c) || r.getInt("fk_idPlanoAlimentar") != p.getInt("idPlanoAlimentar")
                    || r.optInt("fk_idHistoricoPlanoAlimentar", -1) != p.optInt("idHistoricoPlanoAlimentar", -2)) continue;
            JSONObject sub = r.has("fk_idAlimentosSubstituto") ? s.find("foods", "idAlimentos", r.get("fk_idAlimentosSubstituto")) : null;
            finished.put(new JSONObject().put("idRegistosRefeicoes", r.getInt("idRegistosRefeicoes"))
                    .put("fk_idOpcoesRefeicoes", String.valueOf(r.getInt("fk_idOpcoesRefeicoes")))
                    .put("fk_idAlimentos", String.valueOf(r.opt("fk_idAlimentos")))
                    .put("fk_idReceitasPlanos", r.has("fk_idReceitasPlanos") ? String.valueOf(r.get("fk_idReceitasPlanos")) : "null")
                    .put("fk_idAlimentosSubstituto", sub == null ? "null" : String.valueOf(sub.getInt("idAlimentos")))
                    .put("nomeAlimentoSubstituto", sub == null ? "null" : ApiServer.text(sub.get("nome"), c.lang))
                    .put("registo", r.getString("registo"))
                    .put("descricao", unitOf(s, c, r.optInt("fk_idUnidades"), "descricao")));
        }

        JSONObject history = s.find("foodPlanHistory", "idHistoricoPlanoAlimentar", p.opt("idHistoricoPlanoAlimentar"));
        JSONArray planMeal = new JSONArray().put(new JSONObject()
                .put("idTiposPlanoAlimentar", p.optInt("idTiposPlanoAlimentar", 1))
                .put("descricao", ApiServer.text(p.get("descricao"), c.lang))
                .put("observacoes", ApiServer.text(p.opt("observacoes"), c.lang))
                .put("idHistoricoPlanoAlimentar", history == null ? "0" : String.valueOf(history.getInt("idHistoricoPlanoAlimentar")))
                .put("dataRegistoHistorico", history == null ? "null" : history.getString("dataInicio"))
                .put("fk_numFuncionario", String.valueOf(p.opt("fk_numFuncionario")))
                .put("nickname", nickname(s, p.opt("fk_numFuncionario")))
                .put("refeicao", meals));
        return out.put("successGetMonthlyPlanMobile", 1).put("unidades", units).put("finished", finished).put("getPlanMeal", planMeal);
    }

    /** Whether the member has finished this meal option of the plan today. */
    static boolean finishedOption(ApiServer s, ApiServer.Call c, JSONObject plan, int idOpcoesRefeicoes) throws Exception {
        JSONArray done = s.array("finishedMealOptions");
        for (int i = 0; i < done.length(); i++) {
            JSONObject d = done.getJSONObject(i);
            if (ofMember(d, c) && d.getInt("fk_idOpcoesRefeicoes") == idOpcoesRefeicoes
                    && d.getInt("fk_idHistoricoPlanoAlimentar") == plan.optInt("idHistoricoPlanoAlimentar", -1)) {
                return true;
            }
        }
        return false;
    }

    /** The meal (refeicoes) of the plan whose option is this one, or null. */
    static JSONObject mealOfOption(JSONObject plan, int idOpcoesRefeicoes) throws Exception {
        JSONArray meals = plan.optJSONArray("refeicoes");
        for (int i = 0; meals != null && i < meals.length(); i++) {
            JSONArray options = meals.getJSONObject(i).getJSONArray("opcoes");
            for (int j = 0; j < options.length(); j++) {
                if (options.getJSONObject(j).getInt("idOpcoesRefeicoes") == idOpcoesRefeicoes) return meals.getJSONObject(i);
            }
        }
        return null;
    }

    static String unitOf(ApiServer s, ApiServer.Call c, int idUnidades, String field) throws Exception {
        JSONObject u = s.find("foodUnits", "idUnidades", idUnidades);
        return u == null ? "" : field.equals("abreviatura") ? u.getString("abreviatura") : ApiServer.text(u.get("descricao"), c.lang);
    }

    /** The member's registers of a food (fk_idAlimentos) or a recipe (fk_idReceitasPlanos) between two dates. */
    static JSONObject getFoodHistoryByClient(ApiServer s, ApiServer.Call c) throws Exception {
        String from = c.in.optString("dataInicio", "");
        String to = c.in.optString("dataFim", "");
        JSONArray regs = new JSONArray();
        JSONArray all = s.array("mealRegisters");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject r = all.getJSONObject(i);
            if (!ofMember(r, c)) continue;
            if (c.in.has("fk_idReceitasPlanos") ? r.optInt("fk_idReceitasPlanos") != c.in.optInt("fk_idReceitasPlanos")
                    : c.in.has("fk_idAlimentos") && r.optInt("fk_idAlimentos") != c.in.optInt("fk_idAlimentos")) continue;
            String day = r.getString("dataRefeicao");
            if (from.matches("\\d{4}-\\d{2}-\\d{2}.*") && day.compareTo(from.substring(0, 10)) < 0) continue;
            if (to.matches("\\d{4}-\\d{2}-\\d{2}.*") && day.compareTo(to.substring(0, 10)) > 0) continue;
            JSONObject p = s.find("foodPlans", "idPlanoAlimentar", r.getInt("fk_idPlanoAlimentar"));
            JSONObject meal = p == null ? null : mealOfOption(p, r.getInt("fk_idOpcoesRefeicoes"));
            regs.put(new JSONObject().put("idRegistosRefeicoes", r.getInt("idRegistosRefeicoes"))
                    .put("dataRefeicao", day)
                    .put("descPlano", p == null ? "" : ApiServer.text(p.get("descricao"), c.lang))
                    .put("descRefeicao", meal == null ? "" : ApiServer.text(meal.get("nomeRefeicao"), c.lang))
                    .put("registo", r.getString("registo"))
                    .put("unidade", unitOf(s, c, r.optInt("fk_idUnidades"), "abreviatura")));
        }
        // Sorted by day, the newest first
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < regs.length(); i++) list.add(regs.getJSONObject(i));
        list.sort((a, b) -> b.optString("dataRefeicao").compareTo(a.optString("dataRefeicao")));
        JSONArray filters = s.filters("foodHistoryFilters", c.lang);
        return new JSONObject().put("successGetFoodHistoryByClient", 1).put("filters", filters)
                .put("getFoodHistory", new JSONArray(list));
    }

    /**
     * The graph page of chartsNewDevelopment/index.php?typeOfGraph=2 (typeFilter a food, fk_idAlimentos) or 4 (a recipe,
     * fk_idReceitasPlanos): the member's registers of it, oldest first, from minDate on, of the meals filter1, the latest
     * "limite" of them.
     */
    static String graphPage(ApiServer s, JSONObject member, JSONObject q) throws Exception {
        ApiServer.Call c = new ApiServer.Call();
        c.member = member;
        c.lang = q.optString("lang", "pt");
        String field = q.optString("typeOfGraph").equals("2") ? "fk_idAlimentos" : "fk_idReceitasPlanos";
        java.util.List<String> meals = q.optString("filter1").isEmpty() ? null : java.util.Arrays.asList(q.optString("filter1").split(","));
        int limit = q.optInt("limite", Integer.MAX_VALUE);
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        JSONArray all = s.array("mealRegisters");
        for (int i = all.length() - 1; i >= 0 && rows.size() < limit; i--) {
            JSONObject r = all.getJSONObject(i);
            JSONObject p = s.find("foodPlans", "idPlanoAlimentar", r.getInt("fk_idPlanoAlimentar"));
            JSONObject meal = p == null ? null : mealOfOption(p, r.getInt("fk_idOpcoesRefeicoes"));
            if (!ofMember(r, c) || !String.valueOf(r.opt(field)).equals(q.optString("typeFilter"))
                    || r.getString("dataRefeicao").compareTo(q.optString("minDate")) < 0
                    || (meals != null && (meal == null || !meals.contains(String.valueOf(meal.getInt("idRefeicao")))))) continue;
            rows.add(0, new String[]{r.getString("dataRefeicao"), meal == null ? "" : ApiServer.text(meal.get("nomeRefeicao"), c.lang),
                    r.getString("registo") + " " + unitOf(s, c, r.optInt("fk_idUnidades"), "abreviatura")});
        }
        JSONObject food = field.equals("fk_idAlimentos") ? s.find("foods", "idAlimentos", q.optString("typeFilter")) : null;
        return ApiServer.graphPage(food == null ? "" : ApiServer.text(food.get("nome"), c.lang), rows);
    }

    static JSONObject updateMealRegistByClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject r = s.find("mealRegisters", "idRegistosRefeicoes", c.in.optInt("id", -1));
        if (r == null || !ofMember(r, c)) {
            return s.moreMessage("registerNotFound", c.lang).put("successUpdateMealRegistByClient", "0");
        }
        double value;
        try {
            value = Double.parseDouble(c.in.optString("registo").replace(",", "."));
        } catch (NumberFormatException e) {
            value = -1;
        }
        if (value < 0) return s.moreMessage("registerInvalid", c.lang).put("successUpdateMealRegistByClient", "0");
        r.put("registo", c.in.optString("registo").replace(",", "."));
        return new JSONObject().put("successUpdateMealRegistByClient", "1");
    }

    static JSONObject deleteMealRegistByClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray ids = c.in.optJSONArray("idsToDelete");
        JSONArray all = s.array("mealRegisters");
        int deleted = 0;
        for (int k = 0; ids != null && k < ids.length(); k++) {
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject r = all.getJSONObject(i);
                if (r.getInt("idRegistosRefeicoes") == ids.optInt(k, -1) && ofMember(r, c)) {
                    all.remove(i);
                    deleted++;
                }
            }
        }
        if (deleted == 0) return s.moreMessage("registerNotFound", c.lang).put("successDeleteMealRegistByClient", "0");
        return new JSONObject().put("successDeleteMealRegistByClient", "1");
    }

    /** The member's food plan of this id, or null. */
    static JSONObject plan(ApiServer s, ApiServer.Call c, int idPlanoAlimentar) throws Exception {
        JSONObject p = s.find("foodPlans", "idPlanoAlimentar", idPlanoAlimentar);
        return p == null || !ofMember(p, c) ? null : p;
    }

    static boolean expired(JSONObject plan) throws Exception {
        return plan.getString("dataFim").compareTo(ApiServer.today()) < 0;
    }

    /** The member's plan in force today (the latest one), or null. */
    static JSONObject currentPlan(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject current = null;
        JSONArray all = s.array("foodPlans");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (ofMember(p, c) && p.getString("dataInicio").compareTo(ApiServer.today()) <= 0 && !expired(p)) current = p;
        }
        return current;
    }

    static String nickname(ApiServer s, Object numFuncionario) throws Exception {
        JSONObject e = s.find("employees", "numFuncionario", numFuncionario);
        return e == null ? "" : e.getString("nickname");
    }

    /** Whether the member has bought this food of the plan's shopping list. */
    static int bought(ApiServer s, JSONObject plan, int fk_idAlimentos) throws Exception {
        JSONArray b = plan.optJSONArray("comprados");
        for (int i = 0; b != null && i < b.length(); i++) {
            if (b.getInt(i) == fk_idAlimentos) return 1;
        }
        return 0;
    }

    /** How much of the plan's shopping list is bought: comprados, total and perc. */
    static JSONObject shoppingProgress(ApiServer s, JSONObject plan) throws Exception {
        JSONArray list = plan.optJSONArray("listaCompras");
        int total = list == null ? 0 : list.length();
        int comprados = 0;
        for (int i = 0; i < total; i++) {
            comprados += bought(s, plan, list.getJSONObject(i).getInt("fk_idAlimentos"));
        }
        return new JSONObject().put("comprados", comprados).put("total", total)
                .put("perc", String.valueOf(total == 0 ? 0 : Math.round(comprados * 100.0 / total)));
    }

    static JSONObject getFoodPlansWithShoppingList(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject current = currentPlan(s, c);
        JSONArray out = new JSONArray();
        JSONArray all = s.array("foodPlans");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject p = all.getJSONObject(i);
            if (!ofMember(p, c) || p.optJSONArray("listaCompras") == null || p.getJSONArray("listaCompras").length() == 0) continue;
            JSONObject progress = shoppingProgress(s, p);
            JSONObject o = new JSONObject()
                    .put("idPlanoAlimentar", p.getInt("idPlanoAlimentar"))
                    .put("descricao", ApiServer.text(p.get("descricao"), c.lang))
                    .put("dateRegisto", p.getString("dataRegisto"))
                    .put("dataUltimaAlteracaoCompra", p.optString("dataUltimaAlteracaoCompra", "null"))
                    .put("nickname", nickname(s, p.opt("fk_numFuncionario")))
                    .put("atual", p == current ? 1 : 0)
                    .put("comprados", progress.getInt("comprados")).put("total", progress.getInt("total"))
                    .put("perc", progress.getString("perc"))
                    .put("expired", expired(p) ? 1 : 0);
            if (p.has("number")) o.put("number", p.getString("number"));
            out.put(o);
        }
        return new JSONObject().put("successGetFoodPlansWithShoppingList", 1).put("getFoodPlansWithShoppingList", out);
    }

    static JSONObject getShoppingListOfClientMealPlanMobileNewVersion(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject p = c.in.has("idPlanoAlimentar") ? plan(s, c, c.in.optInt("idPlanoAlimentar")) : currentPlan(s, c);
        if (p == null) return new JSONObject().put("successGetShoppingListOfClientMealPlanMobileNewVersion", "0");
        JSONArray items = new JSONArray();
        JSONArray list = p.optJSONArray("listaCompras") == null ? new JSONArray() : p.getJSONArray("listaCompras");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONObject food = s.find("foods", "idAlimentos", item.getInt("fk_idAlimentos"));
            items.put(new JSONObject().put("fk_idAlimentos", item.getInt("fk_idAlimentos"))
                    .put("nome", food == null ? "" : ApiServer.text(food.get("nome"), c.lang))
                    .put("local", food == null ? "" : ApiServer.text(food.opt("local"), c.lang))
                    .put("quantidade", item.getString("quantidade")).put("abreviatura", item.getString("abreviatura"))
                    .put("comprado", bought(s, p, item.getInt("fk_idAlimentos"))));
        }
        JSONObject evaluation = new JSONObject().put("id", String.valueOf(p.getInt("idPlanoAlimentar")))
                .put("dateRegisto", p.getString("dataRegisto")).put("nickname", nickname(s, p.opt("fk_numFuncionario")));
        return new JSONObject().put("successGetShoppingListOfClientMealPlanMobileNewVersion", "1")
                .put("getLastFoodPlanEvaluation", new JSONArray().put(evaluation))
                .put("getShoppingListOfClientMealPlanMobile", items);
    }

    /** Marks one food of the list (fk_idAlimentos), or all of them, as bought or not (comprado). */
    static JSONObject updateBuyStatusShoppingList(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject p = plan(s, c, c.in.optInt("fk_idPlanoAlimentar", -1));
        if (p == null || p.optJSONArray("listaCompras") == null) {
            return s.moreMessage("foodPlanNotFound", c.lang).put("successUpdateBuyStatusShoppingList", 0);
        }
        JSONArray list = p.getJSONArray("listaCompras");
        JSONArray b = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            int id = list.getJSONObject(i).getInt("fk_idAlimentos");
            boolean changed = !c.in.has("fk_idAlimentos") || c.in.optInt("fk_idAlimentos") == id;
            if (changed ? c.in.optInt("comprado", 0) == 1 : bought(s, p, id) == 1) b.put(id);
        }
        if (c.in.has("fk_idAlimentos") && s.find("foods", "idAlimentos", c.in.optInt("fk_idAlimentos")) == null) {
            return s.moreMessage("foodPlanNotFound", c.lang).put("successUpdateBuyStatusShoppingList", 0);
        }
        p.put("comprados", b);
        p.put("dataUltimaAlteracaoCompra", ApiServer.now());
        return shoppingProgress(s, p).put("successUpdateBuyStatusShoppingList", 1);
    }

    static boolean ofMember(JSONObject o, ApiServer.Call c) throws Exception {
        return String.valueOf(o.opt("numSocio")).equals(c.member.getString("numSocio"));
    }

    static JSONObject getRecomendedSupplementationsNewVersion(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = s.array("supplementRecommendations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (!ofMember(r, c)) continue;
            JSONObject sup = s.find("supplements", "idSuplementos", r.getInt("fk_idSuplementos"));
            if (sup != null) {
                out.put(new JSONObject().put("idSuplementos", sup.getInt("idSuplementos"))
                        .put("nome", ApiServer.text(sup.get("nome"), c.lang)));
            }
        }
        return new JSONObject().put("successGetRecomendedSupplementationsNewVersion", 1).put("getRecomendedSupplementations", out);
    }


    /** A title and message of the seed's "foodPlanMessages", in the call's language. */
    static JSONObject message(ApiServer s, String name, String lang) throws Exception {
        JSONObject m = s.data().getJSONObject("foodPlanMessages").getJSONObject(name);
        return new JSONObject().put("title", ApiServer.text(m.get("title"), lang)).put("message", ApiServer.text(m.get("message"), lang));
    }

    /** The member's history (one following of a plan) of this id that is not finalized yet, or null. */
    static JSONObject openHistory(ApiServer s, ApiServer.Call c, int idHistoricoPlanoAlimentar) throws Exception {
        JSONObject h = s.find("foodPlanHistory", "idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
        return h == null || !ofMember(h, c) || h.has("dataFim") ? null : h;
    }

    /** Starts following the plan: a new history, unless the plan is already started. */
    static JSONObject startFoodPlan(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject p = plan(s, c, c.in.optInt("idPlanoAlimentar", -1));
        if (p == null) return s.moreMessage("foodPlanNotFound", c.lang).put("successStartFoodPlan", "0");
        JSONObject h = s.find("foodPlanHistory", "idHistoricoPlanoAlimentar", p.opt("idHistoricoPlanoAlimentar"));
        if (h == null) {
            h = new JSONObject().put("idHistoricoPlanoAlimentar", s.nextId("foodPlanHistory", "idHistoricoPlanoAlimentar"))
                    .put("numSocio", c.member.getString("numSocio"))
                    .put("fk_idPlanoAlimentar", p.getInt("idPlanoAlimentar"))
                    .put("fk_idTiposPlanoAlimentar", c.in.optInt("idTiposPlanoAlimentar", p.optInt("idTiposPlanoAlimentar", 1)))
                    .put("dataInicio", ApiServer.now());
            s.array("foodPlanHistory").put(h);
            p.put("idHistoricoPlanoAlimentar", h.getInt("idHistoricoPlanoAlimentar"));
            p.put("dataUltimoRegisto", ApiServer.now());
        }
        return new JSONObject().put("successStartFoodPlan", "1")
                .put("idHistoricoPlanoAlimentar", String.valueOf(h.getInt("idHistoricoPlanoAlimentar")))
                .put("dataRegisto", h.getString("dataInicio"));
    }

    /** Marks the option of a meal as finished in the history (once). */
    static void finishOption(ApiServer s, ApiServer.Call c, JSONObject p, JSONObject h, int idOpcoesRefeicoes) throws Exception {
        h.remove("fk_idOpcoesRefeicoes");
        if (finishedOption(s, c, p, idOpcoesRefeicoes)) return;
        s.array("finishedMealOptions").put(new JSONObject().put("numSocio", c.member.getString("numSocio"))
                .put("fk_idPlanoAlimentar", p.getInt("idPlanoAlimentar"))
                .put("fk_idHistoricoPlanoAlimentar", h.getInt("idHistoricoPlanoAlimentar"))
                .put("fk_idOpcoesRefeicoes", idOpcoesRefeicoes).put("data", ApiServer.now()));
    }

    /** Opens an option of a meal of the started plan, or with finalize=1 finishes it. */
    static JSONObject startOrFinishMealOptionByClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject h = openHistory(s, c, c.in.optInt("fk_idHistoricoPlanoAlimentar", -1));
        if (h == null) return message(s, "foodPlanNotStarted", c.lang).put("successStartOrFinishMealOptionByClient", "0");
        JSONObject p = plan(s, c, h.getInt("fk_idPlanoAlimentar"));
        int idOpcoesRefeicoes = c.in.optInt("fk_idOpcoesRefeicoes", -1);
        if (p == null || mealOfOption(p, idOpcoesRefeicoes) == null) {
            return s.moreMessage("foodPlanNotFound", c.lang).put("successStartOrFinishMealOptionByClient", "0");
        }
        if (c.in.optInt("finalize", 0) == 1) finishOption(s, c, p, h, idOpcoesRefeicoes);
        else h.put("fk_idOpcoesRefeicoes", idOpcoesRefeicoes);
        p.put("dataUltimoRegisto", ApiServer.now());
        return new JSONObject().put("successStartOrFinishMealOptionByClient", "1");
    }

    /**
     * Writes the member's register of a food (or recipe) of an option in the history; an empty registo removes it.
     * An existing register is kept when overwrite is false. Gives the name of the error message, or null.
     */
    static String putRegister(ApiServer s, ApiServer.Call c, JSONObject p, JSONObject h, JSONObject in, boolean overwrite) throws Exception {
        int idOpcoesRefeicoes = in.optInt("fk_idOpcoesRefeicoes", -1);
        if (mealOfOption(p, idOpcoesRefeicoes) == null) return "foodPlanNotFound";
        String registo = in.optString("registo", "").trim().replace(",", ".");
        JSONArray all = s.array("mealRegisters");
        int at = -1;
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.optInt("fk_idHistoricoPlanoAlimentar", -1) == h.getInt("idHistoricoPlanoAlimentar")
                    && r.getInt("fk_idOpcoesRefeicoes") == idOpcoesRefeicoes
                    && String.valueOf(r.opt("fk_idAlimentos")).equals(String.valueOf(in.opt("fk_idAlimentos")))
                    && String.valueOf(r.opt("fk_idReceitasPlanos")).equals(String.valueOf(in.opt("fk_idReceitasPlanos")))) at = i;
        }
        if (registo.isEmpty()) {
            if (at >= 0) all.remove(at);
            return null;
        }
        double value;
        try {
            value = Double.parseDouble(registo);
        } catch (NumberFormatException e) {
            value = -1;
        }
        if (value < 0) return "registerInvalid";
        if (at >= 0 && !overwrite) return null;
        JSONObject r = at >= 0 ? all.getJSONObject(at) : new JSONObject()
                .put("idRegistosRefeicoes", s.nextId("mealRegisters", "idRegistosRefeicoes"))
                .put("numSocio", c.member.getString("numSocio"))
                .put("fk_idPlanoAlimentar", p.getInt("idPlanoAlimentar"))
                .put("fk_idHistoricoPlanoAlimentar", h.getInt("idHistoricoPlanoAlimentar"))
                .put("fk_idOpcoesRefeicoes", idOpcoesRefeicoes);
        if (in.has("fk_idAlimentos")) r.put("fk_idAlimentos", in.getInt("fk_idAlimentos"));
        if (in.has("fk_idReceitasPlanos")) r.put("fk_idReceitasPlanos", in.getInt("fk_idReceitasPlanos"));
        if (in.has("fk_idAlimentosSubstituto")) r.put("fk_idAlimentosSubstituto", in.getInt("fk_idAlimentosSubstituto"));
        else r.remove("fk_idAlimentosSubstituto");
        JSONObject food = s.find("foods", "idAlimentos", in.opt("fk_idAlimentos"));
        r.put("fk_idUnidades", in.optInt("fk_idUnidades", food == null ? 0 : food.getInt("idUnidades")));
        r.put("registo", registo).put("dataRefeicao", ApiServer.today()).put("dataRegisto", ApiServer.now());
        if (at < 0) all.put(r);
        return null;
    }

    static JSONObject addMealRegistByClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject h = openHistory(s, c, c.in.optInt("fk_idHistoricoPlanoAlimentar", -1));
        if (h == null) return message(s, "foodPlanNotStarted", c.lang).put("successAddMealRegistByClient", "0");
        JSONObject p = plan(s, c, h.getInt("fk_idPlanoAlimentar"));
        String error = p == null ? "foodPlanNotFound" : putRegister(s, c, p, h, c.in, true);
        if (error != null) return s.moreMessage(error, c.lang).put("successAddMealRegistByClient", "0");
        h.put("fk_idOpcoesRefeicoes", c.in.optInt("fk_idOpcoesRefeicoes"));
        p.put("dataUltimoRegisto", ApiServer.now());
        return new JSONObject().put("successAddMealRegistByClient", "1").put("title", "").put("message", "");
    }

    /** Ends the history: with itemsToFinalize and optionToFinalize, registers the plan's quantities and finishes those options first. */
    static JSONObject finalizeFoodPlan(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject h = openHistory(s, c, c.in.optInt("idHistoricoPlanoAlimentar", -1));
        if (h == null) return message(s, "foodPlanNotStarted", c.lang).put("successFinalizeFoodPlan", "0");
        JSONObject p = plan(s, c, h.getInt("fk_idPlanoAlimentar"));
        if (p == null) return s.moreMessage("foodPlanNotFound", c.lang).put("successFinalizeFoodPlan", "0");
        JSONArray items = c.in.optJSONArray("itemsToFinalize");
        for (int i = 0; items != null && i < items.length(); i++) {
            String error = putRegister(s, c, p, h, items.getJSONObject(i), false);
            if (error != null) return s.moreMessage(error, c.lang).put("successFinalizeFoodPlan", "0");
        }
        JSONArray options = c.in.optJSONArray("optionToFinalize");
        for (int i = 0; options != null && i < options.length(); i++) {
            int idOpcoesRefeicoes = options.getJSONObject(i).optInt("fk_idOpcoesRefeicoes", -1);
            if (mealOfOption(p, idOpcoesRefeicoes) != null) finishOption(s, c, p, h, idOpcoesRefeicoes);
        }
        h.put("dataFim", ApiServer.now());
        p.remove("idHistoricoPlanoAlimentar");
        p.put("dataUltimoRegisto", ApiServer.now());
        return new JSONObject().put("successFinalizeFoodPlan", "1");
    }


    /** The registers of a history (a finished following of a plan), by meal and option, with the plan's data. */
    static JSONObject getFoodPlanHistoryResume(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject h = s.find("foodPlanHistory", "idHistoricoPlanoAlimentar", c.in.optInt("idHistoricoPlanoAlimentar", -1));
        JSONObject p = h == null || !ofMember(h, c) ? null : plan(s, c, h.getInt("fk_idPlanoAlimentar"));
        if (p == null) return s.moreMessage("foodPlanNotFound", c.lang).put("successGetFoodPlanHistoryResume", 0);
        JSONArray regs = new JSONArray();
        JSONArray all = s.array("mealRegisters");
        JSONArray meals = p.optJSONArray("refeicoes") == null ? new JSONArray() : p.getJSONArray("refeicoes");
        for (int i = 0; i < meals.length(); i++) {
            JSONArray options = meals.getJSONObject(i).getJSONArray("opcoes");
            for (int j = 0; j < options.length(); j++) {
                JSONObject op = options.getJSONObject(j);
                java.util.List<JSONObject> list = new java.util.ArrayList<>();
                for (int k = 0; k < all.length(); k++) {
                    JSONObject r = all.getJSONObject(k);
                    if (r.optInt("fk_idHistoricoPlanoAlimentar", -1) == h.getInt("idHistoricoPlanoAlimentar")
                            && r.getInt("fk_idOpcoesRefeicoes") == op.getInt("idOpcoesRefeicoes")) list.add(r);
                }
                list.sort((a, b) -> order(op, a) - order(op, b));
                for (JSONObject r : list) {
                    JSONObject food = s.find("foods", "idAlimentos", r.has("fk_idAlimentosSubstituto") ? r.get("fk_idAlimentosSubstituto") : r.opt("fk_idAlimentos"));
                    regs.put(new JSONObject()
                            .put("descricaoRefeicao", ApiServer.text(meals.getJSONObject(i).get("nomeRefeicao"), c.lang))
                            .put("descricaoOpcao", ApiServer.text(op.get("nomeOpcao"), c.lang))
                            .put("descricao", food == null ? "" : ApiServer.text(food.get("nome"), c.lang))
                            .put("abvRegisto", unitOf(s, c, r.optInt("fk_idUnidades"), "abreviatura"))
                            .put("registo", r.getString("registo")));
                }
            }
        }
        JSONObject type = s.find("foodPlanTypes", "idTiposPlanoAlimentar", h.optInt("fk_idTiposPlanoAlimentar", 1));
        String start = h.getString("dataInicio");
        JSONObject planInfo = new JSONObject()
                .put("descricaoPlano", ApiServer.text(p.get("descricao"), c.lang))
                .put("descricaoTipoPlano", type == null ? "" : ApiServer.text(type.get("descricao"), c.lang))
                .put("dateRegisto", start.substring(0, 10)).put("dataRegisto", start)
                .put("dataFinalizacao", h.optString("dataFim", "null"));
        return new JSONObject().put("successGetFoodPlanHistoryResume", 1).put("planInfo", planInfo).put("allRegs", regs);
    }

    /** Position of a register's food among the foods of its option (999 when it is not one of them). */
    static int order(JSONObject option, JSONObject register) {
        JSONArray foods = option.optJSONArray("alimentos");
        for (int i = 0; foods != null && i < foods.length(); i++) {
            JSONObject f = foods.optJSONObject(i);
            if (f != null && f.optInt("fk_idAlimentos") == register.optInt("fk_idAlimentos", -1)) return f.optInt("ordemOpcao", i);
        }
        return 999;
    }

    /** The foods of a list of equivalents (foods that can replace each other), with their kcal in 100 g. */
    static JSONObject getFoodChangeOptions(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray foods = s.array("foods");
        for (int i = 0; i < foods.length(); i++) {
            JSONObject f = foods.getJSONObject(i);
            if (!f.has("fk_idListaEquivalentes") || f.getInt("fk_idListaEquivalentes") != c.in.optInt("fk_idListaEquivalentes", -1)) continue;
            out.put(new JSONObject().put("idAlimentos", f.getInt("idAlimentos"))
                    .put("nome", ApiServer.text(f.get("nome"), c.lang))
                    .put("calorias", String.valueOf(Math.round(f.optDouble("calorias100", 0)))));
        }
        return new JSONObject().put("successGetFoodChangeOptions", 1).put("getFoodChangeOptions", out);
    }

    /** A value of nutrition information: whole kcal, other values with one decimal. */
    static String amount(double value, String unidade) {
        if (unidade.equals("kcal")) return String.valueOf(Math.round(value));
        String v = String.valueOf(Math.round(value * 10) / 10.0);
        return v.endsWith(".0") ? v.substring(0, v.length() - 2) : v;
    }

    /**
     * The nutrition information of a food (fk_idAlimento): per 100 g and in the quantity that the meal option
     * (idOpcoesRefeicoes) of the member's plan gives of it (100 when the option has none). The seed has no recipes.
     */
    static JSONObject getFoodMealInformationsElementMobile(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject food = c.in.has("fk_idAlimento") ? s.find("foods", "idAlimentos", c.in.optInt("fk_idAlimento", -1)) : null;
        if (food == null) return message(s, "informationNotFound", c.lang).put("successGetFoodMealInformationsElementMobile", 0);
        double quantity = 100;
        JSONArray plans = s.array("foodPlans");
        for (int i = 0; c.in.has("idOpcoesRefeicoes") && i < plans.length(); i++) {
            JSONObject p = plans.getJSONObject(i);
            JSONObject meal = ofMember(p, c) ? mealOfOption(p, c.in.optInt("idOpcoesRefeicoes")) : null;
            JSONArray options = meal == null ? new JSONArray() : meal.getJSONArray("opcoes");
            for (int j = 0; j < options.length(); j++) {
                if (options.getJSONObject(j).getInt("idOpcoesRefeicoes") != c.in.optInt("idOpcoesRefeicoes")) continue;
                JSONArray foods = options.getJSONObject(j).getJSONArray("alimentos");
                for (int k = 0; k < foods.length(); k++) {
                    if (foods.getJSONObject(k).getInt("fk_idAlimentos") == food.getInt("idAlimentos")) {
                        quantity = Double.parseDouble(foods.getJSONObject(k).getString("quantidade"));
                    }
                }
            }
        }
        JSONArray info = new JSONArray();
        JSONArray nutrients = s.array("nutrients");
        for (int i = 0; i < nutrients.length(); i++) {
            JSONObject n = nutrients.getJSONObject(i);
            double per100 = food.optDouble(n.getString("campo"), 0);
            String unidade = n.getString("unidade");
            info.put(new JSONObject().put("descricao", ApiServer.text(n.get("descricao"), c.lang))
                    .put("abreviatura", n.getString("abreviatura"))
                    .put("valorPor100", amount(per100, unidade))
                    .put("valorTotal", amount(per100 * quantity / 100, unidade))
                    .put("valorPorcao", amount(per100 * quantity / 100, unidade))
                    .put("tag", n.getString("tag")).put("nivel", n.getInt("nivel")).put("unidade", unidade));
        }
        JSONArray out = new JSONArray().put(new JSONObject().put("fk_idAlimentos", food.getInt("idAlimentos"))
                .put("nome", ApiServer.text(food.get("nome"), c.lang))
                .put("quantidadeNaUnidade", (int) Math.round(quantity)).put("nutritionInformation", info));
        return new JSONObject().put("successGetFoodMealInformationsElementMobile", 1).put("getFoodMealInformations", out);
    }

    /** At login: the plan the member follows, with its meal option started and not finished (openFoodPlan); the newest plan not expired that the member has not seen yet (foodplanToNotify). */
    static void atLogin(ApiServer s, ApiServer.Call c, JSONObject out) throws Exception {
        JSONArray all = s.array("foodPlans");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject p = all.getJSONObject(i);
            if (!ofMember(p, c)) continue;
            JSONObject h = openHistory(s, c, p.optInt("idHistoricoPlanoAlimentar", -1));
            if (h != null) {
                out.put("openFoodPlan", new JSONObject().put("idHistoricoPlanoAlimentar", String.valueOf(h.getInt("idHistoricoPlanoAlimentar")))
                        .put("fk_idTiposPlanoAlimentar", String.valueOf(h.optInt("fk_idTiposPlanoAlimentar", 1)))
                        .put("fk_idOpcoesRefeicoes", String.valueOf(h.opt("fk_idOpcoesRefeicoes")))
                        .put("fk_idPlanoAlimentar", String.valueOf(p.getInt("idPlanoAlimentar")))
                        .put("descricao", ApiServer.text(p.get("descricao"), c.lang)));
            }
            if (p.optInt("lido", 1) == 0 && !expired(p) && !out.has("foodplanToNotify")) {
                String message = message(s, "newPlan", c.lang).getString("message").replace("{plano}", ApiServer.text(p.get("descricao"), c.lang));
                out.put("foodplanToNotify", planInfo(s, c, p, currentPlan(s, c)).put("message", message));
            }
        }
    }
}
