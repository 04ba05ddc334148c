/*
 * Stand-in of apiPTServices.php of the gym's API server (not reachable here): the member's periods of personal
 * training, the sessions paid in each (reserved, to reserve, inactivated), the other services paid (rooms and
 * the like, reserved through apiCalendarAndSchedule.php?method=addGenericReservation: see
 * genericReservationOfPayment), and the reservation of a paid session with the member's trainer.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;

class PtServicesApi {

    static void register(ApiServer s) {
        try {
            // The seed gives days relative to the day the server starts, so the periods are current on any day
            JSONArray periods = s.array("ptPeriods");
            for (int i = 0; i < periods.length(); i++) {
                JSONObject p = periods.getJSONObject(i);
                if (p.has("startOffset") && !p.has("dataInicial")) {
                    p.put("dataInicial", LocalDate.now().plusDays(p.getInt("startOffset")).toString())
                            .put("dataFinal", LocalDate.now().plusDays(p.getInt("endOffset")).toString());
                }
            }
            for (String name : new String[]{"ptPayments", "ptLooseReservations"}) {
                JSONArray all = s.array(name);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject p = all.getJSONObject(i);
                    if (p.has("sessionDayOffset") && !p.has("dataSessao")) {
                        p.put("dataSessao", LocalDate.now().plusDays(p.getInt("sessionDayOffset")) + " " + p.getString("sessionHour"));
                    }
                    if (!p.has("dataSessao")) p.put("dataSessao", "null");
                    if (p.has("registerDayOffset") && !p.has("dataRegisto")) {
                        p.put("dataRegisto", LocalDate.now().plusDays(p.getInt("registerDayOffset")) + " 10:00:00");
                    }
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        s.on("apiPTServices.php", "getClientPaymentsDataMobile", false, c -> getClientPaymentsDataMobile(s, c));
        s.on("apiPTServices.php", "addReservationOfPt", false, c -> addReservationOfPt(s, c));
    }

    static boolean ofMember(JSONObject o, ApiServer.Call c) throws JSONException {
        return String.valueOf(o.opt("numSocio")).equals(c.member.getString("numSocio"));
    }

    static String nickname(ApiServer s, Object numFuncionario) throws JSONException {
        JSONObject e = s.find("employees", "numFuncionario", numFuncionario);
        return e == null ? "null" : e.getString("nickname");
    }

    static String num(Object numFuncionario) {
        return numFuncionario == null || String.valueOf(numFuncionario).equals("0") ? "null" : String.valueOf(numFuncionario);
    }

    static JSONObject origin(ApiServer s, JSONObject p, JSONObject into, String lang) throws JSONException {
        JSONObject o = s.find("ptReservationOrigins", "idOrigemReservas", p.opt("fk_idOrigemReservas"));
        return into.put("fk_idOrigemReservas", o == null ? "null" : String.valueOf(o.getInt("idOrigemReservas")))
                .put("origemReserva", o == null ? "null" : ApiServer.text(o.get("descricao"), lang));
    }

    /** A paid session (or other service) as the app reads it. */
    static JSONObject payment(ApiServer s, JSONObject p, String lang) throws JSONException {
        boolean reserved = p.optInt("fk_idReservasSessoesPT") > 0;
        JSONObject out = new JSONObject()
                .put("idPagamentoSessoes", p.getInt("idPagamentoSessoes"))
                .put("fk_idClientesPeriodosSessoes", p.getInt("fk_idClientesPeriodosSessoes"))
                .put("periodoAnterior", p.optInt("periodoAnterior", 0))
                .put("duracao", p.has("duracao") ? String.valueOf(p.get("duracao")) : "null")
                .put("numFuncionarioAtribuidorSessao", p.getInt("numFuncionarioAtribuidorSessao"))
                .put("dataRegisto", p.getString("dataRegisto"))
                .put("active", p.optInt("active", 1))
                .put("dataInativacao", p.optString("dataInativacao", "null"))
                .put("fk_idReservasSessoesPT", p.optInt("fk_idReservasSessoesPT"))
                .put("dataSessao", reserved ? p.getString("dataSessao") : "null")
                .put("numFuncionarioSessao", reserved ? num(p.opt("numFuncionarioSessao")) : "null")
                .put("nicknameFuncSessao", reserved ? nickname(s, p.opt("numFuncionarioSessao")) : "null");
        if (p.has("idOpcoesReserva")) {
            out.put("idOpcoesReserva", p.getInt("idOpcoesReserva")).put("fk_idTiposReserva", p.getInt("fk_idTiposReserva"));
        }
        return origin(s, p, out, lang);
    }

    static JSONObject getClientPaymentsDataMobile(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray types = new JSONArray();
        JSONArray allTypes = s.array("ptReservationTypes");
        for (int i = 0; i < allTypes.length(); i++) {
            JSONObject t = allTypes.getJSONObject(i);
            types.put(new JSONObject().put("idTipoPeriodoReserva", t.getInt("idTipoPeriodoReserva"))
                    .put("descricao", ApiServer.text(t.get("descricao"), c.lang)).put("associarReserva", t.getInt("associarReserva")));
        }

        String today = ApiServer.today();
        JSONArray periods = new JSONArray();
        JSONArray allPeriods = s.array("ptPeriods");
        for (int i = 0; i < allPeriods.length(); i++) {
            JSONObject p = allPeriods.getJSONObject(i);
            if (!ofMember(p, c)) continue;
            int total = 0;
            JSONArray payments = s.array("ptPayments");
            for (int j = 0; j < payments.length(); j++) {
                if (payments.getJSONObject(j).getInt("fk_idClientesPeriodosSessoes") == p.getInt("idClientesPeriodosSessoes")) total++;
            }
            periods.put(new JSONObject().put("idClientesPeriodosSessoes", p.getInt("idClientesPeriodosSessoes"))
                    .put("dataInicial", p.getString("dataInicial")).put("dataFinal", p.getString("dataFinal"))
                    .put("active", p.getString("dataFinal").compareTo(today) >= 0 ? 1 : 0)
                    .put("fk_idTipoPeriodoReserva", p.getInt("fk_idTipoPeriodoReserva"))
                    .put("numTotalPagamentos", total));
        }

        JSONArray clientPayments = new JSONArray();
        JSONArray clientOtherPayments = new JSONArray();
        JSONArray otherReservation = new JSONArray();
        JSONArray payments = s.array("ptPayments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject p = payments.getJSONObject(i);
            if (!ofMember(p, c)) continue;
            if (!p.has("idOpcoesReserva")) {
                clientPayments.put(payment(s, p, c.lang));
                continue;
            }
            clientOtherPayments.put(payment(s, p, c.lang));
            if (p.optInt("fk_idReservasSessoesPT") > 0 && p.optInt("active", 1) == 1) {
                JSONObject period = s.find("ptPeriods", "idClientesPeriodosSessoes", p.getInt("fk_idClientesPeriodosSessoes"));
                JSONObject option = s.find("ptReservationOptions", "idOpcoesReserva", p.getInt("idOpcoesReserva"));
                otherReservation.put(new JSONObject().put("idPagamentoSessoes", p.getInt("idPagamentoSessoes"))
                        .put("descricaoOpcaoReserva", option == null ? "" : ApiServer.text(option.get("descricao"), c.lang))
                        .put("fk_numFuncionarioAtribuidor", p.getInt("numFuncionarioAtribuidorSessao"))
                        .put("fk_numFuncionario", num(p.opt("numFuncionarioSessao")))
                        .put("nickname", nickname(s, p.opt("numFuncionarioSessao")))
                        .put("data_reserva", p.getString("dataSessao"))
                        .put("idTipoPeriodoReserva", period == null ? 0 : period.getInt("fk_idTipoPeriodoReserva")));
            }
        }

        JSONArray looseReservations = new JSONArray();
        JSONArray loose = s.array("ptLooseReservations");
        for (int i = 0; i < loose.length(); i++) {
            JSONObject r = loose.getJSONObject(i);
            if (!ofMember(r, c)) continue;
            looseReservations.put(origin(s, r, new JSONObject().put("duracao", r.getInt("duracao"))
                    .put("fk_numFuncionarioAtribuidor", r.getInt("fk_numFuncionarioAtribuidor"))
                    .put("fk_numFuncionario", r.getInt("numFuncionarioSessao"))
                    .put("nickname", nickname(s, r.get("numFuncionarioSessao")))
                    .put("dataSessao", r.getString("dataSessao")), c.lang));
        }

        JSONArray filters = s.filters("ptFilters", c.lang);

        JSONObject out = new JSONObject().put("successGetClientPaymentsData", 1)
                .put("typeOfReservation", types).put("clientPeriods", periods)
                .put("clientPayments", clientPayments).put("clientOtherPayments", clientOtherPayments)
                .put("looseReservations", looseReservations).put("otherReservation", otherReservation);
        // a gym with no filters of its own sends none
        return filters.length() == 0 ? out : out.put("filters", filters);
    }

    /** Why a paid session or service cannot be reserved at this time (a message of "ptServicesMessages"), or null. */
    static String problem(ApiServer s, JSONObject p, LocalDateTime when) throws JSONException {
        if (p == null || p.optInt("active", 1) == 0) return "paymentNotFound";
        if (p.optInt("fk_idReservasSessoesPT") > 0) return "alreadyReserved";
        if (when == null) return "chooseDate";
        JSONObject period = s.find("ptPeriods", "idClientesPeriodosSessoes", p.getInt("fk_idClientesPeriodosSessoes"));
        String day = when.toLocalDate().toString();
        if (period == null || day.compareTo(period.getString("dataInicial")) < 0 || day.compareTo(period.getString("dataFinal")) > 0) {
            return "outOfPeriod";
        }
        return null;
    }

    static LocalDateTime when(String text) {
        try {
            return LocalDateTime.parse(text, TasksApi.DATE_TIME);
        } catch (Exception e) {
            return null;
        }
    }

    static void reserve(ApiServer s, JSONObject p, LocalDateTime when, String numFuncionario) throws JSONException {
        int id = 0;
        JSONArray all = s.array("ptPayments");
        for (int i = 0; i < all.length(); i++) id = Math.max(id, all.getJSONObject(i).optInt("fk_idReservasSessoesPT"));
        p.put("fk_idReservasSessoesPT", id + 1).put("dataSessao", when.format(TasksApi.DATE_TIME))
                .put("numFuncionarioSessao", numFuncionario.matches("\\d+") ? Integer.parseInt(numFuncionario) : p.getInt("numFuncionarioAtribuidorSessao"))
                .put("fk_idOrigemReservas", s.data().getJSONObject("ptServicesSettings").getInt("appOrigin"));
    }

    static JSONObject addReservationOfPt(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject p = s.find("ptPayments", "idPagamentoSessoes", c.in.optInt("idPagamento", -1));
        if (p != null && (!ofMember(p, c) || p.has("idOpcoesReserva"))) p = null;
        LocalDateTime when = when(c.in.optString("dataSessao"));
        String problem = problem(s, p, when);
        if (problem != null) return s.message("ptServicesMessages", problem, c.lang).put("successAddReservationOfPt", "0");
        reserve(s, p, when, c.in.optString("fk_numFuncionario"));
        return s.message("ptServicesMessages", "reserved", c.lang).put("successAddReservationOfPt", "1");
    }

    /**
     * apiCalendarAndSchedule.php?method=addGenericReservation of a paid other service (the call has idPagamento):
     * its answer, or null when the call is not of a paid service (then it is a reservation of the gym's rooms).
     */
    static JSONObject genericReservationOfPayment(ApiServer s, ApiServer.Call c) throws Exception {
        if (c.in.optInt("idPagamento", 0) == 0) return null;
        JSONObject p = s.find("ptPayments", "idPagamentoSessoes", c.in.optInt("idPagamento"));
        if (p != null && (!ofMember(p, c) || !p.has("idOpcoesReserva"))) p = null;
        LocalDateTime when = when(c.in.optString("data_reserva"));
        String problem = problem(s, p, when);
        if (problem != null) return s.message("ptServicesMessages", problem, c.lang).put("successAddGenericReservation", "0");
        reserve(s, p, when, c.in.optString("fk_numFuncionario"));
        return new JSONObject().put("successAddGenericReservation", "1");
    }
}
