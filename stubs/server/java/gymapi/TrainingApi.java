/*
 * Stand-in of the training plans' methods of api.php of the gym's API server (not reachable here): the member's
 * plans by type, and the deletion of the member's own plans.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONObject;

class TrainingApi {

    /** The type of the plans that the member makes himself (the others come from the gym's trainers). */
    static final int OWN_PLANS = 2;

    static void register(ApiServer s) {
        s.on("api.php", "getHistoricalOfTrainingPlanByClient", false, c -> getHistoricalOfTrainingPlanByClient(s, c));
        s.on("api.php", "deleteTrainingPlanByClient", false, c -> deleteTrainingPlanByClient(s, c));
    }

    /** A plan as the app reads it (TrainingPlanInfo). */
    static JSONObject planInfo(ApiServer s, JSONObject p, String lang) throws Exception {
        JSONObject prof = s.find("employees", "numFuncionario", p.opt("fk_numFuncionario"));
        JSONObject type = s.find("trainingPlanTypes", "idTipoPlanoTreino", p.getInt("fk_idTipoPlanoTreino"));
        String fim = p.optString("fim");
        return new JSONObject()
                .put("id_planoTreino", p.getInt("id_planoTreino"))
                .put("fk_idTipoPlanoTreino", p.getInt("fk_idTipoPlanoTreino"))
                .put("descricaoTipoPlano", type == null ? "" : ApiServer.text(type.get("descricao"), lang))
                .put("Professor", prof == null ? "null" : prof.getString("nickname"))
                .put("numEsquema", p.getInt("numEsquema"))
                .put("nomePlano", p.getString("nomePlano"))
                .put("objectivo", p.optString("objectivo"))
                .put("idObjetivo", p.optInt("idObjetivo"))
                .put("inicio", p.optString("inicio"))
                .put("fim", fim)
                .put("frequencia", p.optInt("frequencia"))
                .put("peso", p.optInt("peso"))
                .put("altura", p.optInt("altura"))
                .put("metodoTreino", p.optString("metodoTreino"))
                .put("modoAplicacao", p.optString("modoAplicacao"))
                .put("tipoTrabalhoMuscular", p.optString("tipoTrabalhoMuscular"))
                .put("intensidade", p.optString("intensidade"))
                .put("observacoes", p.optString("observacoes"))
                .put("lido", p.optInt("lido", 0))
                .put("editado", p.optInt("editado", 0))
                .put("expirado", !fim.isEmpty() && fim.compareTo(ApiServer.today()) < 0 ? 1 : 0);
    }

    /** The member's plans, newest first. */
    static JSONArray plansOf(ApiServer s, String numSocio) throws Exception {
        JSONArray all = s.array("trainingPlans");
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (String.valueOf(p.opt("numSocio")).equals(numSocio)) list.add(p);
        }
        list.sort((a, b) -> b.optInt("id_planoTreino") - a.optInt("id_planoTreino"));
        JSONArray out = new JSONArray();
        for (JSONObject p : list) out.put(p);
        return out;
    }

    static JSONObject getHistoricalOfTrainingPlanByClient(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        int onlyType = c.in.optInt("fk_idTipoPlanoTreino", 0);
        int limit = c.in.optInt("limit", 0);
        JSONArray plans = plansOf(s, numSocio);
        JSONArray history = new JSONArray();
        JSONArray types = new JSONArray();
        JSONArray allTypes = s.array("trainingPlanTypes");
        int totalUnread = 0;
        for (int t = 0; t < allTypes.length(); t++) {
            JSONObject type = allTypes.getJSONObject(t);
            int id = type.getInt("idTipoPlanoTreino");
            if (onlyType != 0 && id != onlyType) continue;
            int n = 0;
            int unread = 0;
            for (int i = 0; i < plans.length(); i++) {
                JSONObject p = plans.getJSONObject(i);
                if (p.getInt("fk_idTipoPlanoTreino") != id) continue;
                if (p.optInt("lido", 0) == 0) unread++;
                n++;
                if (limit == 0 || n <= limit) history.put(planInfo(s, p, c.lang));
            }
            totalUnread += unread;
            types.put(new JSONObject().put("idTipoPlanoTreino", id)
                    .put("descricao", ApiServer.text(type.get("descricao"), c.lang))
                    .put("icon", type.optString("icon"))
                    .put("seeAll", limit != 0 && n > limit ? 1 : 0)
                    .put("unread", unread));
        }
        Object current = c.member.has("fk_idPlanoTreino") ? c.member.get("fk_idPlanoTreino") : "null";
        return new JSONObject().put("successGetHistoricalOfTrainingPlan", 1)
                .put("fk_idPlanoTreino", String.valueOf(current))
                .put("showNotifyButtonOnNoPlans", s.settings().optInt("showNotifyButtonOnNoPlans", 0))
                .put("totalUnread", String.valueOf(totalUnread))
                .put("getAllTypes", types)
                .put("getHistoricalOfTrainingPlan", history);
    }

    static JSONObject deleteTrainingPlanByClient(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONArray deleted = new JSONArray();
        JSONArray all = s.array("trainingPlans");
        for (String id : c.in.optString("id_planoTreino").split(",")) {
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject p = all.getJSONObject(i);
                if (String.valueOf(p.getInt("id_planoTreino")).equals(id.trim())
                        && String.valueOf(p.opt("numSocio")).equals(numSocio)
                        && p.getInt("fk_idTipoPlanoTreino") == OWN_PLANS) {
                    all.remove(i);
                    deleted.put(new JSONObject().put("id", p.getInt("id_planoTreino")));
                    if (String.valueOf(c.member.opt("fk_idPlanoTreino")).equals(id.trim())) {
                        c.member.remove("fk_idPlanoTreino");
                    }
                }
            }
        }
        if (deleted.length() == 0) {
            return s.message("planNotDeleted", c.lang).put("successDeleteTrainingPlan", 0);
        }
        return new JSONObject().put("successDeleteTrainingPlan", 1).put("deleteTrainingPlan", deleted);
    }
}
