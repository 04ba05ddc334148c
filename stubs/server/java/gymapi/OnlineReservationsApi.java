/*
 * Stand-in of apiGroupClasses.php and apiCalendarAndSchedule.php of the gym's API server (not reachable here), as
 * the online reservations use them: the map of group classes by day (classes recur by weekday), favourites,
 * pre-reservations, online (live) reservations, the waiting list of a class, the class groups ("turmas"); and the
 * reservations of the gym's rooms by blocks of time, with their waiting list.
 * Each class and block keeps its places: the seed's fixed places taken by others plus the members' reservations.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class OnlineReservationsApi {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY_HOUR = DateTimeFormatter.ofPattern("dd/MM HH:mm");

    static void register(ApiServer s) {
        try {
            // The seed gives the members' bookings days relative to the day the server starts
            TasksApi.datesFromOffsets(s.array("groupClassBookings"), "data_atividade");
            JSONArray rooms = s.array("genericReservations");
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject r = rooms.getJSONObject(i);
                if (!r.has("dayOffset") || r.has("data_reserva")) continue;
                LocalDateTime start = LocalDateTime.parse(LocalDate.now().plusDays(r.getInt("dayOffset")) + " " + r.getString("hora"), DATE_TIME);
                r.put("data_reserva", start.format(DATE_TIME)).put("dataFimReserva", start.plusMinutes(r.getInt("duracao")).format(DATE_TIME));
            }
            for (JSONArray a : new JSONArray[]{s.array("groupClassBookings"), rooms}) {
                for (int i = 0; i < a.length(); i++) {
                    if (!a.getJSONObject(i).has("dataRegisto")) a.getJSONObject(i).put("dataRegisto", ApiServer.now());
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        s.on("apiGroupClasses.php", "getGroupClassInformationByDayAndId", false, c -> getGroupClassInformationByDayAndId(s, c));
        s.on("apiCalendarAndSchedule.php", "getBlocksReservationTypes", false, c -> getBlocksReservationTypes(s, c));
        s.on("apiGroupClasses.php", "getAllGymsOfClientProfile", false, c -> getAllGymsOfClientProfile(s, c));
        s.on("apiGroupClasses.php", "getAllGroupClassesMap", false, c -> map(s, c, c.in.optString("selectedDate", ApiServer.today()),
                c.in.optInt("idGinasio", c.member.optInt("fk_idGinasio", 1)), c.in));
        s.on("apiGroupClasses.php", "addGroupClassToFavorites", false, c -> setFavorite(s, c, true));
        s.on("apiGroupClasses.php", "removeGroupClassFromFavorites", false, c -> setFavorite(s, c, false));
        s.on("apiGroupClasses.php", "addPreReservationOfClientToActivityGroupClasses", false, c -> addPreReservation(s, c));
        s.on("apiGroupClasses.php", "uncheckPreReservationOfClientToActivityGroupClasses", false, c -> uncheckPreReservation(s, c));
        s.on("apiGroupClasses.php", "addReservationOfClientToActivityGroupClassesOnLive", false, c -> addLiveReservation(s, c));
        s.on("apiGroupClasses.php", "removeReservationOfClientToActivityGroupClasses", false, c -> removeReservation(s, c));
        s.on("apiGroupClasses.php", "addClientToWaitingListOfGroupClass", false, c -> addToWaitingList(s, c));
        s.on("apiGroupClasses.php", "removeClientFromWaitingListOfGroupClass", false, c -> removeFromWaitingList(s, c));
        s.on("apiGroupClasses.php", "subscribeOrUnsubscribeGroupClass", false, c -> subscribeOrUnsubscribe(s, c));
        s.on("apiCalendarAndSchedule.php", "getCalendarConfigurationsForClients", false, c -> getCalendarConfigurationsForClients(s, c));
        s.on("apiCalendarAndSchedule.php", "getGenericReservationBlocks", false, c -> getGenericReservationBlocks(s, c));
        s.on("apiCalendarAndSchedule.php", "addGenericReservation", false, c -> addGenericReservation(s, c));
        s.on("apiCalendarAndSchedule.php", "deleteRoomReservation", false, c -> deleteRoomReservation(s, c));
        s.on("apiCalendarAndSchedule.php", "addToGenericReservationWaitingList", false, c -> addToGenericReservationWaitingList(s, c));
        s.on("apiCalendarAndSchedule.php", "removeFromGenericReservationWaitingList", false, c -> removeFromGenericReservationWaitingList(s, c));
    }

    // ---- reservation types (the tabs of the reservations' screen) ----

    static JSONObject getBlocksReservationTypes(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray types = new JSONArray();
        JSONArray all = s.array("reservationTypes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            types.put(new JSONObject().put("idTiposReserva", t.getInt("idTiposReserva"))
                    .put("descricao", ApiServer.text(t.get("descricao"), c.lang))
                    .put("percentagem", t.getInt("percentagem")).put("esconderLotacaoCinza", t.getInt("esconderLotacaoCinza"))
                    .put("gymsToShow", t.getJSONArray("gymsToShow")));
        }
        JSONObject settings = s.data().getJSONObject("groupClassSettings");
        return new JSONObject().put("successGetBlocksReservationTypes", 1).put("getBlocksReservationTypes", types)
                .put("groupClassesMobileLabel", ApiServer.text(settings.get("groupClassesMobileLabel"), c.lang))
                .put("showClassesMobileLabel", String.valueOf(settings.getInt("showClassesMobileLabel")));
    }

    // ---- group classes ----

    static JSONObject getAllGymsOfClientProfile(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject settings = s.data().getJSONObject("groupClassSettings");
        JSONArray gyms = new JSONArray();
        JSONArray gymOptions = new JSONArray();
        JSONArray all = s.array("gyms");
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            gyms.put(new JSONObject().put("idGinasio", String.valueOf(g.getInt("idGinasio"))).put("nomeGinasio", g.getString("descricao")));
            gymOptions.put(new JSONObject().put("id", g.getInt("idGinasio")).put("desc", g.getString("descricao"))
                    .put("selected", g.getInt("idGinasio") == c.member.optInt("fk_idGinasio", 1)));
        }
        JSONArray filters = new JSONArray();
        JSONArray seedFilters = settings.getJSONArray("filters");
        for (int i = 0; i < seedFilters.length(); i++) {
            JSONObject f = seedFilters.getJSONObject(i);
            JSONArray options = new JSONArray();
            if (f.get("listOptions") instanceof JSONArray) {
                for (int j = 0; j < f.getJSONArray("listOptions").length(); j++) {
                    JSONObject o = f.getJSONArray("listOptions").getJSONObject(j);
                    options.put(new JSONObject().put("id", o.getInt("id")).put("desc", ApiServer.text(o.get("desc"), c.lang))
                            .put("selected", o.optBoolean("selected")));
                }
            } else {
                options = gymOptions;
            }
            filters.put(new JSONObject().put("id", f.getInt("id")).put("desc", ApiServer.text(f.get("desc"), c.lang))
                    .put("type", f.getInt("type")).put("order", f.getInt("order")).put("listOptions", options));
        }
        JSONArray order = new JSONArray();
        JSONArray seedOrder = settings.getJSONArray("order");
        for (int i = 0; i < seedOrder.length(); i++) {
            JSONObject o = seedOrder.getJSONObject(i);
            JSONArray options = new JSONArray();
            for (int j = 0; j < settings.getJSONArray("orderOptions").length(); j++) {
                JSONObject op = settings.getJSONArray("orderOptions").getJSONObject(j);
                options.put(new JSONObject().put("id", op.getInt("id")).put("desc", ApiServer.text(op.get("desc"), c.lang)).put("selected", false));
            }
            order.put(new JSONObject().put("id", o.getInt("id")).put("desc", ApiServer.text(o.get("desc"), c.lang))
                    .put("type", 4).put("order", i + 1).put("listOptions", options));
        }
        return new JSONObject().put("successGetAllGymsOfClientProfile", "1").put("filters", filters).put("order", order)
                .put("getAllGymsOfClientProfile", gyms);
    }

    /** The start of a class on a day. */
    static LocalDateTime start(JSONObject cls, String day) throws JSONException {
        return LocalDateTime.parse(day + " " + cls.getString("hora"), DATE_TIME);
    }

    /** Whether the class takes place on that day (it recurs on the weekdays of "diasSemana", 1 = Monday). */
    static boolean onDay(JSONObject cls, LocalDate day) throws JSONException {
        JSONArray days = cls.getJSONArray("diasSemana");
        for (int i = 0; i < days.length(); i++) {
            if (days.getInt(i) == day.getDayOfWeek().getValue()) return true;
        }
        return false;
    }

    /** The reservations of a class on a day: live or in the gym. */
    static List<JSONObject> bookings(ApiServer s, int idClass, String day, boolean live) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = s.array("groupClassBookings");
        for (int i = 0; i < all.length(); i++) {
            JSONObject b = all.getJSONObject(i);
            if (b.getInt("id_funcionariosAtividadesGrupo") == idClass && b.getString("data_atividade").equals(day)
                    && b.optInt("live") == (live ? 1 : 0)) out.add(b);
        }
        return out;
    }

    static JSONObject bookingOf(ApiServer s, int idClass, String day, String numSocio, boolean live) throws JSONException {
        for (JSONObject b : bookings(s, idClass, day, live)) {
            if (b.getString("numSocio").equals(numSocio)) return b;
        }
        return null;
    }

    /** The places of a class on a day taken in the gym: the seed's fixed ones and the members' reservations. */
    static int taken(ApiServer s, JSONObject cls, String day) throws JSONException {
        return cls.optInt("lugaresOcupados") + bookings(s, cls.getInt("id_funcionariosAtividadesGrupo"), day, false).size();
    }

    static JSONObject waitingOf(ApiServer s, int idClass, String day, String numSocio) throws JSONException {
        JSONArray all = s.array("groupClassWaitingList");
        for (int i = 0; i < all.length(); i++) {
            JSONObject w = all.getJSONObject(i);
            if (w.getInt("id_funcionariosAtividadesGrupo") == idClass && w.getString("data_atividade").equals(day)
                    && w.getString("numSocio").equals(numSocio)) return w;
        }
        return null;
    }

    /** Why the member cannot take a place in the class now (a name of "groupClassMessages"), or null when they can. */
    static String cannotBook(ApiServer s, JSONObject cls, String day, String numSocio) throws JSONException {
        LocalDateTime start = start(cls, day);
        int opensHours = s.data().getJSONObject("groupClassSettings").getInt("inicioPreReserva");
        if (!start.isAfter(LocalDateTime.now())) return "started";
        if (start.minusHours(opensHours).isAfter(LocalDateTime.now())) return "notOpen";
        if (bookingOf(s, cls.getInt("id_funcionariosAtividadesGrupo"), day, numSocio, false) != null) return "already";
        if (taken(s, cls, day) >= cls.getInt("lotacaoPreReservas")) return "full";
        return null;
    }

    /** A message of "groupClassMessages", with the opening time of the class's reservations when it is "notOpen". */
    static JSONObject classMessage(ApiServer s, String name, JSONObject cls, String day, String lang) throws JSONException {
        JSONObject m = s.message("groupClassMessages", name, lang);
        if (name.equals("notOpen")) {
            int opensHours = s.data().getJSONObject("groupClassSettings").getInt("inicioPreReserva");
            m.put("message", String.format(m.getString("message"), start(cls, day).minusHours(opensHours).format(DAY_HOUR)));
        }
        return m;
    }

    /** The class of the call on its day, or null. */
    static JSONObject classOf(ApiServer s, Object id, String day) throws JSONException {
        JSONObject cls = s.find("groupClasses", "id_funcionariosAtividadesGrupo", id);
        try {
            if (cls == null || !onDay(cls, LocalDate.parse(day))) return null;
        } catch (Exception e) {
            return null;
        }
        return cls;
    }

    static boolean subscribed(ApiServer s, String numSocio, int idPerfil) throws JSONException {
        JSONArray all = s.array("groupClassSubscriptions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.getString("numSocio").equals(numSocio) && o.getInt("fk_idPerfil") == idPerfil) return true;
        }
        return false;
    }

    /** One class of the map on a day, for the member. */
    static JSONObject classItem(ApiServer s, ApiServer.Call c, JSONObject cls, String day) throws JSONException {
        String numSocio = c.member.getString("numSocio");
        JSONObject settings = s.data().getJSONObject("groupClassSettings");
        int id = cls.getInt("id_funcionariosAtividadesGrupo");
        JSONObject act = s.find("groupActivities", "id_AtividadesGrupo", cls.getInt("id_AtividadesGrupo"));
        JSONObject prof = s.find("employees", "numFuncionario", cls.getInt("numFuncionario"));
        JSONObject booking = bookingOf(s, id, day, numSocio, false);
        JSONObject live = bookingOf(s, id, day, numSocio, true);
        JSONObject waiting = waitingOf(s, id, day, numSocio);
        String problem = cannotBook(s, cls, day, numSocio);
        boolean full = taken(s, cls, day) >= cls.getInt("lotacaoPreReservas");
        boolean fav = false;
        JSONArray favs = s.array("groupClassFavs");
        for (int i = 0; i < favs.length(); i++) {
            JSONObject f = favs.getJSONObject(i);
            if (f.getString("numSocio").equals(numSocio) && f.getInt("id_funcionariosAtividadesGrupo") == id) fav = true;
        }
        String message = problem == null || problem.equals("already") ? "" : classMessage(s, problem, cls, day, c.lang).getString("message");
        int idPerfil = cls.optInt("fk_idPerfil");

        JSONObject o = new JSONObject();
        o.put("id_funcionariosAtividadesGrupo", String.valueOf(id));
        o.put("id_AtividadesGrupo", act.getInt("id_AtividadesGrupo"));
        o.put("dia_semana", String.valueOf(LocalDate.parse(day).getDayOfWeek().getValue() - 1));
        o.put("hora", cls.getString("hora"));
        o.put("data_atividade", day);
        o.put("localAtividade", cls.getString("localAtividade"));
        o.put("nickname", prof == null ? "" : prof.getString("nickname"));
        o.put("numFuncionario", String.valueOf(cls.getInt("numFuncionario")));
        o.put("nomeAtividade", act.getString("nomeAtividade"));
        o.put("duracao", String.valueOf(cls.getInt("duracao")));
        o.put("nome_imagem", act.getString("nome_imagem"));
        o.put("gasto_calorico", String.valueOf(act.getInt("gasto_calorico")));
        o.put("descricao_breve", ApiServer.text(act.get("descricao_breve"), c.lang));
        o.put("descricao_longa", ApiServer.text(act.get("descricao_longa"), c.lang));
        o.put("intensidadeAula", ApiServer.text(act.get("intensidadeAula"), c.lang));
        o.put("code", act.getString("code"));
        o.put("lotacaoPreReservas", String.valueOf(cls.getInt("lotacaoPreReservas")));
        o.put("totalPreReservas", String.valueOf(taken(s, cls, day)));
        o.put("lotacaoTotal", String.valueOf(cls.getInt("lotacaoTotal")));
        o.put("totalReservas", String.valueOf(taken(s, cls, day)));
        o.put("lotacaoTotalOnline", String.valueOf(cls.optInt("lotacaoTotalOnline")));
        o.put("totalReservasOnline", String.valueOf(bookings(s, id, day, true).size()));
        o.put("dataRegistoReserva", booking == null ? "null" : booking.getString("dataRegisto"));
        o.put("fk_idReservasAtividadeGrupo", booking == null ? 0 : booking.getInt("idReservasAtividadeGrupo"));
        o.put("dataRegistoReservaLive", live == null ? "null" : live.getString("dataRegisto"));
        o.put("fk_idReservasAtividadeGrupoLive", live == null ? 0 : live.getInt("idReservasAtividadeGrupo"));
        o.put("favoritos", fav ? "1" : "0");
        o.put("inicioPreReserva", String.valueOf(settings.getInt("inicioPreReserva")));
        o.put("inicioReserva", String.valueOf(settings.getInt("inicioReserva")));
        o.put("fimPreReserva", String.valueOf(settings.getInt("fimPreReserva")));
        o.put("canPreReservateGroupClassNow", problem == null);
        o.put("canPreReservateGroupClassNowMessage", message);
        o.put("showWaitingListButton", booking == null && full && start(cls, day).isAfter(LocalDateTime.now()));
        o.put("idPreReservasListaEspera", waiting == null ? 0 : waiting.getInt("idPreReservasListaEspera"));
        o.put("newOrder", booking != null || live != null ? -1 : 1);
        o.put("showAutoReserveButton", idPerfil == 0 ? 0 : subscribed(s, numSocio, idPerfil) ? 2 : 1);
        o.put("fk_idPerfil", idPerfil);
        o.put("autoReserveButtonInLabel", ApiServer.text(settings.get("autoReserveButtonInLabel"), c.lang));
        o.put("autoReserveButtonOutLabel", ApiServer.text(settings.get("autoReserveButtonOutLabel"), c.lang));
        o.put("ultimaAlteracaoMedia", "1");
        o.put("ultimaAlteracaoFotoProf", "1");
        JSONObject links = cls.optJSONObject("liveLinks");
        if (links != null) {
            for (String platform : links.keySet()) o.put("platform##" + platform, links.getString(platform));
        }
        return o;
    }

    static final String[][] ORDERS = {{"hourOrder", "hora"}, {"estudioOrder", "localAtividade"},
            {"modalidadeOrder", "nomeAtividade"}, {"profOrder", "nickname"}, {"duracaoOrder", "duracao"}};

    /** The map of the group classes of a gym on a day (the answer of getAllGroupClassesMap), ordered as asked. */
    static JSONObject map(ApiServer s, ApiServer.Call c, String day, int gym, JSONObject order) throws Exception {
        JSONObject settings = s.data().getJSONObject("groupClassSettings");
        int past = settings.getInt("nDaysVisibleToClientInPast");
        int visible = settings.getInt("nDaysVisibleToClient");
        List<JSONObject> items = new ArrayList<>();
        LocalDate date;
        try {
            date = LocalDate.parse(day);
        } catch (Exception e) {
            date = LocalDate.now();
            day = date.toString();
        }
        if (!date.isBefore(LocalDate.now().minusDays(past)) && date.isBefore(LocalDate.now().plusDays(visible))) {
            JSONArray all = s.array("groupClasses");
            for (int i = 0; i < all.length(); i++) {
                JSONObject cls = all.getJSONObject(i);
                if (cls.getInt("fk_idGinasio") == gym && onDay(cls, date)) items.add(classItem(s, c, cls, day));
            }
        }
        Comparator<JSONObject> cmp = Comparator.comparing(o -> o.optInt("newOrder"));
        for (String[] o : ORDERS) {
            int way = order == null ? 0 : order.optInt(o[0]);
            if (way == 0) continue;
            Comparator<JSONObject> by = o[1].equals("duracao") ? Comparator.comparing(x -> x.optInt(o[1])) : Comparator.comparing(x -> x.optString(o[1]));
            cmp = cmp.thenComparing(way == 2 ? by.reversed() : by);
        }
        cmp = cmp.thenComparing(x -> x.optString("hora"));
        items.sort(cmp);

        String now = ApiServer.now();
        JSONObject out = new JSONObject().put("successGetAllGroupClassesMap", "1")
                .put("selectedDate", day)
                .put("currDateTime", now.substring(0, 16))
                .put("currDateTimeCache", now)
                .put("modoPreReserva", settings.getInt("modoPreReserva"))
                .put("nDaysVisibleToClientInPast", past)
                .put("nDaysVisibleToClient", visible)
                .put("limiteHorasPreReservas", String.valueOf(settings.getInt("limiteHorasPreReservas")))
                .put("limiteMinutosPreReservas", String.valueOf(settings.getInt("limiteMinutosPreReservas")))
                .put("limiteMinutosPreReservasConsecutivas", String.valueOf(settings.getInt("limiteMinutosPreReservasConsecutivas")))
                .put("dataBloqueioPreReservasMobile", "null")
                .put("waitingListLabels", new JSONObject()
                        .put("enter", ApiServer.text(settings.getJSONObject("waitingListLabels").get("enter"), c.lang))
                        .put("leave", ApiServer.text(settings.getJSONObject("waitingListLabels").get("leave"), c.lang))
                        .put("in", ApiServer.text(settings.getJSONObject("waitingListLabels").get("in"), c.lang))
                        .put("out", ApiServer.text(settings.getJSONObject("waitingListLabels").get("out"), c.lang)))
                .put("preReservationLabels", new JSONObject().put("name", ApiServer.text(settings.get("preReservationLabel"), c.lang)))
                .put("reservationLabels", new JSONObject().put("name", ApiServer.text(settings.get("reservationLabel"), c.lang)))
                .put("liveReservationLabels", new JSONObject().put("name", ApiServer.text(settings.get("liveReservationLabel"), c.lang)))
                .put("getAllGroupClassesMap", new JSONArray(items));
        return out;
    }

    /** The map of the class's day that the app asks back after a change ("reloadItemsForTheDay"). */
    static JSONObject reload(ApiServer s, ApiServer.Call c, JSONObject cls, String day) throws Exception {
        JSONObject order = c.in.optJSONObject("reloadItemsForTheDay");
        return map(s, c, day, cls.getInt("fk_idGinasio"), order);
    }

    /** A class of a day as the agenda opens it: the activity, and the places with the member's reservation. */
    static JSONObject getGroupClassInformationByDayAndId(ApiServer s, ApiServer.Call c) throws Exception {
        String day = c.in.optString("dataAtividade");
        JSONObject cls = classOf(s, c.in.opt("fk_idFuncionariosAtividadesGrupo"), day);
        if (cls == null) return new JSONObject().put("successGetGroupClassInformationByDayAndId", "0");
        JSONObject item = classItem(s, c, cls, day);
        String code = item.getString("code");
        JSONObject info = new JSONObject().put("estudio", item.getString("localAtividade"))
                .put("descricao_breve", item.getString("descricao_breve")).put("cals", item.getString("gasto_calorico"))
                .put("intensidade", code.equals("IV") ? 4 : code.length()).put("nome_imagem", item.getString("nome_imagem"))
                .put("numFuncionario", item.getString("numFuncionario"));
        JSONObject reserves = new JSONObject();
        for (String k : new String[]{"totalPreReservas", "lotacaoPreReservas", "totalReservas", "lotacaoTotal", "totalReservasOnline", "lotacaoTotalOnline"}) {
            reserves.put(k, item.getString(k));
        }
        reserves.put("dataInicio", day + " " + cls.getString("hora")).put("data_registo", item.getString("dataRegistoReserva"))
                .put("modoPreReserva", String.valueOf(s.data().getJSONObject("groupClassSettings").getInt("modoPreReserva")));
        return new JSONObject().put("successGetGroupClassInformationByDayAndId", "1").put("info", info).put("reservesInfo", reserves);
    }

    static JSONObject setFavorite(ApiServer s, ApiServer.Call c, boolean add) throws Exception {
        String name = add ? "successAddGroupClassToFavorites" : "successRemoveGroupClassFromFavorites";
        int id = c.in.optInt("fk_idFuncionariosAtividadesGrupo", -1);
        if (s.find("groupClasses", "id_funcionariosAtividadesGrupo", id) == null) {
            return new JSONObject().put(name, "0").put("message", s.message("groupClassMessages", "notFound", c.lang).getString("message"));
        }
        String numSocio = c.member.getString("numSocio");
        JSONArray favs = s.array("groupClassFavs");
        for (int i = favs.length() - 1; i >= 0; i--) {
            JSONObject f = favs.getJSONObject(i);
            if (f.getString("numSocio").equals(numSocio) && f.getInt("id_funcionariosAtividadesGrupo") == id) favs.remove(i);
        }
        if (add) favs.put(new JSONObject().put("numSocio", numSocio).put("id_funcionariosAtividadesGrupo", id));
        return new JSONObject().put(name, "1");
    }

    static JSONObject newBooking(ApiServer s, JSONObject cls, String day, String numSocio, boolean live) throws JSONException {
        JSONObject b = new JSONObject()
                .put("idReservasAtividadeGrupo", s.nextId("groupClassBookings", "idReservasAtividadeGrupo"))
                .put("id_funcionariosAtividadesGrupo", cls.getInt("id_funcionariosAtividadesGrupo"))
                .put("data_atividade", day).put("numSocio", numSocio).put("live", live ? 1 : 0)
                .put("dataRegisto", ApiServer.now());
        s.array("groupClassBookings").put(b);
        return b;
    }

    static JSONObject addPreReservation(ApiServer s, ApiServer.Call c) throws Exception {
        String name = "successAddPreReservationOfClientToActivityGroupClasses";
        String day = c.in.optString("data_atividade");
        JSONObject cls = classOf(s, c.in.opt("idFuncionariosAtividadesGrupo"), day);
        if (cls == null) {
            return s.message("groupClassMessages", "notFound", c.lang).put(name, "0");
        }
        String numSocio = c.member.getString("numSocio");
        String problem = cannotBook(s, cls, day, numSocio);
        if (problem != null) {
            int code = problem.equals("already") ? 2 : problem.equals("full") ? 3 : 4;
            return classMessage(s, problem, cls, day, c.lang).put(name, String.valueOf(code));
        }
        newBooking(s, cls, day, numSocio, false);
        JSONObject w = waitingOf(s, cls.getInt("id_funcionariosAtividadesGrupo"), day, numSocio);
        if (w != null) removeWaiting(s, w.getInt("idPreReservasListaEspera"));
        return new JSONObject().put(name, "1").put("title", "").put("message", "");
    }

    static void removeWaiting(ApiServer s, int idWaiting) throws JSONException {
        JSONArray all = s.array("groupClassWaitingList");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getInt("idPreReservasListaEspera") == idWaiting) all.remove(i);
        }
    }

    static void removeBooking(ApiServer s, JSONObject booking) throws JSONException {
        JSONArray all = s.array("groupClassBookings");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getInt("idReservasAtividadeGrupo") == booking.getInt("idReservasAtividadeGrupo")) all.remove(i);
        }
    }

    /** A place freed in the gym goes to the first member of the class's waiting list, while there is room. */
    static void promoteWaiting(ApiServer s, JSONObject cls, String day) throws JSONException {
        int id = cls.getInt("id_funcionariosAtividadesGrupo");
        JSONArray all = s.array("groupClassWaitingList");
        for (int i = 0; i < all.length() && taken(s, cls, day) < cls.getInt("lotacaoPreReservas"); i++) {
            JSONObject w = all.getJSONObject(i);
            if (w.getInt("id_funcionariosAtividadesGrupo") != id || !w.getString("data_atividade").equals(day)) continue;
            if (bookingOf(s, id, day, w.getString("numSocio"), false) == null) newBooking(s, cls, day, w.getString("numSocio"), false);
            all.remove(i);
            i--;
        }
    }

    static JSONObject uncheckPreReservation(ApiServer s, ApiServer.Call c) throws Exception {
        String name = "successUncheckPreReservationOfClientToActivityGroupClasses";
        String day = c.in.optString("data_atividade");
        JSONObject cls = classOf(s, c.in.opt("idFuncionariosAtividadesGrupo"), day);
        JSONObject booking = cls == null ? null : bookingOf(s, cls.getInt("id_funcionariosAtividadesGrupo"), day, c.member.getString("numSocio"), false);
        if (booking == null) {
            return s.message("groupClassMessages", "notReserved", c.lang).put(name, "0");
        }
        if (!start(cls, day).isAfter(LocalDateTime.now())) {
            return s.message("groupClassMessages", "started", c.lang).put(name, "0");
        }
        removeBooking(s, booking);
        promoteWaiting(s, cls, day);
        JSONObject out = new JSONObject().put(name, "1");
        if (c.in.has("reloadItemsForTheDay")) out.put("getAllGroupClassesByClientAndProfile", reload(s, c, cls, day));
        return out;
    }

    static JSONObject addLiveReservation(ApiServer s, ApiServer.Call c) throws Exception {
        String name = "successAddReservationOfClientToActivityGroupClassesOnLive";
        String msgName = "messageAddReservationOfClientToActivityGroupClassesOnLive";
        String day = c.in.optString("data_atividade");
        JSONObject cls = classOf(s, c.in.opt("idFuncionariosAtividadesGrupo"), day);
        if (cls == null) {
            return new JSONObject().put(name, "0").put(msgName, s.message("groupClassMessages", "notFound", c.lang).getString("message"));
        }
        int id = cls.getInt("id_funcionariosAtividadesGrupo");
        String numSocio = c.member.getString("numSocio");
        JSONObject links = cls.optJSONObject("liveLinks");
        String problem = null;
        if (cls.optInt("lotacaoTotalOnline") == 0 || links == null || links.length() == 0) problem = "noLive";
        else if (!start(cls, day).plusMinutes(cls.getInt("duracao")).isAfter(LocalDateTime.now())) problem = "started";
        else if (bookingOf(s, id, day, numSocio, true) == null && bookings(s, id, day, true).size() >= cls.getInt("lotacaoTotalOnline")) problem = "liveFull";
        if (problem != null) {
            return new JSONObject().put(name, "0").put(msgName, s.message("groupClassMessages", problem, c.lang).getString("message"));
        }
        if (bookingOf(s, id, day, numSocio, true) == null) newBooking(s, cls, day, numSocio, true);
        return new JSONObject().put(name, "1").put("openLive", 1).put("getAllGroupClassesByClientAndProfile", reload(s, c, cls, day));
    }

    static JSONObject removeReservation(ApiServer s, ApiServer.Call c) throws Exception {
        String name = "successRemoveReservationOfClientToActivityGroupClasses";
        JSONObject booking = s.find("groupClassBookings", "idReservasAtividadeGrupo", c.in.optInt("idReservasAtividadesGrupo", -1));
        if (booking == null || !booking.getString("numSocio").equals(c.member.getString("numSocio"))) {
            return s.message("groupClassMessages", "notReserved", c.lang).put(name, "0");
        }
        String day = booking.getString("data_atividade");
        JSONObject cls = s.find("groupClasses", "id_funcionariosAtividadesGrupo", booking.getInt("id_funcionariosAtividadesGrupo"));
        removeBooking(s, booking);
        if (booking.optInt("live") == 0) promoteWaiting(s, cls, day);
        return new JSONObject().put(name, "1").put("getAllGroupClassesByClientAndProfile", reload(s, c, cls, day));
    }

    static JSONObject addToWaitingList(ApiServer s, ApiServer.Call c) throws Exception {
        String name = "successAddClientToWaitingListOfGroupClass";
        String day = c.in.optString("data_atividade");
        JSONObject cls = classOf(s, c.in.opt("idFuncionariosAtividadesGrupo"), day);
        if (cls == null) {
            return s.message("groupClassMessages", "notFound", c.lang).put(name, "0");
        }
        int id = cls.getInt("id_funcionariosAtividadesGrupo");
        String numSocio = c.member.getString("numSocio");
        String problem = null;
        if (!start(cls, day).isAfter(LocalDateTime.now())) problem = "started";
        else if (bookingOf(s, id, day, numSocio, false) != null) problem = "already";
        else if (waitingOf(s, id, day, numSocio) != null) problem = "alreadyWaiting";
        else if (taken(s, cls, day) < cls.getInt("lotacaoPreReservas")) problem = "notFull";
        if (problem != null) {
            return s.message("groupClassMessages", problem, c.lang).put(name, "0");
        }
        int idWaiting = s.nextId("groupClassWaitingList", "idPreReservasListaEspera");
        s.array("groupClassWaitingList").put(new JSONObject().put("idPreReservasListaEspera", idWaiting)
                .put("id_funcionariosAtividadesGrupo", id).put("data_atividade", day).put("numSocio", numSocio)
                .put("dataRegisto", ApiServer.now()));
        return new JSONObject().put(name, "1").put("idPreReservasListaEspera", idWaiting);
    }

    static JSONObject removeFromWaitingList(ApiServer s, ApiServer.Call c) throws Exception {
        String name = "successRemoveClientFromWaitingListOfGroupClass";
        JSONObject w = s.find("groupClassWaitingList", "idPreReservasListaEspera", c.in.optInt("idPreReservasListaEspera", -1));
        if (w == null || !w.getString("numSocio").equals(c.member.getString("numSocio"))) {
            return s.message("groupClassMessages", "notWaiting", c.lang).put(name, "0");
        }
        removeWaiting(s, w.getInt("idPreReservasListaEspera"));
        return new JSONObject().put(name, "1");
    }

    /**
     * Joining a class group ("turma") takes a place in each of its classes of the visible days that can be booked;
     * leaving it frees the places that it took.
     */
    static JSONObject subscribeOrUnsubscribe(ApiServer s, ApiServer.Call c) throws Exception {
        String name = "successSubscribeOrUnsubscribeGroupClass";
        int idPerfil = c.in.optInt("fk_idPerfil");
        String numSocio = c.member.getString("numSocio");
        if (idPerfil == 0 || s.find("groupClasses", "fk_idPerfil", idPerfil) == null) {
            return s.message("groupClassMessages", "noGroup", c.lang).put(name, "0");
        }
        JSONArray subs = s.array("groupClassSubscriptions");
        for (int i = subs.length() - 1; i >= 0; i--) {
            JSONObject o = subs.getJSONObject(i);
            if (o.getString("numSocio").equals(numSocio) && o.getInt("fk_idPerfil") == idPerfil) subs.remove(i);
        }
        JSONArray classes = s.array("groupClasses");
        if (c.in.optString("mode").equals("subscribe")) {
            subs.put(new JSONObject().put("numSocio", numSocio).put("fk_idPerfil", idPerfil));
            int visible = s.data().getJSONObject("groupClassSettings").getInt("nDaysVisibleToClient");
            for (int i = 0; i < classes.length(); i++) {
                JSONObject cls = classes.getJSONObject(i);
                if (cls.optInt("fk_idPerfil") != idPerfil) continue;
                for (int d = 0; d < visible; d++) {
                    LocalDate date = LocalDate.now().plusDays(d);
                    if (!onDay(cls, date) || !start(cls, date.toString()).isAfter(LocalDateTime.now())) continue;
                    if (bookingOf(s, cls.getInt("id_funcionariosAtividadesGrupo"), date.toString(), numSocio, false) != null) continue;
                    if (taken(s, cls, date.toString()) >= cls.getInt("lotacaoPreReservas")) continue;
                    newBooking(s, cls, date.toString(), numSocio, false).put("fk_idPerfil", idPerfil);
                }
            }
            return s.message("groupClassMessages", "subscribed", c.lang).put(name, "1");
        }
        JSONArray all = s.array("groupClassBookings");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject b = all.getJSONObject(i);
            if (!b.getString("numSocio").equals(numSocio) || b.optInt("fk_idPerfil") != idPerfil) continue;
            JSONObject cls = s.find("groupClasses", "id_funcionariosAtividadesGrupo", b.getInt("id_funcionariosAtividadesGrupo"));
            if (!start(cls, b.getString("data_atividade")).isAfter(LocalDateTime.now())) continue;
            all.remove(i);
            promoteWaiting(s, cls, b.getString("data_atividade"));
        }
        return s.message("groupClassMessages", "unsubscribed", c.lang).put(name, "1");
    }

    // ---- reservations of the gym's rooms, by blocks ----

    static JSONObject getCalendarConfigurationsForClients(ApiServer s, ApiServer.Call c) throws Exception {
        return new JSONObject().put("successGetCalendarConfigurationsForClients", 1).put("allGyms", s.array("gyms"))
                .put("limites", new JSONObject().put("maxVisibleDaysForClient",
                        s.data().getJSONObject("groupClassSettings").getInt("nDaysVisibleToClient")));
    }

    /** The kind of reservation of the call, when the gym has it; or null. */
    static JSONObject reservationType(ApiServer s, ApiServer.Call c) throws JSONException {
        JSONObject t = s.find("reservationTypes", "idTiposReserva", c.in.optInt("fk_idTiposReserva", -1));
        if (t == null) return null;
        JSONArray gyms = t.getJSONArray("gymsToShow");
        for (int i = 0; i < gyms.length(); i++) {
            if (gyms.getInt(i) == c.in.optInt("fk_idGinasio", -1)) return t;
        }
        return null;
    }

    static boolean overlaps(LocalDateTime start, LocalDateTime end, JSONObject r) throws JSONException {
        LocalDateTime rStart = LocalDateTime.parse(r.getString("data_reserva"), DATE_TIME);
        LocalDateTime rEnd = LocalDateTime.parse(r.getString("dataFimReserva"), DATE_TIME);
        return start.isBefore(rEnd) && rStart.isBefore(end);
    }

    /** The reservations (or waiting entries) of a kind and gym that overlap a period, of a member or (null) of all. */
    static List<JSONObject> overlapping(ApiServer s, String arrayName, JSONObject type, int gym, LocalDateTime start, LocalDateTime end,
                                        String numSocio) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = s.array(arrayName);
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (r.getInt("fk_idTiposReserva") != type.getInt("idTiposReserva") || r.getInt("fk_idGinasio") != gym) continue;
            if (numSocio != null && !r.getString("numSocio").equals(numSocio)) continue;
            if (overlaps(start, end, r)) out.add(r);
        }
        return out;
    }

    /** The places taken in a block: the seed's fixed ones at its hour and the members' reservations over it. */
    static int takenInBlock(ApiServer s, JSONObject type, int gym, LocalDateTime start, LocalDateTime end) throws JSONException {
        JSONObject fixed = type.optJSONObject("lugaresOcupados");
        String hour = start.toLocalTime().toString();
        return (fixed == null ? 0 : fixed.optInt(hour)) + overlapping(s, "genericReservations", type, gym, start, end, null).size();
    }

    /** The blocks of a day, from the opening to the closing hour of the kind of reservation. */
    static List<LocalDateTime> blocks(JSONObject type, LocalDate day) throws JSONException {
        List<LocalDateTime> out = new ArrayList<>();
        LocalDateTime t = LocalDateTime.parse(day + "T" + type.getString("abertura"));
        LocalDateTime close = LocalDateTime.parse(day + "T" + type.getString("fecho"));
        for (; !t.plusMinutes(type.getInt("blocoMinutos")).isAfter(close); t = t.plusMinutes(type.getInt("blocoMinutos"))) out.add(t);
        return out;
    }

    static JSONObject getGenericReservationBlocks(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject type = reservationType(s, c);
        if (type == null) {
            return s.message("reservationMessages", "noType", c.lang).put("successGetGenericReservationBlocks", 0);
        }
        int gym = c.in.optInt("fk_idGinasio");
        String numSocio = c.member.getString("numSocio");
        LocalDate day;
        try {
            day = LocalDate.parse(c.in.optString("selectedDate"));
        } catch (Exception e) {
            day = LocalDate.now();
        }
        int minutes = type.getInt("blocoMinutos");
        int max = type.getInt("maxReservations");
        JSONArray out = new JSONArray();
        for (LocalDateTime start : blocks(type, day)) {
            LocalDateTime end = start.plusMinutes(minutes);
            int n = takenInBlock(s, type, gym, start, end);
            List<JSONObject> mine = overlapping(s, "genericReservations", type, gym, start, end, numSocio);
            List<JSONObject> waiting = overlapping(s, "genericReservationWaitingList", type, gym, start, end, numSocio);
            int state = !mine.isEmpty() ? 0 : !waiting.isEmpty() ? 4 : n >= max ? 3 : n > 0 ? 2 : 1;
            out.put(new JSONObject().put("start", start.format(DATE_TIME)).put("end", end.format(DATE_TIME)).put("duracao", minutes)
                    .put("state", state).put("nReservations", Math.min(n, max)).put("maxReservations", max)
                    .put("showWaitingListButton", state == 3 && type.optInt("listaEspera") == 1 && start.isAfter(LocalDateTime.now()) ? 1 : 0)
                    .put("idReserva", mine.isEmpty() ? 0 : mine.get(0).getInt("idReserva"))
                    .put("idListaEspera", waiting.isEmpty() ? 0 : waiting.get(0).getInt("idPreReservasTipoHorarioListaEspera"))
                    .put("definitive", mine.isEmpty() ? 1 : mine.get(0).optInt("definitive", 1)));
        }
        return new JSONObject().put("successGetGenericReservationBlocks", 1).put("opcoesReserva", type.getJSONArray("opcoesReserva"))
                .put("getGenericReservationBlocks", out);
    }

    /** Why a period cannot be booked (a name of "reservationMessages"), or null when every block over it has a place. */
    static String cannotReserve(ApiServer s, JSONObject type, int gym, LocalDateTime start, LocalDateTime end, String numSocio) throws JSONException {
        if (!start.isAfter(LocalDateTime.now())) return "past";
        List<LocalDateTime> blocks = blocks(type, start.toLocalDate());
        if (blocks.isEmpty() || !end.isAfter(start) || start.isBefore(blocks.get(0))
                || end.isAfter(blocks.get(blocks.size() - 1).plusMinutes(type.getInt("blocoMinutos")))) return "closed";
        if (!overlapping(s, "genericReservations", type, gym, start, end, numSocio).isEmpty()) return "already";
        for (LocalDateTime b : blocks) {
            LocalDateTime bEnd = b.plusMinutes(type.getInt("blocoMinutos"));
            if (b.isBefore(end) && start.isBefore(bEnd) && takenInBlock(s, type, gym, b, bEnd) >= type.getInt("maxReservations")) return "full";
        }
        return null;
    }

    static JSONObject addGenericReservation(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject pt = PtServicesApi.genericReservationOfPayment(s, c);
        if (pt != null) return pt;
        String name = "successAddGenericReservation";
        JSONObject type = reservationType(s, c);
        if (type == null) {
            return s.message("reservationMessages", "noType", c.lang).put(name, "0");
        }
        int gym = c.in.optInt("fk_idGinasio");
        String numSocio = c.member.getString("numSocio");
        LocalDateTime start;
        LocalDateTime end;
        try {
            start = LocalDateTime.parse(c.in.optString("data_reserva"), DATE_TIME);
            end = LocalDateTime.parse(c.in.optString("dataFimReserva"), DATE_TIME);
        } catch (Exception e) {
            return s.message("reservationMessages", "closed", c.lang).put(name, "0");
        }
        String problem = cannotReserve(s, type, gym, start, end, numSocio);
        if (problem != null) {
            return s.message("reservationMessages", problem, c.lang).put(name, "0");
        }
        int id = s.nextId("genericReservations", "idReserva");
        s.array("genericReservations").put(new JSONObject().put("idReserva", id).put("numSocio", numSocio)
                .put("fk_idGinasio", gym).put("fk_idTiposReserva", type.getInt("idTiposReserva"))
                .put("fk_idOpcoesReserva", c.in.optInt("fk_idOpcoesReserva")).put("data_reserva", start.format(DATE_TIME))
                .put("dataFimReserva", end.format(DATE_TIME)).put("definitive", 1).put("dataRegisto", ApiServer.now()));
        for (JSONObject w : overlapping(s, "genericReservationWaitingList", type, gym, start, end, numSocio)) {
            removeGenericWaiting(s, w.getInt("idPreReservasTipoHorarioListaEspera"));
        }
        return new JSONObject().put(name, "1").put("title", "").put("message", "").put("idReserva", id);
    }

    static void removeGenericWaiting(ApiServer s, int id) throws JSONException {
        JSONArray all = s.array("genericReservationWaitingList");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getInt("idPreReservasTipoHorarioListaEspera") == id) all.remove(i);
        }
    }

    static JSONObject deleteRoomReservation(ApiServer s, ApiServer.Call c) throws Exception {
        String name = "successDeleteRoomReservation";
        JSONObject data = c.in.optJSONObject("reservationData");
        JSONObject r = s.find("genericReservations", "idReserva", data == null ? -1 : data.optInt("id", -1));
        if (r == null || !r.getString("numSocio").equals(c.member.getString("numSocio"))) {
            return s.message("reservationMessages", "notFound", c.lang).put(name, "0");
        }
        if (!LocalDateTime.parse(r.getString("data_reserva"), DATE_TIME).isAfter(LocalDateTime.now())) {
            return s.message("reservationMessages", "past", c.lang).put(name, "0");
        }
        JSONArray all = s.array("genericReservations");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getInt("idReserva") == r.getInt("idReserva")) all.remove(i);
        }
        // The freed places go to the waiting list, in order, when their whole period now has room
        JSONObject type = s.find("reservationTypes", "idTiposReserva", r.getInt("fk_idTiposReserva"));
        JSONArray waiting = s.array("genericReservationWaitingList");
        for (int i = 0; i < waiting.length(); i++) {
            JSONObject w = waiting.getJSONObject(i);
            if (w.getInt("fk_idTiposReserva") != r.getInt("fk_idTiposReserva") || w.getInt("fk_idGinasio") != r.getInt("fk_idGinasio")) continue;
            LocalDateTime start = LocalDateTime.parse(w.getString("data_reserva"), DATE_TIME);
            LocalDateTime end = LocalDateTime.parse(w.getString("dataFimReserva"), DATE_TIME);
            if (cannotReserve(s, type, w.getInt("fk_idGinasio"), start, end, w.getString("numSocio")) != null) continue;
            s.array("genericReservations").put(new JSONObject().put("idReserva", s.nextId("genericReservations", "idReserva"))
                    .put("numSocio", w.getString("numSocio")).put("fk_idGinasio", w.getInt("fk_idGinasio"))
                    .put("fk_idTiposReserva", w.getInt("fk_idTiposReserva")).put("fk_idOpcoesReserva", 0)
                    .put("data_reserva", w.getString("data_reserva")).put("dataFimReserva", w.getString("dataFimReserva"))
                    .put("definitive", 1).put("dataRegisto", ApiServer.now()));
            waiting.remove(i);
            i--;
        }
        return s.message("reservationMessages", "removed", c.lang).put(name, "1");
    }

    static JSONObject addToGenericReservationWaitingList(ApiServer s, ApiServer.Call c) throws Exception {
        String name = "successAddToGenericReservationWaitingList";
        JSONObject type = reservationType(s, c);
        if (type == null) {
            return s.message("reservationMessages", "noType", c.lang).put(name, "0");
        }
        if (type.optInt("listaEspera") != 1) {
            return s.message("reservationMessages", "noWaitingList", c.lang).put(name, "0");
        }
        int gym = c.in.optInt("fk_idGinasio");
        String numSocio = c.member.getString("numSocio");
        LocalDateTime start;
        LocalDateTime end;
        try {
            start = LocalDateTime.parse(c.in.optString("data_reserva"), DATE_TIME);
            end = LocalDateTime.parse(c.in.optString("dataFimReserva"), DATE_TIME);
        } catch (Exception e) {
            return s.message("reservationMessages", "closed", c.lang).put(name, "0");
        }
        String problem = cannotReserve(s, type, gym, start, end, numSocio);
        if (problem == null) problem = "notFull";
        else if (problem.equals("full")) problem = overlapping(s, "genericReservationWaitingList", type, gym, start, end, numSocio).isEmpty() ? null : "alreadyWaiting";
        if (problem != null) {
            return s.message("reservationMessages", problem, c.lang).put(name, "0");
        }
        int id = s.nextId("genericReservationWaitingList", "idPreReservasTipoHorarioListaEspera");
        s.array("genericReservationWaitingList").put(new JSONObject().put("idPreReservasTipoHorarioListaEspera", id)
                .put("numSocio", numSocio).put("fk_idGinasio", gym).put("fk_idTiposReserva", type.getInt("idTiposReserva"))
                .put("data_reserva", start.format(DATE_TIME)).put("dataFimReserva", end.format(DATE_TIME))
                .put("dataRegisto", ApiServer.now()));
        return s.message("reservationMessages", "waitingAdded", c.lang).put(name, "1").put("idPreReservasTipoHorarioListaEspera", id);
    }

    static JSONObject removeFromGenericReservationWaitingList(ApiServer s, ApiServer.Call c) throws Exception {
        String name = "successRemoveFromGenericReservationWaitingList";
        JSONObject w = s.find("genericReservationWaitingList", "idPreReservasTipoHorarioListaEspera", c.in.optInt("idPreReservasTipoHorarioListaEspera", -1));
        if (w == null || !w.getString("numSocio").equals(c.member.getString("numSocio"))) {
            return s.message("reservationMessages", "waitingNotFound", c.lang).put(name, "0");
        }
        removeGenericWaiting(s, w.getInt("idPreReservasTipoHorarioListaEspera"));
        return s.message("reservationMessages", "waitingRemoved", c.lang).put(name, "1");
    }
}
