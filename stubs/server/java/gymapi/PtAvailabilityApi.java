/*
 * Stand-in of apiTaskSugestions.php of the gym's API server (not reachable here): the personal trainers'
 * availability by day, the member's suggestions of sessions (asking, moving, cancelling them).
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

class PtAvailabilityApi {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(ApiServer s) {
        try {
            // The seed gives the suggestions' days relative to the day the server starts (the next day of that
            // weekday, where the trainer works), so they keep showing in the days the member sees
            JSONArray all = s.array("ptSuggestions");
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                if (r.has("weekday") && !r.has("dataInicio")) {
                    LocalDate day = LocalDate.now().plusDays(1);
                    while (day.getDayOfWeek().getValue() != r.getInt("weekday")) day = day.plusDays(1);
                    r.put("dataInicio", day + " " + r.getString("hour"));
                }
                if (r.has("activationDayOffset") && !r.has("dataAtivacao")) {
                    r.put("dataAtivacao", LocalDate.now().plusDays(r.getInt("activationDayOffset")) + " 10:00:00");
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        s.on("apiTaskSugestions.php", "getCalendarAvailabilityConfigurationsForClients", false, c -> getCalendarAvailabilityConfigurationsForClients(s, c));
        s.on("apiTaskSugestions.php", "getEmployeeAvailabilityForTaskAndClient", false, c -> getEmployeeAvailabilityForTaskAndClient(s, c));
        s.on("apiTaskSugestions.php", "addClientTaskSugestion", false, c -> addClientTaskSugestion(s, c));
        s.on("apiTaskSugestions.php", "changeSugestionState", false, c -> changeSugestionState(s, c));
    }

    static int gymOf(ApiServer.Call c) {
        int gym = c.in.optInt("fk_idGinasio", 0);
        return gym != 0 ? gym : c.member.optInt("fk_idGinasio", 1);
    }

    static JSONObject getCalendarAvailabilityConfigurationsForClients(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray tasks = new JSONArray();
        JSONArray options = new JSONArray();
        JSONArray all = s.array("ptTaskTypes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            String descricao = ApiServer.text(t.get("descricao"), c.lang);
            tasks.put(new JSONObject().put("fk_idTipoTarefa", t.getInt("fk_idTipoTarefa")).put("descricao", descricao)
                    .put("tiposHorario", t.getString("tiposHorario")));
            options.put(new JSONObject().put("id", t.getInt("fk_idTipoTarefa")).put("desc", descricao).put("selected", i == 0));
        }
        JSONObject limits = s.data().getJSONObject("ptLimits");
        return new JSONObject().put("successGetCalendarAvailabilityConfigurationsForClients", 1)
                .put("filters", new JSONArray().put(new JSONObject().put("id", 1)
                        .put("desc", ApiServer.text(limits.get("taskFilterName"), c.lang)).put("type", 1).put("order", 1).put("listOptions", options)))
                .put("availableTasks", tasks)
                .put("fk_idGinasio", gymOf(c))
                .put("allGyms", s.array("gyms"))
                .put("limites", new JSONObject().put("dataServidor", ApiServer.now())
                        .put("limiteMinutosPreReservas", limits.getInt("limiteMinutosPreReservas"))
                        .put("limiteHorasPreReservas", limits.getInt("limiteHorasPreReservas"))
                        .put("maxVisibleDaysForClient", limits.getInt("maxVisibleDaysForClient"))
                        .put("modoPreReserva", limits.getInt("modoPreReserva")));
    }

    /** The working hours of a trainer on a day, for a task type and gym. */
    static JSONArray hours(ApiServer s, int numFuncionario, int idTipoTarefa, int gym, LocalDate day) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = s.array("ptSchedules");
        for (int i = 0; i < all.length(); i++) {
            JSONObject h = all.getJSONObject(i);
            if (h.getInt("numFuncionario") != numFuncionario || h.getInt("fk_idGinasio") != gym
                    || h.getInt("diaSemana") != day.getDayOfWeek().getValue()) continue;
            JSONArray types = h.getJSONArray("tiposTarefa");
            for (int j = 0; j < types.length(); j++) {
                if (types.getInt(j) == idTipoTarefa) out.put(h);
            }
        }
        return out;
    }

    static JSONObject getEmployeeAvailabilityForTaskAndClient(ApiServer s, ApiServer.Call c) throws Exception {
        int idTipoTarefa = c.in.optInt("fk_idTipoTarefa");
        int gym = gymOf(c);
        LocalDate day = LocalDate.parse(c.in.optString("inicio", ApiServer.today()));
        JSONObject type = s.find("ptTaskTypes", "fk_idTipoTarefa", idTipoTarefa);
        if (type == null) {
            return s.message("ptMessages", "noTask", c.lang).put("successGetEmployeeAvailabilityForTaskAndClient", 0);
        }

        // The trainers who do this task at this gym
        JSONArray employees = new JSONArray();
        JSONArray schedules = s.array("ptSchedules");
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject h = schedules.getJSONObject(i);
            if (h.getInt("fk_idGinasio") != gym || !h.getJSONArray("tiposTarefa").toString().matches(".*\\b" + idTipoTarefa + "\\b.*")) continue;
            boolean added = false;
            for (int j = 0; j < employees.length(); j++) {
                if (employees.getJSONObject(j).getInt("numFuncionario") == h.getInt("numFuncionario")) added = true;
            }
            JSONObject e = s.find("employees", "numFuncionario", h.getInt("numFuncionario"));
            if (!added && e != null) employees.put(new JSONObject().put("numFuncionario", e.getInt("numFuncionario")).put("nickname", e.getString("nickname")));
        }
        String chosen = c.in.optString("numFuncionario");
        if (chosen.isEmpty() && employees.length() > 0) chosen = String.valueOf(employees.getJSONObject(0).getInt("numFuncionario"));
        JSONArray options = new JSONArray();
        for (int j = 0; j < employees.length(); j++) {
            JSONObject e = employees.getJSONObject(j);
            options.put(new JSONObject().put("id", e.getInt("numFuncionario")).put("desc", e.getString("nickname"))
                    .put("selected", String.valueOf(e.getInt("numFuncionario")).equals(chosen)));
        }

        JSONArray durations = new JSONArray();
        for (int j = 0; j < type.getJSONArray("duracoes").length(); j++) {
            int d = type.getJSONArray("duracoes").getInt(j);
            durations.put(new JSONObject().put("duracao", d).put("descricao", d + "'"));
        }

        JSONArray availability = new JSONArray();
        JSONArray reservations = new JSONArray();
        if (!chosen.isEmpty()) {
            int numFuncionario = Integer.parseInt(chosen);
            JSONArray hours = hours(s, numFuncionario, idTipoTarefa, gym, day);
            for (int i = 0; i < hours.length(); i++) {
                JSONObject h = hours.getJSONObject(i);
                availability.put(new JSONObject().put("idHorarioFuncionarios", h.getInt("idHorarioFuncionarios"))
                        .put("start", day + " " + h.getString("inicio") + ":00").put("end", day + " " + h.getString("fim") + ":00")
                        .put("ocupied", 0));
            }
            JSONObject e = s.find("employees", "numFuncionario", numFuncionario);
            JSONArray all = s.array("ptSuggestions");
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                if (r.getInt("numFuncionario") != numFuncionario || !r.getString("dataInicio").startsWith(day.toString())) continue;
                reservations.put(new JSONObject().put("id", r.getInt("idSugestaoTarefasClientes"))
                        .put("dataInicio", r.getString("dataInicio"))
                        .put("dataOriginal", r.optString("dataOriginal", "null"))
                        .put("dataAtivacao", r.getString("dataAtivacao"))
                        .put("idDuracao", r.getInt("duracao")).put("duracao", r.getInt("duracao"))
                        .put("state", r.getInt("state"))
                        .put("fk_numSocio", Integer.parseInt(r.getString("numSocio")))
                        .put("fk_numFuncionario", numFuncionario)
                        .put("nickname", e == null ? "" : e.getString("nickname"))
                        .put("fk_idTarefas", "null").put("fk_idStatusTarefa", "null").put("fk_idStatusGlobalTarefas", "null")
                        .put("fk_idStatusConfirmacao", "null").put("podeConfirmarPresenca", "null"));
            }
        }
        JSONObject out = new JSONObject().put("successGetEmployeeAvailabilityForTaskAndClient", 1)
                .put("durations", durations).put("getEmployees", employees)
                .put("numFuncionario", chosen.isEmpty() ? "null" : chosen)
                .put("reservations", reservations).put("getAvailability", availability);
        if (c.in.optInt("getFilters") == 1) {
            out.put("filters", new JSONArray().put(new JSONObject().put("id", 2)
                    .put("desc", ApiServer.text(s.data().getJSONObject("ptLimits").get("employeeFilterName"), c.lang))
                    .put("type", 1).put("order", 1).put("listOptions", options)));
        }
        return out;
    }

    /** Why a session cannot be at this time (the name of a message of "ptMessages"), or null when it can. */
    static String conflict(ApiServer s, int numFuncionario, int idTipoTarefa, int gym, LocalDateTime start, int duracao, int except) throws JSONException {
        LocalDateTime end = start.plusMinutes(duracao);
        if (start.isBefore(LocalDateTime.now())) return "past";
        boolean inHours = false;
        JSONArray hours = hours(s, numFuncionario, idTipoTarefa, gym, start.toLocalDate());
        for (int i = 0; i < hours.length(); i++) {
            LocalDateTime from = LocalDateTime.parse(start.toLocalDate() + "T" + hours.getJSONObject(i).getString("inicio"));
            LocalDateTime to = LocalDateTime.parse(start.toLocalDate() + "T" + hours.getJSONObject(i).getString("fim"));
            if (!start.isBefore(from) && !end.isAfter(to)) inHours = true;
        }
        if (!inHours) return "notAvailable";
        JSONArray all = s.array("ptSuggestions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            int state = r.getInt("state");
            if (r.getInt("numFuncionario") != numFuncionario || r.getInt("idSugestaoTarefasClientes") == except || (state != 1 && state != 2)) continue;
            LocalDateTime rStart = LocalDateTime.parse(r.getString("dataInicio"), DATE_TIME);
            if (start.isBefore(rStart.plusMinutes(r.getInt("duracao"))) && rStart.isBefore(end)) return "taken";
        }
        return null;
    }

    static JSONObject addClientTaskSugestion(ApiServer s, ApiServer.Call c) throws Exception {
        int numFuncionario = c.in.optInt("fk_numFuncionario");
        int idTipoTarefa = c.in.optInt("fk_idTipoTarefa");
        int duracao = c.in.optInt("duracao");
        int gym = gymOf(c);
        LocalDateTime start;
        try {
            start = LocalDateTime.parse(c.in.optString("data_tarefa") + " " + c.in.optString("hora_tarefa"), DATE_TIME);
        } catch (Exception e) {
            return s.message("ptMessages", "notAvailable", c.lang).put("successAddClientTaskSugestion", "0");
        }
        String problem = duracao <= 0 ? "notAvailable" : conflict(s, numFuncionario, idTipoTarefa, gym, start, duracao, 0);
        if (problem != null) {
            return s.message("ptMessages", problem, c.lang).put("successAddClientTaskSugestion", "0");
        }
        int id = s.nextId("ptSuggestions", "idSugestaoTarefasClientes");
        s.array("ptSuggestions").put(new JSONObject().put("idSugestaoTarefasClientes", id)
                .put("numSocio", c.member.getString("numSocio")).put("numFuncionario", numFuncionario)
                .put("fk_idTipoTarefa", idTipoTarefa).put("fk_idGinasio", gym)
                .put("dataInicio", start.format(DATE_TIME)).put("duracao", duracao).put("state", 2)
                .put("dataAtivacao", ApiServer.now()));
        return new JSONObject().put("successAddClientTaskSugestion", "1").put("title", "").put("message", "")
                .put("idSugestaoTarefasClientes", id);
    }

    static JSONObject changeSugestionState(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject r = s.find("ptSuggestions", "idSugestaoTarefasClientes", c.in.optInt("idSugestion", -1));
        if (r == null || !r.getString("numSocio").equals(c.member.getString("numSocio"))) {
            return s.message("ptMessages", "notFound", c.lang).put("successChangeSugestionState", "0");
        }
        int state = c.in.optInt("fk_idStatusSugestaoTarefa");
        if (state == 4) {
            r.put("state", 4);
            return new JSONObject().put("successChangeSugestionState", "1").put("title", "").put("message", "");
        }
        // Moving or changing the duration: asked again, waiting for the trainer
        int duracao = c.in.optInt("duracao", r.getInt("duracao"));
        LocalDateTime start = c.in.has("data_tarefa")
                ? LocalDateTime.parse(c.in.optString("data_tarefa") + " " + c.in.optString("hora_tarefa"), DATE_TIME)
                : LocalDateTime.parse(r.getString("dataInicio"), DATE_TIME);
        String problem = conflict(s, r.getInt("numFuncionario"), r.getInt("fk_idTipoTarefa"), r.getInt("fk_idGinasio"), start, duracao,
                r.getInt("idSugestaoTarefasClientes"));
        if (problem != null) {
            return s.message("ptMessages", problem, c.lang).put("successChangeSugestionState", "0");
        }
        r.put("dataInicio", start.format(DATE_TIME)).put("duracao", duracao).put("state", 2).put("dataAtivacao", ApiServer.now());
        return new JSONObject().put("successChangeSugestionState", "1").put("title", "").put("message", "");
    }
}
