/*
 * Stand-in of apiPushNotifications.php and of the messages' methods of apiUsers.php of the gym's API server (not
 * reachable here): the member's notifications and conversations with the professionals, by subject (list with
 * filters, reading, archiving, sending, deleting).
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class NotificationsApi {

    static void register(ApiServer s) {
        s.on("apiPushNotifications.php", "getAllClientNotificationsWithFilters", false, c -> getAllClientNotificationsWithFilters(s, c));
        s.on("apiPushNotifications.php", "setNotificationAsReaded", false, c -> setNotificationAsReaded(s, c));
        s.on("apiPushNotifications.php", "updateArchiveStatus", false, c -> updateArchiveStatus(s, c));
        s.on("apiUsers.php", "getAllNotificationDetailsOfClientBySubject", false, c -> getAllNotificationDetailsOfClientBySubject(s, c));
        s.on("apiUsers.php", "sendNotificationToClientOrEmployee", false, c -> sendNotificationToClientOrEmployee(s, c));
        s.on("apiUsers.php", "deleteNotificationOfClientOrEmployee", false, c -> deleteNotificationOfClientOrEmployee(s, c));
        s.on("apiUsers.php", "deleteAllNotificationOfClientOrEmployeeBySubject", false, c -> deleteAllNotificationOfClientOrEmployeeBySubject(s, c));
    }

    /** The subject of the member with this id, or null. */
    static JSONObject subject(ApiServer s, String numSocio, Object id) throws JSONException {
        JSONObject subject = s.find("notificationSubjects", "idFuncionarioMensagensAssunto", id);
        if (subject == null || !String.valueOf(subject.opt("numSocio")).equals(numSocio) || subject.optInt("deletedByClient") == 1) return null;
        return subject;
    }

    /** The messages of a subject that are not deleted, the oldest first. */
    static List<JSONObject> messagesOf(ApiServer s, int idAssunto) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = s.array("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.getInt("fk_idFuncionarioMensagensAssunto") == idAssunto && m.optInt("deleted") == 0) list.add(m);
        }
        list.sort((a, b) -> a.optString("data_registo").compareTo(b.optString("data_registo")));
        return list;
    }

    static String num(int numFuncionario) {
        return numFuncionario == 0 ? "null" : String.valueOf(numFuncionario);
    }

    static String nickname(ApiServer s, int numFuncionario) throws JSONException {
        JSONObject e = s.find("employees", "numFuncionario", numFuncionario);
        return e == null ? "null" : e.getString("nickname");
    }

    /** Unread messages to the member, in all subjects. */
    static int unread(ApiServer s, String numSocio) throws JSONException {
        return UsersApi.count(s, "notifications", numSocio, "lido", 0);
    }

    static JSONObject getAllClientNotificationsWithFilters(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject member = c.member;
        String numSocio = member.getString("numSocio");
        JSONArray types = c.in.optJSONArray("notificationTypes");
        String archived = c.in.optString("archived");
        String statusLeitura = c.in.optString("statusLeitura");
        JSONObject dates = c.in.optJSONObject("dates");
        String subjectText = c.in.optString("subject").toLowerCase();
        String nameText = c.in.optString("numOrName").toLowerCase();

        List<JSONObject> rows = new ArrayList<>();
        JSONArray subjects = s.array("notificationSubjects");
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject subject = subjects.getJSONObject(i);
            if (!String.valueOf(subject.opt("numSocio")).equals(numSocio) || subject.optInt("deletedByClient") == 1) continue;
            int type = subject.getInt("type");
            boolean typeOk = types == null || types.length() == 0;
            for (int j = 0; types != null && j < types.length(); j++) {
                if (types.optInt(j) == type) typeOk = true;
            }
            if (!typeOk) continue;
            if (!archived.isEmpty() && subject.optInt("archivedByClient") != Integer.parseInt(archived)) continue;
            List<JSONObject> messages = messagesOf(s, subject.getInt("idFuncionarioMensagensAssunto"));
            if (messages.isEmpty()) continue;
            JSONObject first = messages.get(0);
            JSONObject last = messages.get(messages.size() - 1);
            int unread = 0;
            for (JSONObject m : messages) {
                if (m.optInt("lido", 1) == 0) unread++;
            }
            if (statusLeitura.equals("1") && unread > 0) continue;
            if (statusLeitura.equals("0") && unread == 0) continue;
            String day = last.getString("data_registo").substring(0, 10);
            if (dates != null && (day.compareTo(dates.optString("dataInicio")) < 0 || day.compareTo(dates.optString("dataFim", "9999")) > 0)) continue;
            int numFuncionario = subject.optInt("numFuncionario");
            if (!subjectText.isEmpty() && !subject.optString("assunto").toLowerCase().contains(subjectText)) continue;
            if (!nameText.isEmpty() && !nickname(s, numFuncionario).toLowerCase().contains(nameText)
                    && !String.valueOf(numFuncionario).equals(nameText)) continue;

            boolean byMember = first.optInt("fromMember") == 1;
            JSONObject row = new JSONObject()
                    .put("id_funcionarios_mensagens", String.valueOf(last.getInt("id_funcionarios_mensagens")))
                    .put("fk_idGrupoNotificacoes", subject.has("fk_idGrupoNotificacoes") ? String.valueOf(subject.get("fk_idGrupoNotificacoes")) : "null")
                    .put("data_registo", last.getString("data_registo"))
                    .put("numFuncionarioRemetente", byMember ? "null" : num(numFuncionario))
                    .put("nicknameRemetente", byMember ? "null" : nickname(s, numFuncionario))
                    .put("numFuncionarioDestino", byMember ? num(numFuncionario) : "null")
                    .put("nicknameDestino", byMember ? nickname(s, numFuncionario) : "null")
                    .put("numSocioRemetente", byMember ? numSocio : "null")
                    .put("nomeSocioRemetente", byMember ? member.getString("nome") : "null")
                    .put("numSocioDestino", byMember ? "null" : numSocio)
                    .put("nomeSocioDestino", byMember ? "null" : member.getString("nome"))
                    .put("statusLeitura", unread == 0 ? "1" : "0")
                    .put("fk_idFuncionarioMensagensAssunto", String.valueOf(subject.getInt("idFuncionarioMensagensAssunto")))
                    .put("assunto", subject.optString("assunto"))
                    .put("countMensagens", String.valueOf(messages.size()))
                    .put("countMensagensNaoLidas", String.valueOf(unread))
                    .put("type", type)
                    .put("archivedByClient", subject.optInt("archivedByClient"));
            JSONObject prof = s.find("employees", "numFuncionario", numFuncionario);
            if (prof != null && prof.has("dataUltimaAlteracaoFoto")) row.put("ultimaAlteracaoFotoProf", prof.getString("dataUltimaAlteracaoFoto"));
            rows.add(row);
        }
        rows.sort((a, b) -> b.optString("data_registo").compareTo(a.optString("data_registo")));
        int offset = c.in.optInt("limitOffset", 0);
        int size = c.in.optInt("limitSize", 25);
        JSONArray page = new JSONArray();
        for (int i = offset; i < rows.size() && i < offset + size; i++) page.put(rows.get(i));

        // Those the member can write to: the member's managers
        JSONArray managers = new JSONArray();
        JSONArray areas = member.optJSONArray("managers") == null ? new JSONArray() : member.getJSONArray("managers");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject a = areas.getJSONObject(i);
            JSONObject e = s.find("employees", "numFuncionario", a.opt("fk_numFuncionario"));
            if (e == null) continue;
            managers.put(new JSONObject().put("fk_numFuncionario", e.getInt("numFuncionario")).put("nickname", e.getString("nickname"))
                    .put("fk_idAreaResponsavel", a.getInt("fk_idAreaResponsavel")).put("areaResponsabilidade", a.getString("areaResponsabilidade")));
        }

        return new JSONObject().put("successGetAllNotificationsOfClient", "1")
                .put("getAllNotificationsOfClient", page)
                .put("allClientManager", managers)
                .put("filters", filters(s, c.lang));
    }

    static JSONArray filters(ApiServer s, String lang) throws JSONException {
        return s.filters("notificationFilters", lang);
    }

    static JSONObject setNotificationAsReaded(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONObject subject = subject(s, numSocio, c.in.optString("fk_idFuncionarioMensagensAssunto"));
        if (subject == null) {
            return new JSONObject().put("successSetNotificationAsReaded", 0)
                    .put("numberUnreadNotifications", String.valueOf(unread(s, numSocio)));
        }
        int lido = c.in.optString("statusLeitura", "1").equals("0") ? 0 : 1;
        // Read: all the messages to the member; unread: the latest of them
        List<JSONObject> messages = messagesOf(s, subject.getInt("idFuncionarioMensagensAssunto"));
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).optInt("fromMember") == 1) continue;
            messages.get(i).put("lido", lido);
            if (lido == 0) break;
        }
        return new JSONObject().put("successSetNotificationAsReaded", 1)
                .put("numberUnreadNotifications", String.valueOf(unread(s, numSocio)));
    }

    static JSONObject updateArchiveStatus(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject subject = subject(s, c.member.getString("numSocio"), c.in.optString("fk_idFuncionarioMensagensAssunto"));
        if (subject == null) {
            return new JSONObject().put("successUpdateArchiveStatus", "0")
                    .put("message", s.message("notificationMessages", "notFound", c.lang).getString("message"));
        }
        subject.put("archivedByClient", c.in.optString("archived").equals("1") ? 1 : 0);
        return new JSONObject().put("successUpdateArchiveStatus", "1");
    }

    static JSONObject getAllNotificationDetailsOfClientBySubject(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONObject subject = subject(s, numSocio, c.in.optString("fk_idFuncionarioMensagensAssunto"));
        if (subject == null) {
            // A new conversation: its subject is found by its message
            JSONObject m = s.find("notifications", "id_funcionarios_mensagens", c.in.optString("id_funcionarios_mensagens"));
            if (m != null) subject = subject(s, numSocio, m.opt("fk_idFuncionarioMensagensAssunto"));
        }
        if (subject == null) {
            return new JSONObject().put("successGetAllNotificationDetailsBySubject", "0");
        }
        int numFuncionario = subject.optInt("numFuncionario");
        JSONArray out = new JSONArray();
        for (JSONObject m : messagesOf(s, subject.getInt("idFuncionarioMensagensAssunto"))) {
            boolean byMember = m.optInt("fromMember") == 1;
            out.put(new JSONObject()
                    .put("id_funcionarios_mensagens", m.getInt("id_funcionarios_mensagens"))
                    .put("fk_idFuncionarioMensagensAssunto", subject.getInt("idFuncionarioMensagensAssunto"))
                    .put("numFuncionarioRemetente", byMember ? "null" : num(numFuncionario))
                    .put("nicknameRemetente", byMember ? c.member.getString("nome") : nickname(s, numFuncionario))
                    .put("numFuncionarioDestino", byMember ? num(numFuncionario) : "null")
                    .put("statusLeitura", byMember ? m.optInt("lidoFuncionario") : m.optInt("lido"))
                    .put("data_registo", m.getString("data_registo"))
                    .put("mensagem", m.getString("mensagem"))
                    .put("showSent", byMember ? "1" : "0")
                    .put("showRemetente", byMember ? "0" : "1"));
        }
        return new JSONObject().put("successGetAllNotificationDetailsBySubject", "1")
                .put("fk_idFuncionarioMensagensAssunto", String.valueOf(subject.getInt("idFuncionarioMensagensAssunto")))
                .put("serverDate", ApiServer.now())
                .put("getAllNotificationDetailsBySubject", out);
    }

    static JSONObject sendNotificationToClientOrEmployee(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        String mensagem = c.in.optString("mensagem").trim();
        JSONObject subject = null;
        if (!c.in.optString("fk_idFuncionarioMensagensAssunto").isEmpty()) {
            subject = subject(s, numSocio, c.in.optString("fk_idFuncionarioMensagensAssunto"));
            if (subject == null || subject.getInt("type") != 1) {
                JSONObject msg = s.message("notificationMessages", "cannotAnswer", c.lang);
                return new JSONObject().put("successSendNotificationToClientManager", "0")
                        .put("title", msg.getString("title")).put("message", msg.getString("message"));
            }
        }
        if (mensagem.isEmpty() || (subject == null && (c.in.optString("assunto").trim().isEmpty()
                || s.find("employees", "numFuncionario", c.in.optString("numFuncionario")) == null))) {
            JSONObject msg = s.message("notificationMessages", "missingData", c.lang);
            return new JSONObject().put("successSendNotificationToClientManager", "0")
                    .put("title", msg.getString("title")).put("message", msg.getString("message"));
        }
        if (subject == null) {
            subject = new JSONObject()
                    .put("idFuncionarioMensagensAssunto", s.nextId("notificationSubjects", "idFuncionarioMensagensAssunto"))
                    .put("assunto", c.in.optString("assunto").trim()).put("numSocio", numSocio)
                    .put("numFuncionario", Integer.parseInt(c.in.optString("numFuncionario"))).put("type", 1)
                    .put("archivedByClient", 0).put("deletedByClient", 0);
            s.array("notificationSubjects").put(subject);
        }
        subject.put("archivedByClient", 0);
        int id = s.nextId("notifications", "id_funcionarios_mensagens");
        s.array("notifications").put(new JSONObject()
                .put("id_funcionarios_mensagens", id)
                .put("fk_idFuncionarioMensagensAssunto", subject.getInt("idFuncionarioMensagensAssunto"))
                .put("numSocio", numSocio).put("fromMember", 1).put("mensagem", mensagem)
                .put("data_registo", ApiServer.now()).put("lido", 1).put("lidoFuncionario", 0).put("deleted", 0));
        JSONObject out = new JSONObject().put("successSendNotificationToClientManager", "1").put("fk_idFuncionarioMensagens", id);
        if (c.in.optString("fk_idFuncionarioMensagensAssunto").isEmpty()) {
            JSONObject msg = s.message("notificationMessages", "sent", c.lang);
            out.put("title", msg.getString("title")).put("message", msg.getString("message"));
        }
        return out;
    }

    static JSONObject deleteNotificationOfClientOrEmployee(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject m = s.find("notifications", "id_funcionarios_mensagens", c.in.optString("id_funcionarios_mensagens"));
        if (m == null || !String.valueOf(m.opt("numSocio")).equals(c.member.getString("numSocio")) || m.optInt("fromMember") != 1) {
            return new JSONObject().put("successDeleteNotificationOfClientOrEmployee", "0");
        }
        m.put("deleted", 1);
        return new JSONObject().put("successDeleteNotificationOfClientOrEmployee", "1");
    }

    static JSONObject deleteAllNotificationOfClientOrEmployeeBySubject(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        String id = c.in.optString("fk_idFuncionarioMensagensAssunto");
        JSONObject subject = subject(s, numSocio, id);
        if (subject == null || id.equals("0")) {
            JSONObject m = s.find("notifications", "id_funcionarios_mensagens", c.in.optString("id_funcionarios_mensagens"));
            if (m != null) subject = subject(s, numSocio, m.opt("fk_idFuncionarioMensagensAssunto"));
        }
        if (subject == null) {
            return new JSONObject().put("successDeleteAllNotificationOfClientOrEmployeeBySubject", "0");
        }
        subject.put("deletedByClient", 1);
        for (JSONObject m : messagesOf(s, subject.getInt("idFuncionarioMensagensAssunto"))) m.put("lido", 1);
        return new JSONObject().put("successDeleteAllNotificationOfClientOrEmployeeBySubject", "1");
    }
}
