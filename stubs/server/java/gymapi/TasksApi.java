/*
 * Stand-in of apiTasks.php of the gym's API server (not reachable here): the member's agenda by day or by page
 * (the events that the gym's staff schedule for the member, the workouts done, the personal trainer's sessions,
 * the suggestions of sessions, the entries and exits of the club), the details and conversation of an event and
 * the confirmation of presence. The messages of an event are a conversation (notificationSubjects) of
 * NotificationsApi, so sending and reading them are its methods.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class TasksApi {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(ApiServer s) {
        try {
            // The seed gives days relative to the day the server starts, so the agenda shows on any day
            datesFromOffsets(s.array("tasks"), "data_tarefa");
            datesFromOffsets(s.array("clubEntries"), "data");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        s.on("apiTasks.php", "getAllAppointmentsByClientByPageOrDate", false, c -> getAllAppointmentsByClientByPageOrDate(s, c));
        s.on("apiTasks.php", "getAllNotificationDetailsOfClientByTask", false, c -> getAllNotificationDetailsOfClientByTask(s, c));
        s.on("apiTasks.php", "updateTaskConfirmationStatusByIdTarefa", false, c -> updateTaskConfirmationStatusByIdTarefa(s, c));
    }

    /** Turns the "dayOffset" of each object into a date (today plus the offset) in the field. */
    static void datesFromOffsets(JSONArray all, String field) throws JSONException {
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.has("dayOffset") && !o.has(field)) {
                o.put(field, LocalDate.now().plusDays(o.getInt("dayOffset")).toString());
            }
        }
    }

    static String agendaText(ApiServer s, String name, String lang) throws JSONException {
        return ApiServer.text(s.data().getJSONObject("agendaSettings").getJSONObject("labels").get(name), lang);
    }

    static String hour(String time) {
        return time.length() == 5 ? time + ":00" : time;
    }

    /** The member's task of this id, or null. */
    static JSONObject taskOf(ApiServer s, String numSocio, Object id) throws JSONException {
        JSONObject t = s.find("tasks", "idTarefas", id);
        return t == null || !String.valueOf(t.opt("numSocio")).equals(numSocio) ? null : t;
    }

    static JSONObject item(int type, int id, int idStatus, String label1, String label2, String label3, String data, String hora,
                           String duracao, String color) throws JSONException {
        return new JSONObject().put("type", type).put("id", id).put("idStatus", idStatus)
                .put("label1", label1 == null ? "null" : label1).put("label2", label2 == null ? "null" : label2)
                .put("label3", label3 == null ? "null" : label3).put("data", data).put("hora", hour(hora))
                .put("duracao", duracao == null ? "null" : duracao).put("color", color == null ? "" : color);
    }

    /** All the member's appointments, of the kinds (filter ids) asked. */
    static List<JSONObject> appointments(ApiServer s, ApiServer.Call c, Set<Integer> kinds, Set<Integer> taskStates) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONObject settings = s.data().getJSONObject("agendaSettings");
        List<JSONObject> out = new ArrayList<>();

        // 1: the events the staff schedule (tasks), and the member's suggestions of sessions, not yet accepted
        if (kinds.contains(1)) {
            JSONArray tasks = s.array("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject t = tasks.getJSONObject(i);
                if (!String.valueOf(t.opt("numSocio")).equals(numSocio)) continue;
                int global = t.optInt("fk_idStatusGlobalTarefas", 1);
                if (!taskStates.isEmpty() && !taskStates.contains(global)) continue;
                int status = global == 3 ? 4 : t.optInt("fk_idStatusConfirmacao", 3);
                JSONObject e = s.find("employees", "numFuncionario", t.opt("numFuncionarioResponsavel"));
                JSONObject it = item(1, t.getInt("idTarefas"), status, ApiServer.text(t.get("descricao"), c.lang),
                        e == null ? null : e.getString("nickname"), agendaText(s, "status" + status, c.lang),
                        t.getString("data_tarefa"), t.getString("hora_tarefa"), String.valueOf(t.optInt("duracao")),
                        settings.getJSONObject("statusColors").optString(String.valueOf(status), ""));
                it.put("podeConfirmarPresenca", t.optInt("podeConfirmarPresenca", 1));
                out.add(it);
            }
            JSONArray suggestions = s.array("ptSuggestions");
            for (int i = 0; i < suggestions.length(); i++) {
                JSONObject r = suggestions.getJSONObject(i);
                if (!r.getString("numSocio").equals(numSocio) || r.getInt("state") != 2) continue;
                JSONObject e = s.find("employees", "numFuncionario", r.getInt("numFuncionario"));
                JSONObject type = s.find("ptTaskTypes", "fk_idTipoTarefa", r.opt("fk_idTipoTarefa"));
                String[] start = r.getString("dataInicio").split(" ");
                JSONObject it = item(1, 1000000000 + r.getInt("idSugestaoTarefasClientes"), 3,
                        type == null ? agendaText(s, "suggestion", c.lang) : ApiServer.text(type.get("descricao"), c.lang),
                        e == null ? null : e.getString("nickname"), agendaText(s, "suggestion", c.lang), start[0], start[1],
                        String.valueOf(r.getInt("duracao")), settings.getJSONObject("statusColors").optString("3", ""));
                it.put("podeConfirmarPresenca", 0);
                out.add(it);
            }
        }

        // 2: the group classes the member reserved (in the gym, or live when not in the gym)
        if (kinds.contains(2)) {
            JSONArray bookings = s.array("groupClassBookings");
            for (int i = 0; i < bookings.length(); i++) {
                JSONObject b = bookings.getJSONObject(i);
                if (!b.getString("numSocio").equals(numSocio)) continue;
                int idClass = b.getInt("id_funcionariosAtividadesGrupo");
                String day = b.getString("data_atividade");
                if (b.optInt("live") == 1 && OnlineReservationsApi.bookingOf(s, idClass, day, numSocio, false) != null) continue;
                JSONObject cls = s.find("groupClasses", "id_funcionariosAtividadesGrupo", idClass);
                JSONObject act = s.find("groupActivities", "id_AtividadesGrupo", cls.getInt("id_AtividadesGrupo"));
                JSONObject e = s.find("employees", "numFuncionario", cls.getInt("numFuncionario"));
                out.add(item(2, idClass, 0, act.getString("nomeAtividade"), e == null ? null : e.getString("nickname"), null, day,
                        cls.getString("hora"), String.valueOf(cls.getInt("duracao")), null));
            }
        }

        // 6: the reservations of the gym's rooms
        if (kinds.contains(6)) {
            JSONArray rooms = s.array("genericReservations");
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject r = rooms.getJSONObject(i);
                if (!r.getString("numSocio").equals(numSocio)) continue;
                JSONObject type = s.find("reservationTypes", "idTiposReserva", r.getInt("fk_idTiposReserva"));
                JSONObject gym = s.find("gyms", "idGinasio", r.opt("fk_idGinasio"));
                LocalDateTime from = LocalDateTime.parse(r.getString("data_reserva"), DATE_TIME);
                LocalDateTime to = LocalDateTime.parse(r.getString("dataFimReserva"), DATE_TIME);
                String[] start = r.getString("data_reserva").split(" ");
                out.add(item(6, r.getInt("idReserva"), 0, gym == null ? null : gym.optString("descricao", null),
                        type == null ? null : ApiServer.text(type.get("descricao"), c.lang), null, start[0], start[1],
                        String.valueOf(java.time.Duration.between(from, to).toMinutes()), null));
            }
        }

        // 3: the workouts done
        if (kinds.contains(3)) {
            JSONArray sessions = s.array("trainingSessions");
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject w = sessions.getJSONObject(i);
                if (!String.valueOf(w.opt("numSocio")).equals(numSocio) || TrainingApi.isOpen(w)) continue;
                JSONObject p = s.find("trainingPlans", "id_planoTreino", w.opt("id_planoTreino"));
                LocalDateTime from = LocalDateTime.parse(w.getString("data_registo"), DATE_TIME);
                LocalDateTime to = LocalDateTime.parse(w.getString("data_finalizacao"), DATE_TIME);
                String[] start = w.getString("data_registo").split(" ");
                out.add(item(3, w.getInt("idClientesHistoricoTreinosAtividadesGrupo"), 0, p == null ? "" : p.getString("nomePlano"),
                        agendaText(s, "planDay", c.lang) + " " + w.optString("plano"), null, start[0], start[1],
                        String.valueOf(java.time.Duration.between(from, to).toMinutes()), null));
            }
        }

        // 4: the sessions with the personal trainer
        if (kinds.contains(4)) {
            JSONArray payments = s.array("ptPayments");
            for (int i = 0; i < payments.length(); i++) {
                JSONObject p = payments.getJSONObject(i);
                if (!String.valueOf(p.opt("numSocio")).equals(numSocio) || p.optInt("fk_idReservasSessoesPT") <= 0
                        || p.optInt("active", 1) == 0 || p.has("idOpcoesReserva")) continue;
                JSONObject e = s.find("employees", "numFuncionario", p.opt("numFuncionarioSessao"));
                String[] start = p.getString("dataSessao").split(" ");
                out.add(item(4, p.getInt("idPagamentoSessoes"), 0, agendaText(s, "ptSession", c.lang),
                        e == null ? null : e.getString("nickname"), null, start[0], start[1], String.valueOf(p.getInt("duracao")), null));
            }
            JSONArray loose = s.array("ptLooseReservations");
            for (int i = 0; i < loose.length(); i++) {
                JSONObject r = loose.getJSONObject(i);
                if (!String.valueOf(r.opt("numSocio")).equals(numSocio)) continue;
                JSONObject e = s.find("employees", "numFuncionario", r.opt("numFuncionarioSessao"));
                String[] start = r.getString("dataSessao").split(" ");
                out.add(item(4, r.getInt("id"), 0, agendaText(s, "ptSession", c.lang),
                        e == null ? null : e.getString("nickname"), null, start[0], start[1], String.valueOf(r.getInt("duracao")), null));
            }
        }

        // 5 and 9: the entries and exits of the club
        if (kinds.contains(5) || kinds.contains(9)) {
            JSONArray entries = s.array("clubEntries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject en = entries.getJSONObject(i);
                if (!String.valueOf(en.opt("numSocio")).equals(numSocio)) continue;
                int type = en.getString("kind").equals("exit") ? 9 : 5;
                if (!kinds.contains(type)) continue;
                JSONObject gym = s.find("gyms", "idGinasio", en.opt("fk_idGinasio"));
                out.add(item(type, en.getInt("id"), 0, agendaText(s, type == 5 ? "entry" : "exit", c.lang),
                        gym == null ? null : gym.optString("descricao", null), null, en.getString("data"), en.getString("hora"), "0", null));
            }
        }
        return out;
    }

    /** The ids of a list "1,2,3" (or ["1","2"]). */
    static Set<Integer> ids(Object list) {
        Set<Integer> out = new HashSet<>();
        if (list == null) return out;
        for (String id : String.valueOf(list).replaceAll("[\\[\\]\"]", "").split(",")) {
            if (id.trim().matches("-?\\d+")) out.add(Integer.parseInt(id.trim()));
        }
        return out;
    }

    static JSONObject getAllAppointmentsByClientByPageOrDate(ApiServer s, ApiServer.Call c) throws Exception {
        Set<Integer> kinds = ids(c.in.opt("filter"));
        Set<Integer> taskStates = new HashSet<>();
        Object filterIds = c.in.opt("filterIds");
        if (filterIds != null) {
            JSONObject byFilter = filterIds instanceof JSONObject ? (JSONObject) filterIds : new JSONObject(String.valueOf(filterIds));
            taskStates = ids(byFilter.opt("8"));
            // a kind whose only option the member unticked is left out too
            kinds.removeIf(k -> !byFilter.has(String.valueOf(k)));
        } else {
            // the task states selected at first
            JSONArray options = s.data().getJSONObject("agendaSettings").getJSONArray("taskStates");
            for (int i = 0; i < options.length(); i++) {
                if (options.getJSONObject(i).optBoolean("selected")) taskStates.add(options.getJSONObject(i).getInt("id"));
            }
        }
        String from = c.in.optString("dataInicio");
        String to = c.in.optString("dataFim");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject a : appointments(s, c, kinds, taskStates)) {
            if (!from.isEmpty() && a.getString("data").compareTo(from) < 0) continue;
            if (!to.isEmpty() && a.getString("data").compareTo(to) > 0) continue;
            list.add(a);
        }
        JSONArray page = new JSONArray();
        if (c.in.has("pageSize")) {
            // by page: the newest first
            list.sort((a, b) -> (b.optString("data") + b.optString("hora")).compareTo(a.optString("data") + a.optString("hora")));
            int offset = c.in.optInt("pageOffset", 0);
            int size = c.in.optInt("pageSize", 20);
            for (int i = offset; i < list.size() && i < offset + size; i++) page.put(list.get(i));
        } else {
            list.sort((a, b) -> (a.optString("data") + a.optString("hora")).compareTo(b.optString("data") + b.optString("hora")));
            for (JSONObject a : list) page.put(a);
        }
        JSONObject out = new JSONObject().put("successGetAllAppointmentsByClientByPageOrDate", "1")
                .put("getAllAppointmentsByClientByPageOrDate", page);
        if (c.in.optInt("getFilters") == 1) out.put("filters", filters(s, c.lang));
        return out;
    }

    /** The filters of the agenda: a kind of appointment each (1 to 6 and 9), the state of the tasks (8), the dates (7). */
    static JSONArray filters(ApiServer s, String lang) throws JSONException {
        JSONObject settings = s.data().getJSONObject("agendaSettings");
        JSONArray out = new JSONArray();
        JSONArray kinds = settings.getJSONArray("kinds");
        for (int i = 0; i < kinds.length(); i++) {
            JSONObject k = kinds.getJSONObject(i);
            String desc = ApiServer.text(k.get("desc"), lang);
            out.put(new JSONObject().put("id", k.getInt("id")).put("desc", desc).put("type", 1).put("order", k.getInt("order"))
                    .put("listOptions", new JSONArray().put(new JSONObject().put("id", k.getInt("id")).put("desc", desc).put("selected", true))));
        }
        JSONArray states = new JSONArray();
        JSONArray options = settings.getJSONArray("taskStates");
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            states.put(new JSONObject().put("id", o.getInt("id")).put("desc", ApiServer.text(o.get("desc"), lang))
                    .put("selected", o.optBoolean("selected")));
        }
        out.put(new JSONObject().put("id", 8).put("desc", agendaText(s, "taskStatesFilter", lang)).put("type", 1).put("order", 8)
                .put("listOptions", states));
        out.put(new JSONObject().put("id", 7).put("desc", agendaText(s, "datesFilter", lang)).put("type", 2).put("order", 9)
                .put("listOptions", new JSONArray()));
        return out;
    }

    /** The conversation of a task with its responsible: made when the member first opens the task. */
    static JSONObject subjectOf(ApiServer s, JSONObject t, String lang) throws JSONException {
        JSONObject subject = t.has("fk_idFuncionarioMensagensAssunto")
                ? s.find("notificationSubjects", "idFuncionarioMensagensAssunto", t.get("fk_idFuncionarioMensagensAssunto")) : null;
        if (subject == null) {
            subject = new JSONObject()
                    .put("idFuncionarioMensagensAssunto", s.nextId("notificationSubjects", "idFuncionarioMensagensAssunto"))
                    .put("assunto", ApiServer.text(t.get("descricao"), lang)).put("numSocio", t.getString("numSocio"))
                    .put("numFuncionario", t.getInt("numFuncionarioResponsavel")).put("type", 1)
                    .put("archivedByClient", 0).put("deletedByClient", 0).put("fk_idTarefas", t.getInt("idTarefas"));
            s.array("notificationSubjects").put(subject);
            t.put("fk_idFuncionarioMensagensAssunto", subject.getInt("idFuncionarioMensagensAssunto"));
        }
        return subject;
    }

    static JSONObject getAllNotificationDetailsOfClientByTask(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject t = taskOf(s, c.member.getString("numSocio"), c.in.optString("fk_idTarefa"));
        if (t == null) return new JSONObject().put("successGetAllNotificationDetailsOfClientByTask", "0");
        JSONObject subject = subjectOf(s, t, c.lang);
        int numFuncionario = t.getInt("numFuncionarioResponsavel");
        String nickname = NotificationsApi.nickname(s, numFuncionario);
        String numSocio = c.member.getString("numSocio");
        String nome = c.member.getString("nome");
        JSONArray messages = new JSONArray();
        for (JSONObject m : NotificationsApi.messagesOf(s, subject.getInt("idFuncionarioMensagensAssunto"))) {
            boolean byMember = m.optInt("fromMember") == 1;
            messages.put(new JSONObject()
                    .put("id_funcionarios_mensagens", String.valueOf(m.getInt("id_funcionarios_mensagens")))
                    .put("data_registo", m.getString("data_registo"))
                    .put("mensagem", m.getString("mensagem"))
                    .put("numFuncionarioRemetente", byMember ? "null" : String.valueOf(numFuncionario))
                    .put("nicknameRemetente", byMember ? "null" : nickname)
                    .put("numFuncionarioDestino", byMember ? String.valueOf(numFuncionario) : "null")
                    .put("nicknameDestino", byMember ? nickname : "null")
                    .put("numSocioRemetente", byMember ? numSocio : "null")
                    .put("nomeSocioRemetente", byMember ? nome : "null")
                    .put("numSocioDestino", byMember ? "null" : numSocio)
                    .put("nomeSocioDestino", byMember ? "null" : nome)
                    .put("statusLeitura", String.valueOf(byMember ? m.optInt("lidoFuncionario") : m.optInt("lido")))
                    .put("fk_idFuncionarioMensagensAssunto", String.valueOf(subject.getInt("idFuncionarioMensagensAssunto")))
                    .put("deletedByRemetente", "0").put("deletedByDestino", "0")
                    .put("showRemetente", byMember ? 0 : 1));
        }
        int global = t.optInt("fk_idStatusGlobalTarefas", 1);
        JSONObject taskData = new JSONObject()
                .put("fk_idStatusTarefa", t.optInt("fk_idStatusTarefa", 1))
                .put("fk_idStatusGlobalTarefas", global)
                .put("data_conclusao", t.optString("data_conclusao", "null"))
                .put("numFuncionarioResponsavel", numFuncionario)
                .put("data_tarefa", t.getString("data_tarefa"))
                .put("hora_tarefa", hour(t.getString("hora_tarefa")));
        return new JSONObject().put("successGetAllNotificationDetailsOfClientByTask", "1")
                .put("fk_idFuncionarioMensagensAssunto", subject.getInt("idFuncionarioMensagensAssunto"))
                .put("taskData", taskData)
                .put("getAllNotificationDetailsOfClientByTask", messages);
    }

    static JSONObject updateTaskConfirmationStatusByIdTarefa(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject t = taskOf(s, c.member.getString("numSocio"), c.in.optString("idTarefas"));
        if (t == null) {
            return s.message("agendaMessages", "notFound", c.lang).put("successUpdateTaskConfirmationStatusByIdTarefa", "0");
        }
        String status = c.in.optString("idStatusConfirmacao");
        if (!status.equals("1") && !status.equals("2")) {
            return s.message("agendaMessages", "notFound", c.lang).put("successUpdateTaskConfirmationStatusByIdTarefa", "0");
        }
        LocalDateTime start = LocalDateTime.parse(t.getString("data_tarefa") + " " + hour(t.getString("hora_tarefa")), DATE_TIME);
        if (t.optInt("fk_idStatusGlobalTarefas", 1) == 3 || t.optInt("podeConfirmarPresenca", 1) != 1 || start.isBefore(LocalDateTime.now())) {
            return s.message("agendaMessages", "cannotConfirm", c.lang).put("successUpdateTaskConfirmationStatusByIdTarefa", "0");
        }
        t.put("fk_idStatusConfirmacao", Integer.parseInt(status));
        // The member's reason, when given, goes to the task's conversation
        String text = c.in.optString("messageNotification").trim();
        if (!text.isEmpty() && !text.equals("null")) {
            JSONObject subject = subjectOf(s, t, c.lang);
            s.array("notifications").put(new JSONObject()
                    .put("id_funcionarios_mensagens", s.nextId("notifications", "id_funcionarios_mensagens"))
                    .put("fk_idFuncionarioMensagensAssunto", subject.getInt("idFuncionarioMensagensAssunto"))
                    .put("numSocio", t.getString("numSocio")).put("fromMember", 1).put("mensagem", text)
                    .put("data_registo", ApiServer.now()).put("lido", 1).put("lidoFuncionario", 0).put("deleted", 0));
        }
        return new JSONObject().put("successUpdateTaskConfirmationStatusByIdTarefa", "1").put("idTarefas", t.getInt("idTarefas"));
    }
}
