/*
 * Stand-in of apiUsers.php, apiLeads.php and api.php of the gym's API server (not reachable here): login, tokens,
 * registration of clients and leads, password recovery, the user's operations and the edition of the member's
 * data and photo.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.Base64;
import java.util.UUID;

class UsersApi {

    static void register(ApiServer s) {
        s.on("apiUsers.php", "loginUserClient", true, c -> loginUserClient(s, c));
        s.on("apiUsers.php", "generateTokenByClient", true, c -> generateTokenByClient(s, c));
        s.on("api.php", "getSendEmailToClients", true, c -> new JSONObject()
                .put("successGetSendEmailToClients", s.settings().getInt("sendEmailToClients")));
        s.on("apiUsers.php", "verifyStateOfClient", true, c -> verifyStateOfClient(s, c));
        s.on("apiUsers.php", "sendRegisterCodeToClient", true, c -> sendRegisterCodeToClient(s, c));
        s.on("apiUsers.php", "registClient", true, c -> registClient(s, c));
        s.on("apiUsers.php", "getAllGyms", true, c -> new JSONObject()
                .put("successGetAllGyms", 1).put("getAllGyms", s.array("gyms")));
        s.on("apiLeads.php", "registerLead", true, c -> registerLead(s, c));
        s.on("apiUsers.php", "generateTokenToRecoverPassword", true, c -> generateTokenToRecoverPassword(s, c));
        s.on("apiUsers.php", "generateTokenToRecoverPasswordWithEmail", true, c -> generateTokenToRecoverPasswordWithEmail(s, c));
        s.on("apiUsers.php", "addUserOperation", true, c -> addUserOperation(s, c));
        s.on("apiUsers.php", "updateClientData", false, c -> updateClientData(s, c));
        s.on("apiUsers.php", "updateClientPhoto", false, c -> updateClientPhoto(s, c));
    }

    /** The member whose username and password are these, or null. */
    static JSONObject memberByLogin(ApiServer s, JSONObject in) throws JSONException {
        String username = in.optString("username").trim();
        String password = in.optString("password");
        if (username.isEmpty()) return null;
        JSONObject m = s.find("members", "username", username);
        if (m == null || !m.optString("password").equals(password)) return null;
        return m;
    }

    static JSONObject loginUserClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject m = memberByLogin(s, c.in);
        if (m == null) {
            return s.message("wrongLogin", c.lang).put("successLoginUserClient", 0);
        }
        if (m.optInt("ativo", 1) != 1) {
            return s.message("inactiveMember", c.lang).put("successLoginUserClient", 0);
        }
        m.put("deviceID", c.in.optString("deviceID"));
        String numSocio = m.getString("numSocio");
        JSONObject settings = s.settings();
        JSONObject out = new JSONObject();
        out.put("successLoginUserClient", 1);
        out.put("token", s.newToken(m));
        out.put("versaoMinima", settings.optInt("versaoMinima", 0));
        out.put("canEditAccount", settings.optInt("canEditAccount", 1));
        out.put("allPings", settings.optJSONArray("allPings") == null ? new JSONArray() : settings.getJSONArray("allPings"));
        out.put("socialNetworks", settings.getJSONObject("socialNetworks"));
        JSONObject supplementation = new JSONObject(settings.getJSONObject("supplementationType").toString());
        supplementation.put("identificadorProzisNovo", supplementation.getString("identificadorProzisNovo").replace("{base}", c.base));
        out.put("getSupplementationType", supplementation);
        if (m.has("dataUltimaAlteracaoFoto")) out.put("dataUltimaAlteracaoFoto", m.getString("dataUltimaAlteracaoFoto"));

        // Managers of the member: one per area of responsibility
        JSONArray managers = new JSONArray();
        JSONArray areas = m.optJSONArray("managers") == null ? new JSONArray() : m.getJSONArray("managers");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject a = areas.getJSONObject(i);
            JSONObject e = s.find("employees", "numFuncionario", a.opt("fk_numFuncionario"));
            managers.put(new JSONObject()
                    .put("fk_idAreaResponsavel", a.getInt("fk_idAreaResponsavel"))
                    .put("areaResponsabilidade", a.getString("areaResponsabilidade"))
                    .put("fk_numFuncionario", e == null ? "null" : String.valueOf(e.getInt("numFuncionario")))
                    .put("nickname", e == null ? "null" : e.getString("nickname")));
        }
        out.put("getClientManagers", managers);

        // Menu of the app, with the member's favourites
        JSONArray menu = new JSONArray();
        JSONArray titles = s.array("menuTitles");
        JSONArray favs = m.optJSONArray("menuFavs") == null ? new JSONArray() : m.getJSONArray("menuFavs");
        for (int i = 0; i < titles.length(); i++) {
            JSONObject t = titles.getJSONObject(i);
            String favorito = "null";
            for (int j = 0; j < favs.length(); j++) {
                if (favs.getJSONObject(j).getInt("idTituloOpcoesMenuMobile") == t.getInt("idTituloOpcoesMenuMobile")) {
                    favorito = String.valueOf(favs.getJSONObject(j).getInt("order"));
                }
            }
            menu.put(new JSONObject()
                    .put("idTituloOpcoesMenuMobile", t.getInt("idTituloOpcoesMenuMobile"))
                    .put("tagAndroid", t.getString("tagAndroid"))
                    .put("descricao", ApiServer.text(t.get("descricao"), c.lang))
                    .put("webViewLink", t.optString("webViewLink", "").replace("{base}", c.base).replace("{numSocio}", numSocio))
                    .put("iconName", t.optString("iconName", ""))
                    .put("active", t.optInt("active", 1))
                    .put("showNPSInquiry", t.optInt("showNPSInquiry", 0))
                    .put("favorito", favorito));
        }
        out.put("getMobileMenuTitles", menu);

        JSONObject gestor = s.find("employees", "numFuncionario", m.opt("numGestorCliente"));
        JSONObject user = new JSONObject();
        user.put("numSocio", numSocio);
        user.put("statusDesc", m.optString("statusDesc"));
        user.put("statusColor", m.optString("statusColor"));
        user.put("email", m.optString("email"));
        user.put("nome", m.optString("nome"));
        user.put("sexo", m.optString("sexo"));
        user.put("idade", age(m.optString("dataDeNascimento")));
        user.put("numeroTelemovel", m.optString("numeroTelemovel"));
        user.put("dataDeNascimentoCompleta", m.optString("dataDeNascimento"));
        user.put("gestorCliente", gestor == null ? "" : gestor.getString("nickname"));
        user.put("numGestorCliente", gestor == null ? "" : String.valueOf(gestor.getInt("numFuncionario")));
        user.put("fk_idStatusClientes", String.valueOf(m.opt("fk_idStatusClientes")));
        user.put("numberUnreadNotifications", String.valueOf(count(s, "notifications", numSocio, "lido", 0)));
        user.put("numUnreadedInquiries", String.valueOf(count(s, "inquiries", numSocio, "lido", 0)));
        user.put("countUnReaded", String.valueOf(count(s, "trainingPlans", numSocio, "lido", 0)));
        user.put("contents", String.valueOf(count(s, "contentAccesses", numSocio, null, null)));
        user.put("foodPlans", String.valueOf(count(s, "foodPlans", numSocio, "lido", 0)));
        user.put("linkPartilha", settings.optString("linkPartilha"));
        user.put("linkPartilhaMensagem", ApiServer.text(settings.opt("linkPartilhaMensagem"), c.lang));
        user.put("fk_idGinasio", m.optInt("fk_idGinasio", 1));
        out.put("loginUserClient", new JSONArray().put(user));

        // The member's NPS inquiry still to answer, shown on opening the app when the gym asks for it
        JSONObject nps = InquiriesApi.pendingNps(s, numSocio);
        if (nps != null) {
            out.put("questionariosNPS", new JSONObject().put("idQuestionarios", nps.getInt("idQuestionarios"))
                    .put("idTipoQuestionario", nps.getInt("idTipoQuestionario")).put("naoPodeIgnorar", nps.optInt("naoPodeIgnorar", 0)));
        }
        out.put("openNPSOnLogin", settings.optInt("openNPSOnLogin", 0));

        // The workout and the meal option going, the plans new to the member
        c.member = m;
        TrainingApi.atLogin(s, c, out);
        FoodPlanApi.atLogin(s, c, out);
        return out;
    }

    /** How many objects of the array belong to the member (and have field == value, when a field is given). */
    static int count(ApiServer s, String arrayName, String numSocio, String field, Object value) throws JSONException {
        JSONArray a = s.array(arrayName);
        int n = 0;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (!String.valueOf(o.opt("numSocio")).equals(numSocio)) continue;
            if (field == null || String.valueOf(o.opt(field)).equals(String.valueOf(value))) n++;
        }
        return n;
    }

    static String age(String birth) {
        try {
            return String.valueOf(Period.between(LocalDate.parse(birth), LocalDate.now()).getYears());
        } catch (Exception e) {
            return "";
        }
    }

    static JSONObject generateTokenByClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject m = memberByLogin(s, c.in);
        if (m == null || m.optInt("ativo", 1) != 1) {
            return s.message("wrongLogin", c.lang).put("successGenerateTokenByClient", "0");
        }
        return new JSONObject().put("successGenerateTokenByClient", "1").put("token", s.newToken(m));
    }

    /** The e-mail as the app shows and checks it: first and last letters of its name, stars between them. */
    static String encEmail(String email) {
        int at = email.indexOf('@');
        if (at < 2) return "";
        String name = email.substring(0, at);
        return name.charAt(0) + "*".repeat(name.length() - 2) + name.charAt(name.length() - 1) + email.substring(at);
    }

    static JSONObject verifyStateOfClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject m = s.member(c.in.optString("numSocio").trim());
        if (m == null || !m.optString("username").isEmpty() || m.optString("email").isEmpty()) {
            return new JSONObject().put("successVerifyStateOfClient", 0);
        }
        return new JSONObject().put("successVerifyStateOfClient", 1)
                .put("verifyStateOfClient", new JSONArray().put(new JSONObject()
                        .put("numSocio", m.getString("numSocio"))
                        .put("encEmail", encEmail(m.getString("email")))));
    }

    static JSONObject sendRegisterCodeToClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject m = s.member(c.in.optString("numSocio").trim());
        String email = c.in.optString("email").trim();
        if (m == null || !m.optString("username").isEmpty() || !m.optString("email").equalsIgnoreCase(email)) {
            JSONObject msg = s.message("registerCodeNotSent", c.lang);
            return new JSONObject().put("successSendRegisterCodeToClient", 0)
                    .put("errorTitle", msg.getString("title")).put("errorMessage", msg.getString("message"));
        }
        if (m.optString("codRegisto").isEmpty()) {
            m.put("codRegisto", newCode());
        }
        s.array("sentEmails").put(new JSONObject().put("to", m.getString("email")).put("numSocio", m.getString("numSocio"))
                .put("kind", "registerCode").put("codRegisto", m.getString("codRegisto")).put("date", ApiServer.now()));
        return new JSONObject().put("successSendRegisterCodeToClient", 1);
    }

    static String newCode() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
    }

    static JSONObject registClient(ApiServer s, ApiServer.Call c) throws Exception {
        String username = c.in.optString("username").trim();
        String password = c.in.optString("password");
        String code = c.in.optString("codigoRegisto").trim();
        JSONObject m = null;
        JSONArray members = s.array("members");
        for (int i = 0; i < members.length() && !code.isEmpty(); i++) {
            if (members.getJSONObject(i).optString("codRegisto").equalsIgnoreCase(code)) m = members.getJSONObject(i);
        }
        if (m == null && !code.isEmpty()) {
            // The code of a lead: the lead becomes a member
            JSONArray leads = s.array("leads");
            for (int i = 0; i < leads.length(); i++) {
                JSONObject lead = leads.getJSONObject(i);
                if (lead.optString("codRegisto").equalsIgnoreCase(code) && !lead.has("numSocio")) {
                    m = new JSONObject()
                            .put("numSocio", String.valueOf(s.nextId("members", "numSocio")))
                            .put("nome", lead.getString("nome")).put("email", lead.getString("email"))
                            .put("numeroTelemovel", lead.getString("numeroTelemovel"))
                            .put("sexo", lead.optString("sexo")).put("dataDeNascimento", lead.optString("dataDeNascimento"))
                            .put("fk_idGinasio", lead.getInt("idGinasio"))
                            .put("fk_idStatusClientes", s.settings().getInt("newMemberStatus"))
                            .put("statusDesc", ApiServer.text(s.settings().get("newMemberStatusDesc"), "pt"))
                            .put("statusColor", s.settings().getString("newMemberStatusColor"))
                            .put("ativo", 1).put("codRegisto", lead.getString("codRegisto"))
                            .put("username", "").put("password", "").put("menuFavs", new JSONArray());
                    members.put(m);
                    lead.put("numSocio", m.getString("numSocio"));
                }
            }
        }
        if (m == null) {
            return new JSONObject().put("success", "2").put("getUser", new JSONArray())
                    .put("message", s.message("invalidRegisterCode", c.lang).getString("message"));
        }
        if (!m.optString("username").isEmpty()) {
            return new JSONObject().put("success", "6").put("getUser", new JSONArray())
                    .put("message", s.message("alreadyRegistered", c.lang).getString("message"));
        }
        if (username.isEmpty() || s.find("members", "username", username) != null) {
            return new JSONObject().put("success", "3").put("getUser", new JSONArray())
                    .put("message", s.message("usernameTaken", c.lang).getString("message"));
        }
        m.put("username", username);
        m.put("password", password);

        // The member's latest training plan, if any
        String maxPlan = "null";
        String maxEsquema = "null";
        JSONArray plans = s.array("trainingPlans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject p = plans.getJSONObject(i);
            if (String.valueOf(p.opt("numSocio")).equals(m.getString("numSocio"))) {
                if (maxPlan.equals("null") || p.getInt("id_planoTreino") > Integer.parseInt(maxPlan)) {
                    maxPlan = String.valueOf(p.getInt("id_planoTreino"));
                    maxEsquema = String.valueOf(p.optInt("numEsquema", 1));
                }
            }
        }
        return new JSONObject().put("success", "1")
                .put("getUser", new JSONArray().put(new JSONObject()
                        .put("numSocio", m.getString("numSocio")).put("nome", m.getString("nome"))
                        .put("email", m.optString("email"))
                        .put("MAX(id_planoTreino)", maxPlan).put("MAX(numEsquema)", maxEsquema)));
    }

    static JSONObject registerLead(ApiServer s, ApiServer.Call c) throws Exception {
        String nome = c.in.optString("nome").trim();
        String email = c.in.optString("email").trim();
        String tel = c.in.optString("numeroTelemovel").trim();
        if (nome.isEmpty() || (email.isEmpty() && tel.isEmpty())) {
            return s.message("leadMissingData", c.lang).put("successRegisterLead", 0);
        }
        if (!email.isEmpty() && (s.find("leads", "email", email) != null || s.find("members", "email", email) != null)) {
            return s.message("leadEmailUsed", c.lang).put("successRegisterLead", 0);
        }
        int idGinasio = c.in.optInt("idGinasio", 0);
        if (s.find("gyms", "idGinasio", idGinasio) == null) {
            idGinasio = s.array("gyms").getJSONObject(0).getInt("idGinasio");
        }
        String code = newCode();
        s.array("leads").put(new JSONObject()
                .put("idLead", s.nextId("leads", "idLead"))
                .put("nome", nome).put("email", email).put("numeroTelemovel", tel).put("idGinasio", idGinasio)
                .put("dataDeNascimento", c.in.optString("dataDeNascimento")).put("sexo", c.in.optString("sexo"))
                .put("contribuinte", c.in.optString("contribuinte")).put("cidade", c.in.optString("cidade"))
                .put("codRegisto", code).put("data_registo", ApiServer.now()));
        return s.message("leadRegistered", c.lang).put("successRegisterLead", 1).put("codRegisto", code);
    }

    static JSONObject generateTokenToRecoverPassword(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject m = s.member(c.in.optString("numSocio").trim());
        if (m == null || m.optString("username").isEmpty()) {
            return new JSONObject().put("successGenerateTokenToRecoverPassword", "3");
        }
        if (m.optInt("ativo", 1) != 1) {
            return new JSONObject().put("successGenerateTokenToRecoverPassword", "2");
        }
        if (m.optString("email").isEmpty()) {
            return new JSONObject().put("successGenerateTokenToRecoverPassword", "4");
        }
        return new JSONObject().put("successGenerateTokenToRecoverPassword", "1")
                .put("numSocio", m.getString("numSocio"))
                .put("generateTokenToRecoverPassword", new JSONArray().put(new JSONObject()
                        .put("encEmail", encEmail(m.getString("email"))).put("username", m.getString("username"))));
    }

    static JSONObject generateTokenToRecoverPasswordWithEmail(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject m = s.member(c.in.optString("numSocio").trim());
        String email = c.in.optString("email").trim();
        if (m == null || m.optString("username").isEmpty() || !m.optString("email").equalsIgnoreCase(email)) {
            JSONObject msg = s.message("recoverWrongEmail", c.lang);
            return new JSONObject().put("successGenerateTokenToRecoverPasswordWithEmail", "0")
                    .put("errorTitle", msg.getString("title")).put("errorMessage", msg.getString("message"));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        s.array("passwordRecoveries").put(new JSONObject().put("numSocio", m.getString("numSocio"))
                .put("email", m.getString("email")).put("token", token).put("date", ApiServer.now()));
        s.array("sentEmails").put(new JSONObject().put("to", m.getString("email")).put("numSocio", m.getString("numSocio"))
                .put("kind", "recoverPassword").put("token", token).put("date", ApiServer.now()));
        return new JSONObject().put("successGenerateTokenToRecoverPasswordWithEmail", "1");
    }

    static JSONObject addUserOperation(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.in.optString("numSocio");
        if (s.member(numSocio) == null) {
            return new JSONObject().put("successAddUserOperation", 0);
        }
        s.array("userOperations").put(new JSONObject()
                .put("numSocio", numSocio)
                .put("fk_idOperacoesUtilizador", c.in.optInt("fk_idOperacoesUtilizador"))
                .put("typeOS", c.in.optInt("typeOS")).put("package", c.in.optString("package"))
                .put("versionOS", c.in.optString("versionOS")).put("versaoAPP", c.in.optString("versaoAPP"))
                .put("data", ApiServer.now()));
        return new JSONObject().put("successAddUserOperation", 1).put("userInquiries", InquiriesApi.pendingOvg(s, numSocio));
    }

    /** A title and message of the seed's "clientDataMessages", in the call's language. */
    static JSONObject clientDataMessage(ApiServer s, String name, String lang) throws JSONException {
        JSONObject m = s.data().getJSONObject("clientDataMessages").getJSONObject(name);
        return new JSONObject().put("title", ApiServer.text(m.get("title"), lang))
                .put("message", ApiServer.text(m.get("message"), lang));
    }

    static JSONObject updateClientData(ApiServer s, ApiServer.Call c) throws Exception {
        if (s.settings().optInt("canEditAccount", 1) != 1
                || !c.in.optString("numSocio").equals(c.member.getString("numSocio"))) {
            return clientDataMessage(s, "clientDataNotEditable", c.lang).put("successUpdateClientData", "0");
        }
        String nome = c.in.optString("nome").trim();
        String email = c.in.optString("email").trim();
        String tel = c.in.optString("numeroTelemovel").trim();
        if (nome.isEmpty()) {
            return clientDataMessage(s, "clientNameMissing", c.lang).put("successUpdateClientData", "0");
        }
        JSONObject other = email.isEmpty() ? null : s.find("members", "email", email);
        if (other != null && other != c.member) {
            return clientDataMessage(s, "clientEmailUsed", c.lang).put("successUpdateClientData", "0");
        }
        c.member.put("nome", nome).put("email", email).put("numeroTelemovel", tel);
        return new JSONObject().put("successUpdateClientData", "1");
    }

    static JSONObject updateClientPhoto(ApiServer s, ApiServer.Call c) throws Exception {
        if (s.settings().optInt("canEditAccount", 1) != 1
                || !c.in.optString("numSocio").equals(c.member.getString("numSocio"))) {
            return clientDataMessage(s, "clientDataNotEditable", c.lang).put("successUpdateClientPhoto", "0");
        }
        byte[] jpeg;
        try {
            jpeg = Base64.getMimeDecoder().decode(c.in.optString("foto"));
        } catch (IllegalArgumentException e) {
            jpeg = new byte[0];
        }
        if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            return clientDataMessage(s, "clientPhotoInvalid", c.lang).put("successUpdateClientPhoto", "0");
        }
        String date = ApiServer.now();
        c.member.put("foto", Base64.getEncoder().encodeToString(jpeg)).put("dataUltimaAlteracaoFoto", date);
        return new JSONObject().put("successUpdateClientPhoto", "1").put("dataUltimaAlteracaoFoto", date);
    }
}
