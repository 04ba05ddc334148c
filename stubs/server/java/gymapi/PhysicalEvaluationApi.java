/*
 * Stand-in of apiPhysicalEvaluation.php of the gym's API server (not reachable here): the member's physical
 * evaluation (groups, parameters and their registers, by the professional or by the member), adding, editing and
 * deleting the member's own registers.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PhysicalEvaluationApi {

    static void register(ApiServer s) {
        s.on("apiPhysicalEvaluation.php", "getPhysicalEvaluationsTypesAndParametersValues", false, c -> getPhysicalEvaluationsTypesAndParametersValues(s, c));
        s.on("apiPhysicalEvaluation.php", "addOrUpdatePhysicalEvaluationRegisterByClient", false, c -> addOrUpdatePhysicalEvaluationRegisterByClient(s, c));
        s.on("apiPhysicalEvaluation.php", "deletePhysicalEvaluationRegistByClient", false, c -> deletePhysicalEvaluationRegistByClient(s, c));
    }

    /** The member's registers of a parameter, the latest first (type 1 by a professional, 2 by the member). */
    static List<JSONObject> registers(ApiServer s, String numSocio, int idVariavel) throws JSONException {
        List<JSONObject> regs = new ArrayList<>();
        JSONArray all = s.array("physicalEvaluationAnswers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (String.valueOf(r.opt("numSocio")).equals(numSocio) && r.getInt("fk_idVariaveisAvaliacaoFisica") == idVariavel) {
                regs.add(r);
            }
        }
        regs.sort((a, b) -> {
            int d = b.optString("dataRegisto").compareTo(a.optString("dataRegisto"));
            return d != 0 ? d : b.optInt("idRespostasAvaliacaoFisicaClientes") - a.optInt("idRespostasAvaliacaoFisicaClientes");
        });
        return regs;
    }

    /** The change, in percent, from the register before it (0 when there is none or it is not a number). */
    static String result(String resposta, String before) {
        try {
            double now = Double.parseDouble(resposta.replace(",", "."));
            double was = Double.parseDouble(before.replace(",", "."));
            if (was == 0) return "0";
            return String.valueOf(Math.round((now - was) * 100 / was));
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * The graph page of chartsNewDevelopment/index.php?typeOfGraph=3 (the web page the app shows in a WebView): the
     * member's values of the parameter typeFilter, the latest "limite" of them (filter1: 1 by the professionals,
     * 2 the member's own), oldest first.
     */
    static String graphPage(ApiServer s, JSONObject member, JSONObject q) throws JSONException {
        JSONObject p = s.find("physicalEvaluationParameters", "idVariaveisAvaliacaoFisica", q.optString("typeFilter"));
        if (p == null) return null;
        String types = q.optString("filter1");
        int limit = q.optInt("limite", q.optInt("filter2", 5));
        List<String[]> rows = new ArrayList<>();
        for (JSONObject r : registers(s, member.getString("numSocio"), p.getInt("idVariaveisAvaliacaoFisica"))) {
            if (rows.size() < limit && (types.isEmpty() || Arrays.asList(types.split(",")).contains(String.valueOf(r.getInt("type"))))) {
                rows.add(0, new String[]{r.getString("dataRegisto").substring(0, 10), r.getString("resposta")});
            }
        }
        return ApiServer.graphPage(ApiServer.text(p.get("descricao"), q.optString("lang", "pt")) + " (" + p.optString("abreviatura") + ")", rows);
    }

    static JSONObject getPhysicalEvaluationsTypesAndParametersValues(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        boolean profs = c.in.optString("filterProfs").equals("1");
        boolean clients = c.in.optString("filterClients").equals("1");
        List<String> onlyParams = c.in.optString("filterParameters").isEmpty() ? null
                : Arrays.asList(c.in.optString("filterParameters").split(","));
        String from = c.in.optString("dataInicio");
        String to = c.in.optString("dataFim");

        JSONArray parameters = new JSONArray();
        JSONArray goals = new JSONArray();
        JSONArray all = s.array("physicalEvaluationParameters");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            int id = p.getInt("idVariaveisAvaliacaoFisica");
            if (onlyParams != null && !onlyParams.contains(String.valueOf(id))) continue;
            List<JSONObject> regs = registers(s, numSocio, id);
            JSONArray out = new JSONArray();
            for (int j = 0; j < regs.size(); j++) {
                JSONObject r = regs.get(j);
                int type = r.getInt("type");
                if ((profs || clients) && !((profs && type == 1) || (clients && type == 2))) continue;
                String day = r.getString("dataRegisto").substring(0, 10);
                if (!from.isEmpty() && day.compareTo(from) < 0) continue;
                if (!to.isEmpty() && day.compareTo(to) > 0) continue;
                out.put(new JSONObject()
                        .put("idRespostasAvaliacaoFisicaClientes", r.getInt("idRespostasAvaliacaoFisicaClientes"))
                        .put("dataRegisto", r.getString("dataRegisto"))
                        .put("resposta", r.getString("resposta"))
                        .put("result", j + 1 < regs.size() ? result(r.getString("resposta"), regs.get(j + 1).getString("resposta")) : "0")
                        .put("type", type));
            }
            parameters.put(new JSONObject()
                    .put("idVariaveisAvaliacaoFisica", id)
                    .put("descricao", ApiServer.text(p.get("descricao"), c.lang))
                    .put("fk_idGrupoAvaliacaoFisica", p.getInt("fk_idGrupoAvaliacaoFisica"))
                    .put("fk_idTipoPergunta", p.getInt("fk_idTipoPergunta"))
                    .put("regs", out));

            // The goals of the member on this parameter that are in progress
            String profGoal = "";
            String clientGoal = "";
            JSONArray allGoals = s.array("goals");
            for (int j = 0; j < allGoals.length(); j++) {
                JSONObject g = allGoals.getJSONObject(j);
                if (!String.valueOf(g.opt("numSocio")).equals(numSocio) || GoalsApi.parameterOf(s, g) != id
                        || GoalsApi.status(g) != 3) continue;
                if (g.optInt("fk_idTipoMetas") == 2) clientGoal = g.getString("valorMeta");
                else profGoal = g.getString("valorMeta");
            }
            if (!regs.isEmpty() || !profGoal.isEmpty() || !clientGoal.isEmpty()) {
                goals.put(new JSONObject()
                        .put("idVariaveisAvaliacaoFisica", id)
                        .put("abreviatura", p.optString("abreviatura"))
                        .put("lastRecord", regs.isEmpty() ? "" : regs.get(0).getString("resposta"))
                        .put("lastRecordType", regs.isEmpty() ? 1 : regs.get(0).getInt("type"))
                        .put("profGoalRecord", profGoal)
                        .put("clientGoalRecord", clientGoal));
            }
        }

        JSONArray types = new JSONArray();
        JSONArray groups = s.array("physicalEvaluationGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            types.put(new JSONObject().put("idGrupoAvaliacaoFisica", g.getInt("idGrupoAvaliacaoFisica"))
                    .put("descricao", ApiServer.text(g.get("descricao"), c.lang)));
        }

        // The evaluations by the professionals: the latest one's notes and recommendations, and all the notes
        String notas = "";
        String recomendacoes = "";
        String latest = "";
        JSONArray allNotes = new JSONArray();
        JSONArray evaluations = s.array("physicalEvaluations");
        for (int i = 0; i < evaluations.length(); i++) {
            JSONObject e = evaluations.getJSONObject(i);
            if (!String.valueOf(e.opt("numSocio")).equals(numSocio)) continue;
            if (e.getString("dataRegisto").compareTo(latest) > 0) {
                latest = e.getString("dataRegisto");
                notas = e.optString("notas");
                recomendacoes = e.optString("recomendacoes");
            }
            if (!e.optString("notas").isEmpty()) {
                JSONObject prof = s.find("employees", "numFuncionario", e.opt("numFuncionario"));
                allNotes.put(new JSONObject().put("id", e.getInt("id")).put("notas", e.getString("notas"))
                        .put("dataRegisto", e.getString("dataRegisto"))
                        .put("nickname", prof == null ? "" : prof.getString("nickname")));
            }
        }

        JSONArray filters = s.filters("physicalEvaluationGraphFilters", c.lang);

        return new JSONObject().put("successGetPhysicalEvaluationsTypesAndParametersValues", 1)
                .put("filters", filters)
                .put("getParamenters", parameters)
                .put("getPhysicalEvaluationsTypes", types)
                .put("getClientGoalsMobile", goals)
                .put("notas", notas)
                .put("recomendacoes", recomendacoes)
                .put("allNotes", allNotes);
    }

    static JSONObject addOrUpdatePhysicalEvaluationRegisterByClient(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        int idVariavel = c.in.optInt("fk_idVariaveisAvaliacaoFisica", -1);
        String resposta = c.in.optString("resposta").trim();
        JSONObject p = s.find("physicalEvaluationParameters", "idVariaveisAvaliacaoFisica", idVariavel);
        if (p == null || resposta.isEmpty()) {
            return new JSONObject().put("successAddPhysicalEvaluationRegistByClient", "0")
                    .put("message", s.message("physicalEvaluationMessages", "notSaved", c.lang).getString("message"));
        }
        JSONObject reg;
        if (c.in.has("idRespostasAvaliacaoFisicaClientes")) {
            reg = s.find("physicalEvaluationAnswers", "idRespostasAvaliacaoFisicaClientes", c.in.optInt("idRespostasAvaliacaoFisicaClientes"));
            if (reg == null || !String.valueOf(reg.opt("numSocio")).equals(numSocio) || reg.getInt("type") != 2) {
                return new JSONObject().put("successAddPhysicalEvaluationRegistByClient", "0")
                        .put("message", s.message("physicalEvaluationMessages", "notOwn", c.lang).getString("message"));
            }
            reg.put("resposta", resposta);
        } else {
            reg = new JSONObject()
                    .put("idRespostasAvaliacaoFisicaClientes", s.nextId("physicalEvaluationAnswers", "idRespostasAvaliacaoFisicaClientes"))
                    .put("numSocio", numSocio).put("fk_idVariaveisAvaliacaoFisica", idVariavel)
                    .put("resposta", resposta).put("dataRegisto", ApiServer.now()).put("type", 2);
            s.array("physicalEvaluationAnswers").put(reg);
        }
        JSONObject out = new JSONObject().put("successAddPhysicalEvaluationRegistByClient", "1");

        // A goal in progress on this parameter that the new value reaches is achieved
        JSONArray goals = s.array("goals");
        for (int i = 0; i < goals.length(); i++) {
            JSONObject g = goals.getJSONObject(i);
            if (!String.valueOf(g.opt("numSocio")).equals(numSocio) || GoalsApi.parameterOf(s, g) != idVariavel
                    || GoalsApi.status(g) != 3) continue;
            g.put("valorAtualCliente", resposta);
            if (GoalsApi.reached(s, g, resposta)) {
                g.put("dataConclusao", ApiServer.today());
                out.put("goalMessage", s.message("physicalEvaluationMessages", "goalAchieved", c.lang).getString("message")
                        .replace("{goal}", ApiServer.text(p.get("descricao"), c.lang)));
            }
        }
        return out;
    }

    static JSONObject deletePhysicalEvaluationRegistByClient(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONArray ids = c.in.optJSONArray("idsToDelete");
        JSONArray all = s.array("physicalEvaluationAnswers");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject r = s.find("physicalEvaluationAnswers", "idRespostasAvaliacaoFisicaClientes", ids.optInt(i));
            if (r == null || !String.valueOf(r.opt("numSocio")).equals(numSocio) || r.getInt("type") != 2) {
                JSONObject msg = s.message("physicalEvaluationMessages", "notOwn", c.lang);
                return new JSONObject().put("successDeletePhysicalEvaluationRegistByClient", "0")
                        .put("title", msg.getString("title")).put("message", msg.getString("message"));
            }
        }
        for (int i = all.length() - 1; i >= 0; i--) {
            for (int j = 0; ids != null && j < ids.length(); j++) {
                if (all.getJSONObject(i).getInt("idRespostasAvaliacaoFisicaClientes") == ids.optInt(j)) {
                    all.remove(i);
                    break;
                }
            }
        }
        return new JSONObject().put("successDeletePhysicalEvaluationRegistByClient", "1");
    }
}
