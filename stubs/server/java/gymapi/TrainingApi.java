/*
 * Stand-in of the training plans' methods of api.php and apiTrainingPlan.php of the gym's API server (not
 * reachable here): the member's plans by type, the deletion of the member's own plans, and doing a plan: its
 * exercises, starting and finishing a workout, the records (evolutions) of each series, the finished exercises;
 * the history of an exercise's records, editing and deleting them; the member's own plans: creating and editing
 * them, the exercises to choose from and the member's favourite exercises.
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
        s.on("api.php", "getTrainingPlanInformationById", false, c -> getTrainingPlanInformationById(s, c));
        s.on("api.php", "startTrainningPlan", false, c -> startTrainningPlan(s, c));
        s.on("api.php", "addEvolutionBySeries", false, c -> addEvolutionBySeries(s, c));
        s.on("api.php", "updateExerciseFinalizedStateNew", false, c -> updateExerciseFinalizedStateNew(s, c));
        s.on("apiTrainingPlan.php", "removeElementFinalisedState", false, c -> removeElementFinalisedState(s, c));
        s.on("api.php", "finishTrainingPlanOfClientNew", false, c -> finishTrainingPlanOfClientNew(s, c));
        s.on("api.php", "setTrainingPlanMessageAsReaded", false, c -> setTrainingPlanMessageAsReaded(s, c));
        s.on("api.php", "getLastRegOfEvolutionsByParameterAndPlan", false, c -> getLastRegOfEvolutionsByParameterAndPlan(s, c));
        s.on("api.php", "getHistoricOfEvolutionsByParameterAndPlan", false, c -> getHistoricOfEvolutionsByParameterAndPlan(s, c));
        s.on("api.php", "updateEvolutions", false, c -> updateEvolutions(s, c));
        s.on("api.php", "deleteEvolutionsNew", false, c -> deleteEvolutionsNew(s, c));
        s.on("api.php", "getTraininPlanMobileByID", false, c -> getTraininPlanMobileByID(s, c));
        s.on("api.php", "createTrainingPlanByClient", false, c -> saveTrainingPlanByClient(s, c, false));
        s.on("api.php", "updateTrainingPlanAndExercisesByClient", false, c -> saveTrainingPlanByClient(s, c, true));
        s.on("api.php", "getExercisesByClientMobile", false, c -> getExercisesByClientMobile(s, c));
        s.on("api.php", "updateExerciseFavByClient", false, c -> updateExerciseFavByClient(s, c));
        s.on("api.php", "getDatabaseDataByClient", false, c -> getDatabaseDataByClient(s, c));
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

    /** The member's plans, newest first (by start date). */
    static JSONArray plansOf(ApiServer s, String numSocio) throws Exception {
        JSONArray all = s.array("trainingPlans");
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (String.valueOf(p.opt("numSocio")).equals(numSocio)) list.add(p);
        }
        list.sort((a, b) -> b.optString("inicio").equals(a.optString("inicio")) ? b.optInt("id_planoTreino") - a.optInt("id_planoTreino") : b.optString("inicio").compareTo(a.optString("inicio")));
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
        return trainingMessage(s, "planDeleted", c.lang).put("successDeleteTrainingPlan", 1).put("deleteTrainingPlan", deleted);
    }

    // ---- doing a plan ----

    /** A title and message of the seed's "trainingMessages", in the call's language. */
    static JSONObject trainingMessage(ApiServer s, String name, String lang) throws Exception {
        JSONObject m = s.data().getJSONObject("trainingMessages").getJSONObject(name);
        return new JSONObject().put("title", ApiServer.text(m.get("title"), lang))
                .put("message", ApiServer.text(m.get("message"), lang));
    }

    /** The member's plan of this id, or null. */
    static JSONObject planOf(ApiServer s, String numSocio, Object id) throws Exception {
        JSONObject p = s.find("trainingPlans", "id_planoTreino", id);
        return p == null || !String.valueOf(p.opt("numSocio")).equals(numSocio) ? null : p;
    }

    /** The member's workout (session) of this id, or null. */
    static JSONObject sessionOf(ApiServer s, String numSocio, Object id) throws Exception {
        JSONObject w = s.find("trainingSessions", "idClientesHistoricoTreinosAtividadesGrupo", id);
        return w == null || !String.valueOf(w.opt("numSocio")).equals(numSocio) ? null : w;
    }

    static boolean isOpen(JSONObject session) {
        return session.optString("data_finalizacao", "").isEmpty() || session.isNull("data_finalizacao");
    }

    /** The exercises of a plan (of one of its days, when plano is not null), by day and sequence. */
    static java.util.List<JSONObject> exercisesOf(ApiServer s, int idPlano, String plano) throws Exception {
        JSONArray all = s.array("planExercises");
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (e.getInt("id_planoTreino") == idPlano && (plano == null || e.getString("plano").equals(plano))) list.add(e);
        }
        list.sort((a, b) -> a.optString("plano").equals(b.optString("plano"))
                ? a.optInt("sequencia") - b.optInt("sequencia") : a.optString("plano").compareTo(b.optString("plano")));
        return list;
    }

    /** The days (A, B, ...) of a plan. */
    static java.util.List<String> daysOf(ApiServer s, int idPlano) throws Exception {
        java.util.List<String> days = new java.util.ArrayList<>();
        for (JSONObject e : exercisesOf(s, idPlano, null)) {
            if (!days.contains(e.getString("plano"))) days.add(e.getString("plano"));
        }
        return days;
    }

    /** The member's workouts of a plan, oldest first. */
    static java.util.List<JSONObject> sessionsOf(ApiServer s, String numSocio, int idPlano) throws Exception {
        JSONArray all = s.array("trainingSessions");
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject w = all.getJSONObject(i);
            if (String.valueOf(w.opt("numSocio")).equals(numSocio) && w.getInt("id_planoTreino") == idPlano) list.add(w);
        }
        list.sort((a, b) -> a.optInt("idClientesHistoricoTreinosAtividadesGrupo") - b.optInt("idClientesHistoricoTreinosAtividadesGrupo"));
        return list;
    }

    static JSONObject evolutionType(ApiServer s, Object idRelacao) throws Exception {
        return s.find("trainingEvolutionTypes", "idRelacaoEvolucaoGruposTreino", idRelacao);
    }

    /** A record of a series as the app reads it (lastRecords). */
    static JSONObject record(ApiServer s, JSONObject r, String lang) throws Exception {
        JSONObject type = evolutionType(s, r.get("fk_idRelacaoEvolucaoGruposTreino"));
        return new JSONObject().put("id", r.getInt("id"))
                .put("fk_idRelacaoEvolucaoGruposTreino", r.getInt("fk_idRelacaoEvolucaoGruposTreino"))
                .put("registo", r.getString("registo"))
                .put("idEvolucoesTreino", type == null ? 0 : type.getInt("idEvolucoesTreino"))
                .put("descricao", type == null ? "" : ApiServer.text(type.get("descricao"), lang))
                .put("iconName", type == null ? "" : type.getString("iconName"))
                .put("abreviaturaDescricao", type == null ? "" : type.getString("abreviaturaDescricao"))
                .put("serie", r.isNull("serie") ? "null" : String.valueOf(r.get("serie")))
                .put("fk_idClientesHistoricoTreinosAtividadesGrupo", r.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"))
                .put("sequencia", r.getInt("sequencia"));
    }

    /** The records of an exercise of a plan in the given workouts. */
    static JSONArray recordsOf(ApiServer s, JSONObject pe, java.util.Set<Integer> sessions, String lang) throws Exception {
        JSONArray all = s.array("trainingEvolutions");
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (sessions.contains(r.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"))
                    && r.optInt("sequencia") == pe.getInt("sequencia")
                    && r.optInt("id_maqExercicio") == pe.getInt("id_maqExercicio")) list.add(r);
        }
        list.sort((a, b) -> a.optInt("fk_idClientesHistoricoTreinosAtividadesGrupo") != b.optInt("fk_idClientesHistoricoTreinosAtividadesGrupo")
                ? a.optInt("fk_idClientesHistoricoTreinosAtividadesGrupo") - b.optInt("fk_idClientesHistoricoTreinosAtividadesGrupo")
                : a.optInt("serie") - b.optInt("serie"));
        JSONArray out = new JSONArray();
        for (JSONObject r : list) out.put(record(s, r, lang));
        return out;
    }

    static boolean isFinalized(JSONObject session, JSONObject pe) throws Exception {
        JSONArray done = session == null ? null : session.optJSONArray("finalizados");
        for (int i = 0; done != null && i < done.length(); i++) {
            JSONObject d = done.getJSONObject(i);
            if (d.optInt("sequencia") == pe.getInt("sequencia") && d.optInt("id_maqExercicio") == pe.getInt("id_maqExercicio")) return true;
        }
        return false;
    }

    /** An exercise of a plan as the app reads it (planExercises). */
    static JSONObject planExercise(ApiServer s, ApiServer.Call c, JSONObject pe, JSONObject session, java.util.Set<Integer> sessions) throws Exception {
        JSONObject ex = s.find("exercises", "id_maqExercicio", pe.getInt("id_maqExercicio"));
        JSONObject group = s.find("trainingGroups", "idGruposPlanoTreino", ex.getInt("idGruposPlanoTreino"));
        JSONArray prescription = new JSONArray();
        JSONArray params = s.array("trainingParameters");
        JSONObject values = pe.optJSONObject("prescricao") == null ? new JSONObject() : pe.getJSONObject("prescricao");
        for (int i = 0; i < params.length(); i++) {
            JSONObject p = params.getJSONObject(i);
            prescription.put(new JSONObject().put("tag", p.getString("tag"))
                    .put("parametro", ApiServer.text(p.get("parametro"), c.lang))
                    .put("valorPrescrito", values.optString(p.getString("tag"), "")));
        }
        JSONObject out = new JSONObject()
                .put("plano", pe.getString("plano"))
                .put("nome", ApiServer.text(ex.get("nome"), c.lang))
                .put("sequencia", String.valueOf(pe.getInt("sequencia")))
                .put("especificacao", ex.optString("especificacao"))
                .put("id", String.valueOf(ex.getInt("id_maqExercicio")))
                .put("observacoes", pe.optString("observacoes"))
                .put("typePlan", ex.getInt("idGruposPlanoTreino"))
                .put("imageUrl", ex.optString("imageUrl").replace("{base}", c.base))
                .put("typePlanDesc", group == null ? "" : ApiServer.text(group.get("descricaoGrupoTreino"), c.lang))
                .put("descricaoFase", pe.optString("descricaoFase"))
                .put("descricaoFase2", pe.optString("descricaoFase2"))
                .put("numeroMaq", ex.optString("numeroMaq"))
                .put("prescriptionValues", prescription)
                .put("lastRecords", recordsOf(s, pe, sessions, c.lang))
                .put("hasVideo", ex.optString("hasVideo", "0"))
                .put("finalizado", isFinalized(session, pe) ? "1" : "0")
                .put("id_planoExercicio", String.valueOf(pe.getInt("id_planoExercicio")))
                .put("grupos", ex.optJSONArray("grupos") == null ? new JSONArray() : ex.getJSONArray("grupos"));
        if (ex.has("ultimaAlteracaoMedia")) out.put("ultimaAlteracaoMedia", ex.getString("ultimaAlteracaoMedia"));
        return out;
    }

    static JSONObject getTrainingPlanInformationById(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONObject settings = s.data().getJSONObject("trainingSettings");
        String now = ApiServer.now();
        JSONObject resumed = null;
        JSONObject p;
        if (c.in.has("idClientesHistoricoTreinosAtividadesGrupo")) {
            resumed = sessionOf(s, numSocio, c.in.optString("idClientesHistoricoTreinosAtividadesGrupo"));
            p = resumed == null ? null : planOf(s, numSocio, resumed.getInt("id_planoTreino"));
        } else {
            p = planOf(s, numSocio, c.in.optString("id_planoTreino"));
        }
        if (p == null) {
            return trainingMessage(s, "planNotFound", c.lang).put("successGetTrainingPlanInformationById", 0);
        }
        int idPlano = p.getInt("id_planoTreino");
        JSONObject out = new JSONObject().put("successGetTrainingPlanInformationById", 1)
                .put("hidePlanWhenAsOneType", settings.optInt("hidePlanWhenAsOneType", 0))
                .put("currDateTime", now).put("currDateTimeCache", now);
        String since = c.in.optString("dataUltimaChamada");
        if (resumed == null && !since.isEmpty() && p.optString("dataAlteracao").compareTo(since) <= 0) {
            return out.put("nenhumaAtualiza\u00e7\u00e3o", "1");
        }
        out.put("nenhumaAtualiza\u00e7\u00e3o", "0");

        JSONObject prof = s.find("employees", "numFuncionario", p.opt("fk_numFuncionario"));
        JSONObject data = new JSONObject()
                .put("Objectivo", p.optString("objectivo"))
                .put("inicio", p.optString("inicio")).put("fim", p.optString("fim"))
                .put("Professor", prof == null ? "" : prof.getString("nickname"))
                .put("numFuncionario", prof == null ? "null" : String.valueOf(prof.getInt("numFuncionario")))
                .put("email", prof == null ? "" : prof.optString("email"))
                .put("massa_gorda", p.optString("massa_gorda", "null"))
                .put("metodoTreino", p.optString("metodoTreino")).put("modoAplicacao", p.optString("modoAplicacao"))
                .put("tipoTrabalhoMuscular", p.optString("tipoTrabalhoMuscular")).put("intensidade", p.optString("intensidade"))
                .put("altura", String.valueOf(p.optInt("altura"))).put("peso", String.valueOf(p.optInt("peso")))
                .put("frequencia", String.valueOf(p.optInt("frequencia"))).put("observacoes", p.optString("observacoes"));
        JSONArray pathologies = p.optJSONArray("patologias");
        for (String name : new String[]{"cifose", "hiperlordose", "escleose", "costa_plana", "genorecurvado", "genoflexo",
                "genovalgo", "genovaro", "pe_plano", "pe_cavo", "pe_supinado", "pe_pronado", "pe_abduto", "pe_convergente"}) {
            boolean has = false;
            for (int i = 0; pathologies != null && i < pathologies.length(); i++) has |= pathologies.getString(i).equals(name);
            data.put(name, has ? "1" : "0");
        }
        out.put("id_planoTreino", idPlano).put("numEsquema", String.valueOf(p.getInt("numEsquema")))
                .put("getDataTrainingPlan", new JSONArray().put(data))
                .put("defaultVideoLink", settings.optString("defaultVideoLink").replace("{base}", c.base));

        // The open workouts (one per day of the plan) and, per day, the last finished one
        java.util.List<JSONObject> sessions = sessionsOf(s, numSocio, idPlano);
        java.util.Map<String, JSONObject> open = new java.util.HashMap<>();
        String lastDay = null;
        JSONArray openPlans = new JSONArray();
        for (JSONObject w : sessions) {
            if (isOpen(w)) {
                open.put(w.getString("plano"), w);
            } else {
                lastDay = w.getString("plano");
            }
        }
        java.util.List<String> days = daysOf(s, idPlano);
        JSONArray numberOfPlans = new JSONArray();
        for (String d : days) numberOfPlans.put(new JSONObject().put("plano", d));
        JSONArray planExercises = new JSONArray();
        if (resumed != null) {
            out.put("data_registo", resumed.getString("data_registo"))
                    .put("data_finalizacao", isOpen(resumed) ? now : resumed.getString("data_finalizacao"));
            java.util.Set<Integer> ids = new java.util.HashSet<>();
            ids.add(resumed.getInt("idClientesHistoricoTreinosAtividadesGrupo"));
            for (JSONObject pe : exercisesOf(s, idPlano, resumed.getString("plano"))) {
                planExercises.put(planExercise(s, c, pe, resumed, ids));
            }
        } else {
            for (String d : days) {
                JSONObject w = open.get(d);
                if (w != null) {
                    openPlans.put(new JSONObject().put("nome", d)
                            .put("idClientesHistoricoTreinosAtividadesGrupo", w.getInt("idClientesHistoricoTreinosAtividadesGrupo"))
                            .put("data_registo", w.getString("data_registo")));
                }
                for (JSONObject pe : exercisesOf(s, idPlano, d)) {
                    // the records of the open workout and of the last finished one that has records of the exercise
                    java.util.Set<Integer> ids = new java.util.HashSet<>();
                    if (w != null) ids.add(w.getInt("idClientesHistoricoTreinosAtividadesGrupo"));
                    for (JSONObject o : sessions) {
                        java.util.Set<Integer> one = java.util.Collections.singleton(o.getInt("idClientesHistoricoTreinosAtividadesGrupo"));
                        if (!isOpen(o) && recordsOf(s, pe, one, c.lang).length() > 0) ids.add(one.iterator().next());
                    }
                    planExercises.put(planExercise(s, c, pe, w, lastOf(ids, w)));
                }
            }
        }
        String defaultPlan = days.isEmpty() ? "A" : days.get(0);
        if (lastDay != null && days.indexOf(lastDay) >= 0) defaultPlan = days.get((days.indexOf(lastDay) + 1) % days.size());
        out.put("planExercises", planExercises).put("setExercises", new JSONArray())
                .put("allFinishedSetRounds", setRoundsOf(s, open.values()))
                .put("getNumberTrainingPlans", numberOfPlans).put("getOpenPlans", openPlans)
                .put("defaultPlan", defaultPlan);

        JSONArray categories = new JSONArray();
        JSONArray groups = s.array("trainingGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            categories.put(new JSONObject().put("idGruposPlanoTreino", g.getInt("idGruposPlanoTreino"))
                    .put("descricaoGrupoTreino", ApiServer.text(g.get("descricaoGrupoTreino"), c.lang))
                    .put("color", g.getString("color")));
        }
        out.put("categoryTypes", categories).put("evolutionsTypes", evolutionTypes(s, c.lang));
        return out;
    }

    /** The open workout and the newest of the others. */
    static java.util.Set<Integer> lastOf(java.util.Set<Integer> ids, JSONObject open) throws Exception {
        java.util.Set<Integer> out = new java.util.HashSet<>();
        int openId = open == null ? 0 : open.getInt("idClientesHistoricoTreinosAtividadesGrupo");
        int newest = 0;
        for (int id : ids) if (id != openId) newest = Math.max(newest, id);
        if (openId != 0) out.add(openId);
        if (newest != 0) out.add(newest);
        return out;
    }

    /** The kinds of records of each group of exercises (evolutionsTypes). */
    static JSONArray evolutionTypes(ApiServer s, String lang) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray types = s.array("trainingEvolutionTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONObject t = types.getJSONObject(i);
            JSONObject g = s.find("trainingGroups", "idGruposPlanoTreino", t.getInt("idGruposPlanoTreino"));
            out.put(new JSONObject().put("idRelacaoEvolucaoGruposTreino", t.getInt("idRelacaoEvolucaoGruposTreino"))
                    .put("idGruposPlanoTreino", t.getInt("idGruposPlanoTreino"))
                    .put("descricaoGrupoTreino", g == null ? "" : ApiServer.text(g.get("descricaoGrupoTreino"), lang))
                    .put("chartIndex", t.getString("chartIndex"))
                    .put("idEvolucoesTreino", t.getInt("idEvolucoesTreino"))
                    .put("descricao", ApiServer.text(t.get("descricao"), lang))
                    .put("iconName", t.getString("iconName"))
                    .put("abreviaturaDescricao", t.getString("abreviaturaDescricao"))
                    .put("tipoResposta", t.getString("tipoResposta"))
                    .put("regex", t.getString("regex")));
        }
        return out;
    }

    /** The finished rounds of the sets of exercises in the open workouts (allFinishedSetRounds). */
    static JSONArray setRoundsOf(ApiServer s, java.util.Collection<JSONObject> sessions) throws Exception {
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (JSONObject w : sessions) ids.add(w.getInt("idClientesHistoricoTreinosAtividadesGrupo"));
        JSONArray out = new JSONArray();
        JSONArray all = s.array("trainingSetRounds");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (ids.contains(r.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"))) {
                out.put(new JSONObject().put("fk_idConjuntosTreino", String.valueOf(r.get("fk_idConjuntosTreino")))
                        .put("registo", r.getInt("registo")).put("serie", r.getInt("serie")));
            }
        }
        return out;
    }

    static JSONObject startTrainningPlan(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONObject p = planOf(s, numSocio, c.in.optString("id_planoTreino"));
        String plano = c.in.optString("plano");
        if (p == null || !daysOf(s, p.getInt("id_planoTreino")).contains(plano)) {
            return new JSONObject().put("successStartTrainningPlan", "0");
        }
        JSONObject w = null;
        for (JSONObject o : sessionsOf(s, numSocio, p.getInt("id_planoTreino"))) {
            if (isOpen(o) && o.getString("plano").equals(plano)) w = o;
        }
        if (w == null) {
            w = new JSONObject()
                    .put("idClientesHistoricoTreinosAtividadesGrupo", s.nextId("trainingSessions", "idClientesHistoricoTreinosAtividadesGrupo"))
                    .put("numSocio", numSocio).put("id_planoTreino", p.getInt("id_planoTreino")).put("plano", plano)
                    .put("data_registo", ApiServer.now()).put("data_finalizacao", "").put("finalizados", new JSONArray());
            s.array("trainingSessions").put(w);
        }
        return new JSONObject().put("successStartTrainningPlan", "1").put("currDateTime", ApiServer.now())
                .put("fk_idClientesHistoricoTreinosAtividadesGrupo", w.getInt("idClientesHistoricoTreinosAtividadesGrupo"))
                .put("data_registo", w.getString("data_registo"));
    }

    /** Keeps the records of a list (listOfEvolution) in a workout: a new value replaces the series' one, "" removes it. */
    static void saveEvolutions(ApiServer s, JSONObject w, JSONArray list, int sequencia, java.util.Map<String, Integer> sequencias) throws Exception {
        JSONArray all = s.array("trainingEvolutions");
        int idW = w.getInt("idClientesHistoricoTreinosAtividadesGrupo");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            int idEx = e.optInt("idExercicio");
            int seq = sequencias != null && sequencias.containsKey(String.valueOf(idEx)) ? sequencias.get(String.valueOf(idEx)) : sequencia;
            int rel = e.optInt("fk_idRelacaoEvolucaoGruposTreino");
            int serie = e.optInt("serie", 1);
            for (int j = all.length() - 1; j >= 0; j--) {
                JSONObject r = all.getJSONObject(j);
                if (r.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo") == idW && r.optInt("sequencia") == seq
                        && r.optInt("id_maqExercicio") == idEx && r.optInt("fk_idRelacaoEvolucaoGruposTreino") == rel
                        && r.optInt("serie", 1) == serie) all.remove(j);
            }
            String registo = e.optString("registo").trim().replace(',', '.');
            if (registo.isEmpty()) continue;
            all.put(new JSONObject().put("id", s.nextId("trainingEvolutions", "id"))
                    .put("numSocio", w.getString("numSocio")).put("fk_idClientesHistoricoTreinosAtividadesGrupo", idW)
                    .put("id_planoTreino", w.getInt("id_planoTreino")).put("sequencia", seq).put("id_maqExercicio", idEx)
                    .put("fk_idRelacaoEvolucaoGruposTreino", rel).put("serie", serie).put("registo", registo)
                    .put("data", ApiServer.now()));
        }
    }

    static JSONObject addEvolutionBySeries(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject w = sessionOf(s, c.member.getString("numSocio"), c.in.optString("fk_idClientesHistoricoTreinosAtividadesGrupo"));
        if (w == null || !isOpen(w)) {
            return trainingMessage(s, "trainingNotOpen", c.lang).put("successAddEvolutionBySeries", "0");
        }
        JSONArray list = c.in.optJSONArray("listOfEvolution");
        if (c.in.has("fk_idConjuntosTreino") && !c.in.has("sequencia")) {
            // A round of a set of exercises: its duration
            JSONArray rounds = s.array("trainingSetRounds");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                for (int j = rounds.length() - 1; j >= 0; j--) {
                    JSONObject r = rounds.getJSONObject(j);
                    if (r.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo") == w.getInt("idClientesHistoricoTreinosAtividadesGrupo")
                            && String.valueOf(r.get("fk_idConjuntosTreino")).equals(c.in.optString("fk_idConjuntosTreino"))
                            && r.getInt("serie") == e.optInt("serie")) rounds.remove(j);
                }
                rounds.put(new JSONObject().put("fk_idClientesHistoricoTreinosAtividadesGrupo", w.getInt("idClientesHistoricoTreinosAtividadesGrupo"))
                        .put("fk_idConjuntosTreino", c.in.optString("fk_idConjuntosTreino"))
                        .put("serie", e.optInt("serie")).put("registo", e.optInt("registo")));
            }
        } else {
            saveEvolutions(s, w, list, c.in.optInt("sequencia"), null);
        }
        return new JSONObject().put("successAddEvolutionBySeries", "1");
    }

    /** Marks an exercise of a workout as finished or not. */
    static void setFinalized(JSONObject w, int sequencia, int idExercicio, boolean done) throws Exception {
        if (!w.has("finalizados")) w.put("finalizados", new JSONArray());
        JSONArray list = w.getJSONArray("finalizados");
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject d = list.getJSONObject(i);
            if (d.optInt("sequencia") == sequencia && d.optInt("id_maqExercicio") == idExercicio) list.remove(i);
        }
        if (done) list.put(new JSONObject().put("sequencia", sequencia).put("id_maqExercicio", idExercicio));
    }

    static int exerciseOfCall(ApiServer.Call c) {
        return c.in.has("id_maqExercicio") ? c.in.optInt("id_maqExercicio") : c.in.optInt("fk_idConjuntosTreino");
    }

    static JSONObject updateExerciseFinalizedStateNew(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject w = sessionOf(s, c.member.getString("numSocio"), c.in.optString("fk_idClientesHistoricoTreinosAtividadesGrupo"));
        if (w == null || !isOpen(w)) {
            return trainingMessage(s, "trainingNotOpen", c.lang).put("successUpdateExerciseFinalizedState", "0");
        }
        saveEvolutions(s, w, c.in.optJSONArray("listOfEvolution"), c.in.optInt("sequencia"), null);
        setFinalized(w, c.in.optInt("sequencia"), exerciseOfCall(c), c.in.optInt("state", 1) == 1);
        return new JSONObject().put("successUpdateExerciseFinalizedState", "1");
    }

    static JSONObject removeElementFinalisedState(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject w = sessionOf(s, c.member.getString("numSocio"), c.in.optString("fk_idClientesHistoricoTreinosAtividadesGrupo"));
        if (w == null || !isOpen(w)) {
            return trainingMessage(s, "trainingNotOpen", c.lang).put("successRemoveElementFinalisedState", "0");
        }
        setFinalized(w, c.in.optInt("sequencia"), exerciseOfCall(c), false);
        return new JSONObject().put("successRemoveElementFinalisedState", "1");
    }

    static JSONObject finishTrainingPlanOfClientNew(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject w = sessionOf(s, c.member.getString("numSocio"), c.in.optString("fk_idClientesHistoricoTreinosAtividadesGrupo"));
        if (w == null || !isOpen(w)) {
            return trainingMessage(s, "trainingNotOpen", c.lang).put("successFinishTrainingPlanOfClient", "0");
        }
        JSONArray exercises = c.in.optJSONArray("listOfExercises");
        java.util.Map<String, Integer> sequencias = new java.util.HashMap<>();
        for (int i = 0; exercises != null && i < exercises.length(); i++) {
            JSONObject e = exercises.getJSONObject(i);
            sequencias.put(e.optString("id_maqExercicio"), e.optInt("sequencia"));
            setFinalized(w, e.optInt("sequencia"), e.optInt("id_maqExercicio"), true);
        }
        saveEvolutions(s, w, c.in.optJSONArray("listOfEvolution"), 0, sequencias);
        w.put("data_finalizacao", ApiServer.now());
        return new JSONObject().put("successFinishTrainingPlanOfClient", "1");
    }

    static JSONObject setTrainingPlanMessageAsReaded(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONObject p = planOf(s, numSocio, c.in.optString("fk_idPlanoTreino"));
        if (p == null) {
            return new JSONObject().put("successSetTrainingPlanMessageAsReaded", "0");
        }
        p.put("lido", 1);
        return new JSONObject().put("successSetTrainingPlanMessageAsReaded", "1")
                .put("totalUnread", String.valueOf(UsersApi.count(s, "trainingPlans", numSocio, "lido", 0)));
    }

    // ---- the records of an exercise ----

    /** The member's records of an exercise (of one kind, when idRelacao is not 0), newest workout first. */
    static java.util.List<JSONObject> evolutionsOf(ApiServer s, String numSocio, int idExercicio, int idRelacao) throws Exception {
        JSONArray all = s.array("trainingEvolutions");
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (String.valueOf(r.opt("numSocio")).equals(numSocio) && r.optInt("id_maqExercicio") == idExercicio
                    && (idRelacao == 0 || r.optInt("fk_idRelacaoEvolucaoGruposTreino") == idRelacao)) list.add(r);
        }
        list.sort((a, b) -> a.optInt("fk_idClientesHistoricoTreinosAtividadesGrupo") != b.optInt("fk_idClientesHistoricoTreinosAtividadesGrupo")
                ? b.optInt("fk_idClientesHistoricoTreinosAtividadesGrupo") - a.optInt("fk_idClientesHistoricoTreinosAtividadesGrupo")
                : a.optInt("serie") - b.optInt("serie"));
        return list;
    }

    static JSONObject getLastRegOfEvolutionsByParameterAndPlan(ApiServer s, ApiServer.Call c) throws Exception {
        int idRelacao = c.in.optInt("fk_idRelacaoEvolucaoGruposTreino");
        JSONObject out = new JSONObject().put("successGetLastRegOfEvolutionsByParameterAndPlan", "1");
        java.util.List<JSONObject> list = evolutionsOf(s, c.member.getString("numSocio"), c.in.optInt("fk_idMaq"), idRelacao);
        if (!list.isEmpty()) {
            // the last series of the newest workout
            JSONObject last = list.get(0);
            for (JSONObject r : list) {
                if (r.optInt("fk_idClientesHistoricoTreinosAtividadesGrupo") == last.optInt("fk_idClientesHistoricoTreinosAtividadesGrupo")) last = r;
            }
            JSONObject type = evolutionType(s, idRelacao);
            out.put("valor", last.getString("registo")).put("abreviatura", type == null ? "" : type.getString("abreviaturaDescricao"));
        }
        return out;
    }

    static JSONObject getHistoricOfEvolutionsByParameterAndPlan(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        String from = c.in.optString("dataInicio");
        String to = c.in.optString("dataFim");
        JSONArray history = new JSONArray();
        JSONArray planOptions = new JSONArray();
        java.util.Set<Integer> plans = new java.util.HashSet<>();
        for (JSONObject r : evolutionsOf(s, numSocio, c.in.optInt("fk_idMaq"), 0)) {
            String day = r.optString("data");
            if (!from.isEmpty() && !from.equals("null") && day.substring(0, 10).compareTo(from.substring(0, Math.min(10, from.length()))) < 0) continue;
            if (!to.isEmpty() && !to.equals("null") && day.substring(0, 10).compareTo(to.substring(0, Math.min(10, to.length()))) > 0) continue;
            JSONObject type = evolutionType(s, r.get("fk_idRelacaoEvolucaoGruposTreino"));
            JSONObject p = s.find("trainingPlans", "id_planoTreino", r.opt("id_planoTreino"));
            JSONObject w = s.find("trainingSessions", "idClientesHistoricoTreinosAtividadesGrupo", r.get("fk_idClientesHistoricoTreinosAtividadesGrupo"));
            history.put(new JSONObject().put("id", r.getInt("id"))
                    .put("fk_idRelacaoCategoriasExerciciosEvolucoesTreino", r.getInt("fk_idRelacaoEvolucaoGruposTreino"))
                    .put("fk_idClientesHistoricoTreinosAtividadesGrupo", r.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"))
                    .put("abreviaturaDescricao", type == null ? "" : type.getString("abreviaturaDescricao"))
                    .put("data", w == null ? day : w.optString("data_registo", day))
                    .put("nome", p == null ? "" : p.getString("nomePlano") + (w == null ? "" : " - " + w.optString("plano")))
                    .put("fk_numFuncionario", r.optInt("fk_numFuncionario", 0))
                    .put("serie", r.isNull("serie") ? "null" : String.valueOf(r.get("serie")))
                    .put("valor", r.getString("registo")));
            if (p != null && plans.add(p.getInt("id_planoTreino"))) {
                planOptions.put(new JSONObject().put("id", p.getInt("id_planoTreino")).put("desc", p.getString("nomePlano")).put("selected", true));
            }
        }
        JSONArray filters = new JSONArray();
        JSONArray periods = s.data().getJSONObject("trainingSettings").getJSONArray("evolutionPeriods");
        JSONArray periodOptions = new JSONArray();
        for (int i = 0; i < periods.length(); i++) {
            JSONObject o = periods.getJSONObject(i);
            periodOptions.put(new JSONObject().put("id", o.getInt("id")).put("desc", ApiServer.text(o.get("desc"), c.lang)).put("selected", i == 0));
        }
        JSONObject names = s.data().getJSONObject("trainingSettings").getJSONObject("evolutionFilters");
        filters.put(new JSONObject().put("id", 1).put("desc", ApiServer.text(names.get("period"), c.lang)).put("type", 3).put("order", 1)
                .put("listOptions", periodOptions));
        filters.put(new JSONObject().put("id", 2).put("desc", ApiServer.text(names.get("plans"), c.lang)).put("type", 1).put("order", 2)
                .put("listOptions", planOptions));
        return new JSONObject().put("successGetHistoricOfEvolutions", "1").put("filters", filters).put("arrayHistory", history);
    }

    static JSONObject updateEvolutions(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject r = s.find("trainingEvolutions", "id", c.in.optString("idRegist"));
        if (r == null || !String.valueOf(r.opt("numSocio")).equals(c.member.getString("numSocio"))) {
            return trainingMessage(s, "recordNotFound", c.lang).put("successUpdateEvolutions", 0);
        }
        String value = c.in.optString("value").trim();
        JSONObject type = evolutionType(s, r.get("fk_idRelacaoEvolucaoGruposTreino"));
        if (value.isEmpty() || (type != null && !value.matches(type.getString("regex")))) {
            return trainingMessage(s, "recordInvalid", c.lang).put("successUpdateEvolutions", 0);
        }
        r.put("registo", value.replace(',', '.'));
        return new JSONObject().put("successUpdateEvolutions", 1);
    }

    static JSONObject deleteEvolutionsNew(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONArray ids = c.in.optJSONArray("idsToDelete");
        JSONArray all = s.array("trainingEvolutions");
        int deleted = 0;
        for (int k = 0; ids != null && k < ids.length(); k++) {
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject r = all.getJSONObject(i);
                if (r.getInt("id") == ids.optInt(k) && String.valueOf(r.opt("numSocio")).equals(numSocio)) {
                    all.remove(i);
                    deleted++;
                }
            }
        }
        if (deleted == 0) {
            return trainingMessage(s, "recordNotFound", c.lang).put("successDeleteEvolutionsNew", "0");
        }
        return new JSONObject().put("successDeleteEvolutionsNew", "1");
    }

    /**
     * The graph page of chartsNewDevelopment/index.php?typeOfGraph=1: the member's records of the exercise fk_idMaq of the
     * kind typeFilter, oldest first, from minDate on: the latest "limite" of them, or those of the period filter1 (1 the
     * last 5, 2 the last 3 months, 3 the last year) and of the plans filter2.
     */
    static String graphPage(ApiServer s, JSONObject member, JSONObject q) throws Exception {
        JSONObject type = evolutionType(s, q.optString("typeFilter"));
        if (type == null) return null;
        String period = q.optString("filter1", "1");
        int limit = q.optInt("limite", period.equals("1") ? 5 : Integer.MAX_VALUE);
        String from = period.equals("2") ? java.time.LocalDate.now().minusMonths(3).toString()
                : period.equals("3") ? java.time.LocalDate.now().minusYears(1).toString() : "";
        String minDate = q.optString("minDate");
        from = minDate.length() >= 10 && minDate.substring(0, 10).compareTo(from) > 0 ? minDate.substring(0, 10) : from;
        java.util.List<String> plans = q.optString("filter2").isEmpty() ? null : java.util.Arrays.asList(q.optString("filter2").split(","));
        java.util.List<JSONObject> regs = new java.util.ArrayList<>();
        for (JSONObject r : evolutionsOf(s, member.getString("numSocio"), q.optInt("fk_idMaq"), type.getInt("idRelacaoEvolucaoGruposTreino"))) {
            if (regs.size() < limit && r.getString("data").compareTo(from) >= 0
                    && (plans == null || plans.contains(String.valueOf(r.opt("id_planoTreino"))))) regs.add(r);
        }
        regs.sort((a, b) -> a.optString("data").compareTo(b.optString("data")));
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        for (JSONObject r : regs) rows.add(new String[]{r.getString("data").substring(0, 10), r.getString("registo")});
        return ApiServer.graphPage(ApiServer.text(type.get("descricao"), q.optString("lang", "pt")) + " (" + type.getString("abreviaturaDescricao") + ")", rows);
    }

    // ---- the member's own plans ----

    /** The prescription's tag of each field of an exercise in the app's plan editor, by group (1 functional, 2 cardio, 3 weights, 4 stretching). */
    static String[][] editorFields(int group) {
        String tempo = group == 2 ? "TempoMin" : "TempoSeg";
        return new String[][]{{"series", "Series"}, {"carga", "Carga"}, {"repeticoes", "Reps"}, {"intervalo", "Intervalo"},
                {"tempo", tempo}, {"velocidade", "Velocidade"}, {"inclinacaoNivel", "Inc"}, {"FCT", "FCT"}};
    }

    static JSONObject getTraininPlanMobileByID(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONObject out = new JSONObject().put("successGetTrainingPlanMobile", 1);
        JSONObject p = planOf(s, numSocio, c.in.optString("id_planoTreino"));
        JSONArray user = new JSONArray();
        if (p != null) {
            for (JSONObject pe : exercisesOf(s, p.getInt("id_planoTreino"), null)) {
                JSONObject ex = s.find("exercises", "id_maqExercicio", pe.getInt("id_maqExercicio"));
                int group = ex.getInt("idGruposPlanoTreino");
                JSONObject values = pe.optJSONObject("prescricao") == null ? new JSONObject() : pe.getJSONObject("prescricao");
                JSONObject e = new JSONObject().put("plano", pe.getString("plano"))
                        .put("nome", ApiServer.text(ex.get("nome"), c.lang))
                        .put("sequencia", String.valueOf(pe.getInt("sequencia")))
                        .put("typePlan", String.valueOf(group))
                        .put("especificacao", ex.optString("especificacao"))
                        .put("id", String.valueOf(ex.getInt("id_maqExercicio")))
                        .put("descricao", "").put("id_along", "")
                        .put("numeroMaq", ex.optString("numeroMaq"))
                        .put("observacoes", pe.optString("observacoes"))
                        .put("regCarga", "").put("regRepeticoes", "").put("regCargaRM", "")
                        .put("regDistancia", "").put("regCalorias", "").put("regFC", "");
                for (String[] f : editorFields(group)) e.put(f[0], values.optString(f[1], ""));
                if (ex.has("ultimaAlteracaoMedia")) e.put("ultimaAlteracaoMedia", ex.getString("ultimaAlteracaoMedia"));
                user.put(e);
            }
        }
        out.put("user", user);
        if (c.in.has("getLastPersonalPlan")) {
            int last = 0;
            JSONArray plans = plansOf(s, numSocio);
            for (int i = 0; i < plans.length(); i++) last = Math.max(last, plans.getJSONObject(i).optInt("numEsquema"));
            out.put("lastPersonalPlan", last);
        }
        return out;
    }

    /** A text as the plan editor sends it (quotes escaped with a backslash). */
    static String unescape(String text) {
        return text.replace("\\'", "'").replace("\\\"", "\"");
    }

    /** A date as the plan editor sends it (2027-3-11), as a date (2027-03-11); "" when none, null when it is not a date. */
    static String date(String typed) {
        try {
            return typed.isEmpty() ? "" : java.time.LocalDate.parse(typed, java.time.format.DateTimeFormatter.ofPattern("u-M-d")).toString();
        } catch (java.time.format.DateTimeParseException e) {
            return null;
        }
    }

    static JSONObject saveTrainingPlanByClient(ApiServer s, ApiServer.Call c, boolean update) throws Exception {
        String numSocio = c.member.getString("numSocio");
        String flag = update ? "successUpdateTrainingPlanAndExercises" : "successCreateTrainingPlan";
        JSONObject info = c.in.optJSONObject("planInfo");
        String inicio = info == null ? null : date(info.optString("inicio"));
        String fim = info == null ? null : date(info.optString("fim"));
        if (inicio == null || inicio.isEmpty() || fim == null) {
            return trainingMessage(s, "planNotSaved", c.lang).put(flag, "0");
        }
        JSONObject p;
        if (update) {
            p = planOf(s, numSocio, info.optString("fk_idPlanoTreino"));
            if (p == null || p.getInt("fk_idTipoPlanoTreino") != OWN_PLANS) {
                return trainingMessage(s, "planNotSaved", c.lang).put(flag, "0");
            }
            p.put("editado", 1);
        } else {
            p = new JSONObject().put("id_planoTreino", s.nextId("trainingPlans", "id_planoTreino"))
                    .put("numSocio", numSocio).put("fk_idTipoPlanoTreino", OWN_PLANS)
                    .put("metodoTreino", "").put("modoAplicacao", "").put("tipoTrabalhoMuscular", "").put("intensidade", "")
                    .put("peso", 0).put("altura", 0).put("lido", 1).put("editado", 0);
        }
        // the exercises: every one must be in the gym's list
        java.util.List<JSONObject> exercises = new java.util.ArrayList<>();
        int nextId = s.nextId("planExercises", "id_planoExercicio");
        for (String list : new String[]{"functionalTrainingExercises", "cardioExercises", "bodyBuildingExercises", "stretchingExercises"}) {
            JSONArray items = c.in.optJSONArray(list);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject ex = s.find("exercises", "id_maqExercicio", item.optString("id"));
                if (ex == null) {
                    return trainingMessage(s, "planNotSaved", c.lang).put(flag, "0");
                }
                JSONObject values = new JSONObject();
                for (String[] f : editorFields(ex.getInt("idGruposPlanoTreino"))) {
                    String v = unescape(item.optString(f[0])).trim();
                    if (!v.isEmpty()) values.put(f[1], v);
                }
                exercises.add(new JSONObject().put("id_planoExercicio", nextId++).put("id_planoTreino", p.getInt("id_planoTreino"))
                        .put("plano", item.optString("plano", "A")).put("sequencia", item.optInt("sequencia", i + 1))
                        .put("id_maqExercicio", ex.getInt("id_maqExercicio"))
                        .put("observacoes", unescape(item.optString("observacoes")))
                        .put("descricaoFase", "").put("descricaoFase2", "").put("prescricao", values));
            }
        }
        JSONObject objective = s.find("trainingObjectives", "idObjetivo", info.optInt("fk_idObjectivo"));
        String objectivo = objective == null ? "" : ApiServer.text(objective.get("descricao"), c.lang);
        int numEsquema = info.optInt("numEsquema", p.optInt("numEsquema", 1));
        p.put("numEsquema", numEsquema)
                .put("nomePlano", objectivo.isEmpty() ? ApiServer.text(s.data().getJSONObject("trainingSettings").get("ownPlanName"), c.lang) + " " + numEsquema : objectivo)
                .put("objectivo", objectivo).put("idObjetivo", info.optInt("fk_idObjectivo"))
                .put("inicio", inicio).put("fim", fim)
                .put("frequencia", info.optInt("frequencia", 0))
                .put("observacoes", unescape(info.optString("observacoes")))
                .put("dataAlteracao", ApiServer.now());
        if (!update) s.array("trainingPlans").put(p);
        JSONArray all = s.array("planExercises");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getInt("id_planoTreino") == p.getInt("id_planoTreino")) all.remove(i);
        }
        for (JSONObject e : exercises) all.put(e);
        return new JSONObject().put(flag, "1").put("fk_idPlanoTreino", p.getInt("id_planoTreino")).put("planData", planInfo(s, p, c.lang));
    }

    static JSONObject getExercisesByClientMobile(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray favs = c.member.optJSONArray("exerciseFavs");
        java.util.Set<Integer> fav = new java.util.HashSet<>();
        for (int i = 0; favs != null && i < favs.length(); i++) fav.add(favs.getInt(i));
        String[] lists = {"getExercisesTreinoFuncional", "getExercisesCardio", "getExercisesMusculacao", "getExercisesAlongamentos"};
        JSONObject out = new JSONObject().put("successGetExercisesMobile", 1);
        for (String l : lists) out.put(l, new JSONArray());
        java.util.Map<Integer, String> muscles = new java.util.TreeMap<>();
        JSONArray all = s.array("exercises");
        for (int i = 0; i < all.length(); i++) {
            JSONObject ex = all.getJSONObject(i);
            int group = ex.getInt("idGruposPlanoTreino");
            int muscle = 0;
            JSONArray grupos = ex.optJSONArray("grupos");
            for (int j = 0; grupos != null && j < grupos.length(); j++) {
                JSONObject g = grupos.getJSONObject(j);
                muscles.put(g.getInt("idGruposMusculares"), g.getString("descricao"));
                if (muscle == 0 && g.optString("tag").equals("agonist")) muscle = g.getInt("idGruposMusculares");
            }
            JSONObject e = new JSONObject().put("idMaq", String.valueOf(ex.getInt("id_maqExercicio")))
                    .put("nome", ApiServer.text(ex.get("nome"), c.lang))
                    .put("especificacao", ex.optString("especificacao"))
                    .put("favorito", fav.contains(ex.getInt("id_maqExercicio")) ? "1" : "0")
                    .put("fk_idGruposMusculares", muscle)
                    .put("numeroMaq", ex.optString("numeroMaq"));
            if (ex.has("ultimaAlteracaoMedia")) e.put("ultimaAlteracaoMedia", ex.getString("ultimaAlteracaoMedia"));
            if (group >= 1 && group <= 4) out.getJSONArray(lists[group - 1]).put(e);
        }
        JSONArray muscleGroups = new JSONArray();
        JSONArray muscleOptions = new JSONArray();
        for (java.util.Map.Entry<Integer, String> m : muscles.entrySet()) {
            muscleGroups.put(new JSONObject().put("idGruposMusculares", m.getKey()).put("descricao", m.getValue()));
            muscleOptions.put(new JSONObject().put("id", m.getKey()).put("desc", m.getValue()).put("selected", false));
        }
        JSONObject names = s.data().getJSONObject("trainingSettings").getJSONObject("exerciseFilters");
        JSONArray favOptions = new JSONArray()
                .put(new JSONObject().put("id", 1).put("desc", ApiServer.text(names.get("favourites"), c.lang)).put("selected", false))
                .put(new JSONObject().put("id", 2).put("desc", ApiServer.text(names.get("others"), c.lang)).put("selected", false));
        JSONArray groupOptions = new JSONArray();
        JSONArray groups = s.array("trainingGroups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            groupOptions.put(new JSONObject().put("id", g.getInt("idGruposPlanoTreino"))
                    .put("desc", ApiServer.text(g.get("descricaoGrupoTreino"), c.lang)).put("selected", false));
        }
        out.put("getMuscleGroups", muscleGroups).put("filters", new JSONArray()
                .put(new JSONObject().put("id", 1).put("desc", ApiServer.text(names.get("favourite"), c.lang)).put("type", 1).put("order", 1).put("listOptions", favOptions))
                .put(new JSONObject().put("id", 2).put("desc", ApiServer.text(names.get("type"), c.lang)).put("type", 1).put("order", 2).put("listOptions", groupOptions))
                .put(new JSONObject().put("id", 3).put("desc", ApiServer.text(names.get("muscle"), c.lang)).put("type", 1).put("order", 3).put("listOptions", muscleOptions)));
        return out;
    }

    static JSONObject updateExerciseFavByClient(ApiServer s, ApiServer.Call c) throws Exception {
        int id = c.in.optInt("id");
        if (s.find("exercises", "id_maqExercicio", id) == null) {
            return new JSONObject().put("successUpdateExerciseFavByClient", "0");
        }
        if (!c.member.has("exerciseFavs")) c.member.put("exerciseFavs", new JSONArray());
        JSONArray favs = c.member.getJSONArray("exerciseFavs");
        for (int i = favs.length() - 1; i >= 0; i--) {
            if (favs.getInt(i) == id) favs.remove(i);
        }
        if (c.in.optInt("fav") == 1) favs.put(id);
        return new JSONObject().put("successUpdateExerciseFavByClient", "1");
    }

    static JSONObject getDatabaseDataByClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray objectives = new JSONArray();
        JSONArray all = s.array("trainingObjectives");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            objectives.put(new JSONObject().put("idObjetivo", o.getInt("idObjetivo")).put("descricao", ApiServer.text(o.get("descricao"), c.lang)));
        }
        return new JSONObject().put("successGetDatabaseDataByClient", 1).put("Objectives", objectives);
    }

    // ---- at login ----

    /** The member's workout going (openPlan) and its plan (lastOpenPlan); the newest plan not expired that the member has not seen yet (planToNotify). */
    static void atLogin(ApiServer s, ApiServer.Call c, JSONObject out) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONArray sessions = s.array("trainingSessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject w = sessions.getJSONObject(i);
            JSONObject p = planOf(s, numSocio, w.get("id_planoTreino"));
            if (p == null || !isOpen(w)) continue;
            out.put("openPlan", new JSONObject().put("fk_idTipoPlanoTreino", p.getInt("fk_idTipoPlanoTreino"))
                    .put("fk_idPlanoTreino", p.getInt("id_planoTreino")).put("nome", w.getString("plano"))
                    .put("observacoes", p.optString("observacoes")).put("data_registo", w.getString("data_registo"))
                    .put("idClientesHistoricoTreinosAtividadesGrupo", String.valueOf(w.getInt("idClientesHistoricoTreinosAtividadesGrupo"))));
            out.put("lastOpenPlan", planInfo(s, p, c.lang));
        }
        JSONArray plans = plansOf(s, numSocio);
        for (int i = 0; i < plans.length(); i++) {
            JSONObject info = planInfo(s, plans.getJSONObject(i), c.lang);
            if (info.getInt("lido") == 0 && info.getInt("expirado") == 0) {
                String message = trainingMessage(s, "newPlan", c.lang).getString("message").replace("{plano}", info.getString("nomePlano"));
                out.put("planToNotify", info.put("message", message));
                break;
            }
        }
    }
}
