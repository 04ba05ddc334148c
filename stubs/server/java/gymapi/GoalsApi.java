/*
 * Stand-in of apiGoals.php of the gym's API server (not reachable here): the member's goals, set by the
 * professionals or by the member, their configurations, creating, editing, cancelling and deleting them, and
 * their history.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

class GoalsApi {

    static void register(ApiServer s) {
        s.on("apiGoals.php", "getClientGoalsOfClientAndProfMobile", false, c -> getClientGoalsOfClientAndProfMobile(s, c));
        s.on("apiGoals.php", "getGoalsConfigurations", false, c -> getGoalsConfigurations(s, c));
        s.on("apiGoals.php", "createClientGoalByClient", false, c -> saveClientGoalByClient(s, c, false));
        s.on("apiGoals.php", "updateClientGoalByClient", false, c -> saveClientGoalByClient(s, c, true));
        s.on("apiGoals.php", "cancelGoalByClient", false, c -> cancelGoalByClient(s, c));
        s.on("apiGoals.php", "deleteGoalByClient", false, c -> deleteGoalByClient(s, c));
        s.on("apiGoals.php", "getAllHistoricOfGoalsByModuleForClient", false, c -> getAllHistoricOfGoalsByModuleForClient(s, c));
    }

    /** The goals of the member that are not deleted. */
    static JSONArray goalsOf(ApiServer s, String numSocio) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = s.array("goals");
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            if (String.valueOf(g.opt("numSocio")).equals(numSocio) && g.optInt("apagada") == 0) out.put(g);
        }
        return out;
    }

    /** The member's current value of a goal type: the latest register of its parameter, else the last one given. */
    static String currentValue(ApiServer s, String numSocio, JSONObject type) throws JSONException {
        int idVariavel = type.optInt("fk_idVariaveisAvaliacaoFisica", 0);
        if (idVariavel != 0) {
            java.util.List<JSONObject> regs = PhysicalEvaluationApi.registers(s, numSocio, idVariavel);
            if (!regs.isEmpty()) return regs.get(0).getString("resposta");
        }
        JSONArray goals = goalsOf(s, numSocio);
        for (int i = goals.length() - 1; i >= 0; i--) {
            JSONObject g = goals.getJSONObject(i);
            if (g.optInt("fk_idMetas") == type.getInt("idMetas") && g.has("valorAtualCliente")) return g.getString("valorAtualCliente");
        }
        return "null";
    }

    static String days(String from, String to) {
        if (from.isEmpty() || to.isEmpty()) return "null";
        return String.valueOf(ChronoUnit.DAYS.between(LocalDate.parse(from.substring(0, 10)), LocalDate.parse(to.substring(0, 10))));
    }

    static String dayMonthYear(String date) {
        return date.length() < 10 ? date : date.substring(8, 10) + "-" + date.substring(5, 7) + "-" + date.substring(0, 4);
    }

    static String orNull(String value) {
        return value == null || value.isEmpty() ? "null" : value;
    }

    /** A goal of the member as the app reads it. */
    static JSONObject goal(ApiServer s, JSONObject g, String numSocio, String lang) throws JSONException {
        JSONObject type = s.find("goalTypes", "idMetas", g.opt("fk_idMetas"));
        JSONObject module = s.find("goalModules", "idModulos", type.opt("fk_idModulos"));
        JSONObject unit = s.find("goalUnits", "idUnidadeMetas", g.opt("fk_idUnidadeMetas"));
        JSONObject criterion = s.find("goalCriteria", "idCriterioComparacao", g.opt("fk_idCriterioComparacao"));
        JSONObject period = s.find("goalPeriods", "idPeriodicidade", g.opt("fk_idPeriodicidade"));
        JSONObject status = s.find("goalStatus", "idStatusMetas", status(g));
        JSONObject prof = s.find("employees", "numFuncionario", g.opt("numFuncionario"));
        String today = ApiServer.today();
        return new JSONObject()
                .put("idMetasClientes", g.getInt("idMetasClientes"))
                .put("idMetas", String.valueOf(type.getInt("idMetas")))
                .put("fk_idMetas", type.getInt("idMetas"))
                .put("nomeMeta", ApiServer.text(type.get("descricao"), lang))
                .put("fk_idModulos", String.valueOf(type.getInt("fk_idModulos")))
                .put("nomeModulo", module == null ? "" : ApiServer.text(module.get("descricao"), lang))
                .put("fk_idTipoMetas", g.getInt("fk_idTipoMetas"))
                .put("dataCriacao", g.optString("dataCriacao"))
                .put("dataInicio", g.optString("dataInicio"))
                .put("dataLimite", orNull(g.optString("dataLimite")))
                .put("dataConclusao", orNull(g.optString("dataConclusao")))
                .put("valorMeta", g.getString("valorMeta"))
                .put("valorAtualCliente", currentValue(s, numSocio, type))
                .put("fk_idUnidadeMetas", g.optInt("fk_idUnidadeMetas"))
                .put("abreviatura", unit == null ? "" : unit.getString("abreviatura"))
                .put("abreviaturaUnidade", unit == null ? "" : unit.getString("abreviatura"))
                .put("fk_idStatusMetas", String.valueOf(status(g)))
                .put("statusMeta", ApiServer.text(status.get("descricao"), lang))
                .put("corMeta", status.getString("cor"))
                .put("fk_idPeriodicidade", g.optInt("fk_idPeriodicidade"))
                .put("periocidade", period == null ? "null" : ApiServer.text(period.get("descricao"), lang))
                .put("escalaPeriodicidade", period == null ? "null" : ApiServer.text(period.get("escala"), lang))
                .put("fk_idCriterioComparacao", g.optInt("fk_idCriterioComparacao"))
                .put("criterioComparacao", criterion == null ? "null" : ApiServer.text(criterion.get("descricao"), lang))
                .put("comparacaoMeta", criterion == null ? "null" : ApiServer.text(criterion.get("descricao"), lang))
                .put("simbolo", criterion == null ? "null" : criterion.getString("simbolo"))
                .put("simboloComparacaoMeta", criterion == null ? "null" : criterion.getString("simbolo"))
                .put("nickname", prof == null ? "" : prof.getString("nickname"))
                .put("diffDays", days(today, g.optString("dataLimite")))
                .put("diffDaysFinishGoal", days(g.optString("dataInicio"), g.optString("dataConclusao")))
                .put("diffDaysInitGoal", days(today, g.optString("dataInicio")));
    }

    static JSONObject getClientGoalsOfClientAndProfMobile(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONArray goals = goalsOf(s, numSocio);
        JSONArray out = new JSONArray();
        for (int i = 0; i < goals.length(); i++) {
            JSONObject g = goal(s, goals.getJSONObject(i), numSocio, c.lang);
            // this list gives its dates as dd-MM-yyyy: the app shows them and its goal form parses them so
            for (String k : new String[]{"dataCriacao", "dataInicio", "dataLimite", "dataConclusao"}) g.put(k, dayMonthYear(g.getString(k)));
            out.put(g);
        }
        if (out.length() == 0) return new JSONObject().put("successGetClientGoalsMobile", "0");
        return new JSONObject().put("successGetClientGoalsMobile", "1").put("getClientGoalsMobile", out);
    }

    /** id and descricao (in the call's language) of each object of a seed's array, with the id under a new name. */
    static JSONArray items(ApiServer s, String arrayName, String idField, String outIdField, String lang) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = s.array(arrayName);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            out.put(new JSONObject().put(outIdField, o.getInt(idField)).put("descricao", ApiServer.text(o.get("descricao"), lang)));
        }
        return out;
    }

    static JSONObject getGoalsConfigurations(ApiServer s, ApiServer.Call c) throws Exception {
        String last = c.in.optString("lastDateTime");
        JSONObject out = new JSONObject().put("currDateTime", ApiServer.now());
        if (!last.isEmpty() && last.compareTo(s.data().optString("goalsConfigurationsDate", "")) >= 0) {
            return out.put("successGetGoalsConfigurations", -1);
        }
        JSONArray goals = new JSONArray();
        JSONArray types = s.array("goalTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONObject t = types.getJSONObject(i);
            goals.put(new JSONObject().put("idMetas", t.getInt("idMetas")).put("descricao", ApiServer.text(t.get("descricao"), c.lang))
                    .put("fk_idModulos", t.getInt("fk_idModulos")).put("unidades", new JSONArray().put(t.getInt("fk_idUnidadeMetas"))));
        }
        JSONArray units = new JSONArray();
        JSONArray allUnits = s.array("goalUnits");
        for (int i = 0; i < allUnits.length(); i++) {
            JSONObject u = allUnits.getJSONObject(i);
            units.put(new JSONObject().put("idUnidadeMetas", u.getInt("idUnidadeMetas")).put("abreviatura", u.getString("abreviatura")));
        }
        return out.put("successGetGoalsConfigurations", 1)
                .put("getGoals", goals)
                .put("getGoalsUnits", units)
                .put("getValuesRepresentation", items(s, "goalValuesRepresentation", "idRepresentacaoValores", "idRepresentacaoValores", c.lang))
                .put("getCompareCriteria", items(s, "goalCriteria", "idCriterioComparacao", "idCriterioComparacao", c.lang))
                .put("getPeriod", items(s, "goalPeriods", "idPeriodicidade", "idPeriodicidade", c.lang));
    }

    /** A goal of the member's own (not one set by a professional), or null. */
    static JSONObject ownGoal(ApiServer s, String numSocio, Object idMetasClientes) throws JSONException {
        JSONObject g = s.find("goals", "idMetasClientes", idMetasClientes);
        if (g == null || !String.valueOf(g.opt("numSocio")).equals(numSocio) || g.optInt("apagada") == 1 || g.optInt("fk_idTipoMetas") != 2) return null;
        return g;
    }

    static JSONObject saveClientGoalByClient(ApiServer s, ApiServer.Call c, boolean update) throws Exception {
        String key = update ? "successUpdateClientGoal" : "successCreateClientGoal";
        String numSocio = c.member.getString("numSocio");
        JSONObject type = s.find("goalTypes", "idMetas", c.in.optInt("fk_idMetas", -1));
        String valor = c.in.optString("valorMeta").trim();
        String inicio = c.in.optString("dataInicio");
        String limite = c.in.optString("dataLimite");
        JSONObject g = update ? ownGoal(s, numSocio, c.in.optInt("idMetasClientes", -1)) : new JSONObject();
        if (g == null) {
            return s.message("goalMessages", "notOwn", c.lang).put(key, "0");
        }
        if (type == null || valor.isEmpty() || inicio.isEmpty() || (!limite.isEmpty() && limite.compareTo(inicio) < 0)
                || s.find("goalCriteria", "idCriterioComparacao", c.in.optInt("fk_idCriterioComparacao", -1)) == null) {
            return s.message("goalMessages", "missingData", c.lang).put(key, "0");
        }
        if (!update) {
            g.put("idMetasClientes", s.nextId("goals", "idMetasClientes")).put("numSocio", numSocio).put("fk_idTipoMetas", 2)
                    .put("dataCriacao", ApiServer.today()).put("apagada", 0).put("cancelada", 0).put("dataConclusao", "");
            s.array("goals").put(g);
        }
        // the app sends the value as a float (63.7 as 63.70000076293945): kept as a decimal of two places
        valor = new java.math.BigDecimal(valor).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        g.put("fk_idMetas", type.getInt("idMetas")).put("valorMeta", valor).put("dataInicio", inicio).put("dataLimite", limite)
                .put("fk_idCriterioComparacao", c.in.optInt("fk_idCriterioComparacao"))
                .put("fk_idPeriodicidade", c.in.optInt("fk_idPeriodicidade"))
                .put("fk_idUnidadeMetas", c.in.optInt("fk_idUnidadeMetas", type.getInt("fk_idUnidadeMetas")));
        return s.message("goalMessages", update ? "updated" : "created", c.lang).put(key, "1");
    }

    static JSONObject cancelGoalByClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject g = ownGoal(s, c.member.getString("numSocio"), c.in.optInt("idMetasClientes", -1));
        if (g == null || status(g) == 5) {
            return s.message("goalMessages", "notOwn", c.lang).put("successCancelGoal", "0");
        }
        g.put("cancelada", 1);
        return s.message("goalMessages", "cancelled", c.lang).put("successCancelGoal", "1");
    }

    static JSONObject deleteGoalByClient(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONArray ids = c.in.optJSONArray("idMetasClientesToCancel");
        if (ids == null || ids.length() == 0) {
            return s.message("goalMessages", "notOwn", c.lang).put("successDeleteGoals", "0");
        }
        for (int i = 0; i < ids.length(); i++) {
            if (ownGoal(s, numSocio, ids.optInt(i)) == null) {
                return s.message("goalMessages", "notOwn", c.lang).put("successDeleteGoals", "0");
            }
        }
        for (int i = 0; i < ids.length(); i++) ownGoal(s, numSocio, ids.optInt(i)).put("apagada", 1);
        return s.message("goalMessages", "deleted", c.lang).put("successDeleteGoals", "1");
    }

    static JSONObject getAllHistoricOfGoalsByModuleForClient(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONArray types = s.array("goalTypes");
        JSONArray getGoals = new JSONArray();
        for (int i = 0; i < types.length(); i++) {
            JSONObject t = types.getJSONObject(i);
            JSONObject unit = s.find("goalUnits", "idUnidadeMetas", t.opt("fk_idUnidadeMetas"));
            getGoals.put(new JSONObject().put("idMetas", t.getInt("idMetas")).put("fk_idModulos", t.getInt("fk_idModulos"))
                    .put("descricao", ApiServer.text(t.get("descricao"), c.lang))
                    .put("valorAtualCliente", currentValue(s, numSocio, t))
                    .put("unidade", unit == null ? "" : unit.getString("abreviatura")));
        }
        JSONArray goals = goalsOf(s, numSocio);
        JSONArray getClientGoals = new JSONArray();
        for (int i = 0; i < goals.length(); i++) getClientGoals.put(goal(s, goals.getJSONObject(i), numSocio, c.lang));

        // Filters: 1 who set the goal, 2 the area (module), 3 the state
        JSONArray filters = new JSONArray();
        JSONArray byType = new JSONArray();
        JSONArray goalKinds = s.array("goalKinds");
        for (int i = 0; i < goalKinds.length(); i++) {
            JSONObject k = goalKinds.getJSONObject(i);
            byType.put(new JSONObject().put("id", k.getInt("idTipoMetas")).put("desc", ApiServer.text(k.get("descricao"), c.lang)).put("selected", true));
        }
        JSONArray byModule = new JSONArray();
        JSONArray modules = s.array("goalModules");
        for (int i = 0; i < modules.length(); i++) {
            JSONObject m = modules.getJSONObject(i);
            byModule.put(new JSONObject().put("id", m.getInt("idModulos")).put("desc", ApiServer.text(m.get("descricao"), c.lang)).put("selected", false));
        }
        JSONArray byStatus = new JSONArray();
        JSONArray states = s.array("goalStatus");
        for (int i = 0; i < states.length(); i++) {
            JSONObject st = states.getJSONObject(i);
            byStatus.put(new JSONObject().put("id", st.getInt("idStatusMetas")).put("desc", ApiServer.text(st.get("descricao"), c.lang)).put("selected", false));
        }
        JSONObject labels = s.data().getJSONObject("goalFilterNames");
        filters.put(new JSONObject().put("id", 1).put("desc", ApiServer.text(labels.get("type"), c.lang)).put("type", 1).put("order", 1).put("listOptions", byType));
        filters.put(new JSONObject().put("id", 2).put("desc", ApiServer.text(labels.get("module"), c.lang)).put("type", 1).put("order", 2).put("listOptions", byModule));
        filters.put(new JSONObject().put("id", 3).put("desc", ApiServer.text(labels.get("status"), c.lang)).put("type", 1).put("order", 3).put("listOptions", byStatus));

        return new JSONObject().put("successGetAllHistoricOfGoalsByModuleForClient", 1)
                .put("getGoals", getGoals).put("getClientGoals", getClientGoals).put("filters", filters);
    }

    /** The state of a goal: 1 achieved, 2 not achieved, 3 in progress, 4 not started yet, 5 cancelled. */
    static int status(JSONObject g) {
        if (g.optInt("cancelada") == 1) return 5;
        if (!g.optString("dataConclusao").isEmpty()) return 1;
        String today = ApiServer.today();
        if (today.compareTo(g.optString("dataInicio")) < 0) return 4;
        if (!g.optString("dataLimite").isEmpty() && today.compareTo(g.optString("dataLimite")) > 0) return 2;
        return 3;
    }

    /** The parameter of the physical evaluation that a goal is measured by (0 when none). */
    static int parameterOf(ApiServer s, JSONObject g) throws JSONException {
        JSONObject type = s.find("goalTypes", "idMetas", g.opt("fk_idMetas"));
        return type == null ? 0 : type.optInt("fk_idVariaveisAvaliacaoFisica", 0);
    }

    /** Whether a value reaches the goal, by its criterion (">=" or "<="). */
    static boolean reached(ApiServer s, JSONObject g, String value) throws JSONException {
        JSONObject criterion = s.find("goalCriteria", "idCriterioComparacao", g.opt("fk_idCriterioComparacao"));
        try {
            double v = Double.parseDouble(value.replace(",", "."));
            double goal = Double.parseDouble(g.getString("valorMeta").replace(",", "."));
            return criterion != null && criterion.getString("simbolo").equals("<=") ? v <= goal : v >= goal;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
