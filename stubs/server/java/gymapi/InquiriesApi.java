/*
 * Stand-in of apiInquiries.php and apiInquiriesOVG.php of the gym's API server (not reachable here): the member's
 * inquiries (read, answered on their page, NPS ignored) and the short surveys (a star rating and a remark) that the app shows in a dialog.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONObject;

class InquiriesApi {

    static void register(ApiServer s) {
        s.on("apiInquiries.php", "getAllInquiryOfClientApp", false, c -> getAllInquiryOfClientApp(s, c));
        s.on("apiInquiries.php", "setInquiryAsReaded", false, c -> setInquiryAsReaded(s, c));
        s.on("apiInquiries.php", "ignoreNPSInquiryNotification", false, c -> ignoreNPSInquiryNotification(s, c));
        s.on("apiInquiriesOVG.php", "getOVGInquiryById", false, c -> getOVGInquiryById(s, c));
        s.on("apiInquiriesOVG.php", "saveOVGInquiry", false, c -> saveOVGInquiry(s, c));
    }

    /** The member's inquiry of this id, or null. */
    static JSONObject inquiry(ApiServer s, ApiServer.Call c, int id) throws Exception {
        JSONObject q = s.find("inquiries", "idQuestionarios", id);
        if (q == null || !String.valueOf(q.opt("numSocio")).equals(c.member.getString("numSocio"))) return null;
        return q;
    }

    /** The member's NPS inquiry (of a type marked nps) not answered, ignored or closed, or null. */
    static JSONObject pendingNps(ApiServer s, String numSocio) throws Exception {
        JSONArray all = s.array("inquiries");
        for (int i = 0; i < all.length(); i++) {
            JSONObject q = all.getJSONObject(i);
            JSONObject type = s.find("inquiryTypes", "idTipoQuestionario", q.opt("idTipoQuestionario"));
            if (String.valueOf(q.opt("numSocio")).equals(numSocio) && type != null && type.optInt("nps", 0) == 1
                    && q.isNull("dataResposta") && q.optInt("npsIgnorado", 0) == 0 && q.optInt("inativo", 0) == 0) return q;
        }
        return null;
    }

    /** The short surveys the member has not answered, with the moment the app opens each (fk_idAberturaQuestionarioOVG). */
    static JSONArray pendingOvg(ApiServer s, String numSocio) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = s.array("ovgInquiries");
        JSONArray answers = s.array("ovgInquiryAnswers");
        for (int i = 0; i < all.length(); i++) {
            JSONObject q = all.getJSONObject(i);
            boolean answered = false;
            for (int j = 0; j < answers.length(); j++) {
                JSONObject a = answers.getJSONObject(j);
                if (a.optInt("idQuestionariosOVG") == q.getInt("idQuestionariosOVG") && a.optString("numSocio").equals(numSocio)) answered = true;
            }
            if (!answered) {
                out.put(new JSONObject().put("idQuestionariosOVG", q.getInt("idQuestionariosOVG"))
                        .put("fk_idAberturaQuestionarioOVG", q.getInt("fk_idAberturaQuestionarioOVG")));
            }
        }
        return out;
    }

    /**
     * The page of an inquiry (inquiry/numSocio/c/type/id/typeOS/fromNps/token): a form of its kind, a 0-10 scale and a
     * remark, posted to the same address. The answer of the member of the token is stored (the inquiry gets its answer
     * and date) and the page writes "1##<message>" to the console, as the app reads it ("0##<message>" when the inquiry
     * can no longer be answered). Null when the inquiry is not the member's.
     */
    static String page(ApiServer s, String path, JSONObject form) throws org.json.JSONException {
        String[] parts = path.split("/");
        if (parts.length < 5 || !parts[4].matches("\\d+")) return null;
        JSONObject q = s.find("inquiries", "idQuestionarios", Integer.parseInt(parts[4]));
        if (q == null || !String.valueOf(q.opt("numSocio")).equals(parts[1])) return null;
        if (form.optString("resposta").matches("\\d|10")) {
            JSONObject m = parts.length < 8 ? null : s.memberOfToken(parts[7]);
            if (m == null || !m.getString("numSocio").equals(parts[1])) return null;
            String result;
            if (!q.isNull("dataResposta") || q.optInt("inativo", 0) == 1) {
                result = "0##" + s.moreMessage("inquiryNotFound", "pt").getString("message");
            } else {
                q.put("resposta", form.getString("resposta")).put("comentario", form.optString("comentario").trim())
                        .put("dataResposta", ApiServer.now());
                result = "1##" + s.moreMessage("inquiryAnswered", "pt").getString("message");
            }
            return "<html><head><meta charset=\"utf-8\"></head><body><p>" + result.substring(3) + "</p><script>console.log("
                    + JSONObject.quote(result) + ")</script></body></html>";
        }
        JSONObject type = s.find("inquiryTypes", "idTipoQuestionario", q.opt("idTipoQuestionario"));
        StringBuilder scale = new StringBuilder();
        for (int i = 0; i <= 10; i++) {
            scale.append("<label><input type=\"radio\" name=\"resposta\" value=\"").append(i).append("\" required>").append(i).append("</label>");
        }
        return "<html><head><meta charset=\"utf-8\"></head><body><form method=\"post\"><h2>"
                + (type == null ? "" : ApiServer.text(type.get("descricao"), "pt")) + "</h2><p>" + scale
                + "</p><p><textarea name=\"comentario\"></textarea></p><p><button type=\"submit\">OK</button></p></form></body></html>";
    }

    /** The page of the member's answer to an inquiry (checkInquiryReponses/?idQuestionarios=), or null when it has none. */
    static String answersPage(ApiServer s, JSONObject member, JSONObject in) throws org.json.JSONException {
        JSONObject q = s.find("inquiries", "idQuestionarios", in.optString("idQuestionarios"));
        if (q == null || !String.valueOf(q.opt("numSocio")).equals(member.getString("numSocio")) || q.isNull("dataResposta")) return null;
        JSONObject type = s.find("inquiryTypes", "idTipoQuestionario", q.opt("idTipoQuestionario"));
        return "<html><head><meta charset=\"utf-8\"></head><body><h2>" + (type == null ? "" : ApiServer.text(type.get("descricao"), in.optString("lang")))
                + "</h2><p>" + q.getString("dataResposta") + "</p><p style=\"font-size:32px\">" + q.optString("resposta") + "</p><p>"
                + q.optString("comentario") + "</p></body></html>";
    }

    static JSONObject getAllInquiryOfClientApp(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONArray out = new JSONArray();
        JSONArray all = s.array("inquiries");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject q = all.getJSONObject(i);
            if (!String.valueOf(q.opt("numSocio")).equals(numSocio)) continue;
            JSONObject e = s.find("employees", "numFuncionario", q.opt("fk_numFuncionario"));
            JSONObject type = s.find("inquiryTypes", "idTipoQuestionario", q.opt("idTipoQuestionario"));
            out.put(new JSONObject()
                    .put("idQuestionarios", q.getInt("idQuestionarios"))
                    .put("dataResposta", q.isNull("dataResposta") ? "null" : q.getString("dataResposta"))
                    .put("numSocio", Integer.parseInt(numSocio))
                    .put("idTipoQuestionario", q.getInt("idTipoQuestionario"))
                    .put("descricao", type == null ? "" : ApiServer.text(type.get("descricao"), c.lang))
                    .put("statusLeituraCliente", q.optInt("lido", 0))
                    .put("nickname", e == null ? "" : e.getString("nickname"))
                    .put("dataRegisto", q.getString("dataRegisto"))
                    .put("inativo", q.optInt("inativo", 0))
                    .put("message", ApiServer.text(q.opt("message"), c.lang)));
        }
        return new JSONObject().put("successGetAllInquiryOfClient", "1").put("title", "").put("message", "")
                .put("getAllInquiryOfClient", out);
    }

    static JSONObject setInquiryAsReaded(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject q = inquiry(s, c, c.in.optInt("idQuestionarios", -1));
        if (q == null) return new JSONObject().put("successSetInquiryAsReaded", 0);
        q.put("lido", 1);
        return new JSONObject().put("successSetInquiryAsReaded", 1);
    }

    static JSONObject ignoreNPSInquiryNotification(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject q = inquiry(s, c, c.in.optInt("fk_idQuestionarios", -1));
        if (q == null) {
            return s.moreMessage("inquiryNotFound", c.lang).put("successignoreNPSInquiryNotification", 0);
        }
        q.put("npsIgnorado", 1);
        q.put("lido", 1);
        return new JSONObject().put("successignoreNPSInquiryNotification", 1);
    }

    static JSONObject getOVGInquiryById(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject q = s.find("ovgInquiries", "idQuestionariosOVG", c.in.optInt("idQuestionariosOVG", -1));
        if (q == null) return new JSONObject().put("successGetOVGInquiryById", 0);
        JSONArray questions = new JSONArray();
        JSONArray all = q.getJSONArray("perguntas");
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            questions.put(new JSONObject()
                    .put("idQuestionariosPerguntasOVG", p.getInt("idQuestionariosPerguntasOVG"))
                    .put("fk_idTipoPergunta", p.getInt("fk_idTipoPergunta"))
                    .put("pergunta", ApiServer.text(p.get("pergunta"), c.lang)));
        }
        return new JSONObject().put("successGetOVGInquiryById", 1)
                .put("info", new JSONObject().put("idQuestionariosOVG", q.getInt("idQuestionariosOVG"))
                        .put("titulo", ApiServer.text(q.get("titulo"), c.lang)))
                .put("perguntas", questions);
    }

    static JSONObject saveOVGInquiry(ApiServer s, ApiServer.Call c) throws Exception {
        JSONObject q = s.find("ovgInquiries", "idQuestionariosOVG", c.in.optInt("idQuestionariosOVG", -1));
        JSONArray answers = c.in.optJSONArray("respostas");
        if (q == null || answers == null) {
            return new JSONObject().put("successSaveOVGInquiry", 0)
                    .put("message", s.moreMessage("inquiryNotFound", c.lang).getString("message"));
        }
        JSONArray questions = q.getJSONArray("perguntas");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            int id = a.optInt("idQuestionariosPerguntasOVG", -1);
            JSONObject question = null;
            for (int j = 0; j < questions.length(); j++) {
                if (questions.getJSONObject(j).getInt("idQuestionariosPerguntasOVG") == id) question = questions.getJSONObject(j);
            }
            if (question == null || (question.getInt("fk_idTipoPergunta") == 1
                    && (a.optInt("resposta", 0) < 1 || a.optInt("resposta", 0) > 5))) {
                return new JSONObject().put("successSaveOVGInquiry", 0)
                        .put("message", s.moreMessage("ovgAnswerInvalid", c.lang).getString("message"));
            }
        }
        s.array("ovgInquiryAnswers").put(new JSONObject()
                .put("idQuestionariosOVG", q.getInt("idQuestionariosOVG"))
                .put("numSocio", c.member.getString("numSocio"))
                .put("typeOS", c.in.optInt("typeOS")).put("respostas", answers).put("data", ApiServer.now()));
        return new JSONObject().put("successSaveOVGInquiry", 1);
    }
}
