/*
 * Stand-in of apiMediaContent.php of the gym's API server (not reachable here): the multimedia content that the
 * gym publishes (articles, videos, PDFs, audio) by type and category, the member's favourites and what he has seen.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class ContentApi {

    static void register(ApiServer s) {
        s.on("apiMediaContent.php", "getMediaContentAvailableByNumSocio", false, c -> getMediaContentAvailableByNumSocio(s, c));
        s.on("apiMediaContent.php", "addContentToFavs", false, c -> setFav(s, c, true));
        s.on("apiMediaContent.php", "removeContentFromFavs", false, c -> setFav(s, c, false));
        s.on("apiMediaContent.php", "addClientAcessToContent", false, c -> addClientAcessToContent(s, c));
    }

    /** The index in the array of the member's entry of this content, or -1. */
    static int indexOf(ApiServer s, String arrayName, String numSocio, int idConteudosMedia) throws Exception {
        JSONArray a = s.array(arrayName);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (String.valueOf(o.opt("numSocio")).equals(numSocio) && o.optInt("idConteudosMedia") == idConteudosMedia) return i;
        }
        return -1;
    }

    /** Whether the content is published for the member's gym and has started. */
    static boolean available(JSONObject content, JSONObject member) throws Exception {
        JSONArray gyms = content.optJSONArray("gyms");
        boolean inGym = gyms == null;
        for (int i = 0; gyms != null && i < gyms.length(); i++) {
            if (gyms.getInt(i) == member.optInt("fk_idGinasio", 1)) inGym = true;
        }
        return inGym && content.getString("dataInicio").compareTo(ApiServer.now()) <= 0;
    }

    static JSONObject getMediaContentAvailableByNumSocio(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        JSONArray types = new JSONArray();
        JSONArray allTypes = s.array("contentTypes");
        for (int i = 0; i < allTypes.length(); i++) {
            JSONObject t = allTypes.getJSONObject(i);
            types.put(new JSONObject().put("idTiposMedia", t.getInt("idTiposMedia"))
                    .put("descricao", ApiServer.text(t.get("descricao"), c.lang)));
        }
        JSONArray categories = new JSONArray();
        JSONArray allCategories = s.array("contentCategories");
        for (int i = 0; i < allCategories.length(); i++) {
            JSONObject cat = allCategories.getJSONObject(i);
            List<String> children = new ArrayList<>();
            for (int j = 0; j < allCategories.length(); j++) {
                JSONObject child = allCategories.getJSONObject(j);
                if (child.optInt("fk_idCategoriasConteudoPai", 0) == cat.getInt("idCategoriasConteudo")) {
                    children.add(String.valueOf(child.getInt("idCategoriasConteudo")));
                }
            }
            categories.put(new JSONObject().put("idCategoriasConteudo", cat.getInt("idCategoriasConteudo"))
                    .put("descricao", ApiServer.text(cat.get("descricao"), c.lang))
                    .put("listIdCategoriasConteudoFilho", children.isEmpty() ? "null" : String.join(",", children)));
        }

        JSONArray contents = new JSONArray();
        JSONArray profs = new JSONArray();
        List<Integer> profIds = new ArrayList<>();
        JSONArray all = s.array("contents");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject m = all.getJSONObject(i);
            if (!available(m, c.member)) continue;
            JSONObject type = s.find("contentTypes", "idTiposMedia", m.getInt("fk_idTiposMedia"));
            JSONObject e = s.find("employees", "numFuncionario", m.getInt("numFuncionario"));
            int id = m.getInt("idConteudosMedia");
            contents.put(new JSONObject()
                    .put("idConteudosMedia", id)
                    .put("fk_idTiposMedia", m.getInt("fk_idTiposMedia"))
                    .put("fk_idCategoriasConteudo", m.getInt("fk_idCategoriasConteudo"))
                    .put("descricao", ApiServer.text(m.get("descricao"), c.lang))
                    .put("descricaoLonga", ApiServer.text(m.get("descricaoLonga"), c.lang))
                    .put("descricaoTipoConteudo", type == null ? "" : ApiServer.text(type.get("descricao"), c.lang))
                    .put("dataInicio", m.getString("dataInicio"))
                    .put("link", m.getString("link").replace("{base}", c.base))
                    .put("linkThumbnail", m.getString("linkThumbnail").replace("{base}", c.base))
                    .put("duracaoEmSegundos", m.optInt("duracaoEmSegundos", 0))
                    .put("nickname", e == null ? "" : e.getString("nickname"))
                    .put("numFuncionario", m.getInt("numFuncionario"))
                    .put("ultimaAlteracaoThumbnail", m.optString("ultimaAlteracaoThumbnail", m.getString("dataInicio")))
                    .put("visto", indexOf(s, "contentAccesses", numSocio, id) >= 0 ? 1 : 0)
                    .put("editado", m.optInt("editado", 0))
                    .put("favorito", indexOf(s, "contentFavs", numSocio, id) >= 0 ? "1" : "0"));
            if (e != null && !profIds.contains(e.getInt("numFuncionario"))) {
                profIds.add(e.getInt("numFuncionario"));
                profs.put(new JSONObject().put("id", e.getInt("numFuncionario")).put("desc", e.getString("nickname"))
                        .put("selected", false));
            }
        }

        JSONArray filters = new JSONArray();
        JSONArray allFilters = s.array("contentFilters");
        for (int i = 0; i < allFilters.length(); i++) {
            JSONObject f = allFilters.getJSONObject(i);
            JSONArray options = new JSONArray();
            JSONArray fo = f.getJSONArray("listOptions");
            for (int j = 0; j < fo.length(); j++) {
                options.put(new JSONObject().put("id", fo.getJSONObject(j).getInt("id"))
                        .put("desc", ApiServer.text(fo.getJSONObject(j).get("desc"), c.lang)).put("selected", false));
            }
            filters.put(new JSONObject().put("id", f.getInt("id")).put("desc", ApiServer.text(f.get("desc"), c.lang))
                    .put("type", f.getInt("type")).put("order", f.getInt("order"))
                    .put("listOptions", f.getInt("id") == 3 ? profs : options));
        }

        JSONObject out = new JSONObject().put("successGetMediaContentAvailableByNumSocio", 1)
                .put("filters", filters).put("getMediaContentTypes", types)
                .put("getMediaContentCategories", categories).put("getMediaContent", contents);
        if (contents.length() > 0) return out.put("title", "").put("message", "");
        JSONObject none = s.moreMessage("noContent", c.lang);
        return out.put("title", none.getString("title")).put("message", none.getString("message"));
    }

    static JSONObject setFav(ApiServer s, ApiServer.Call c, boolean fav) throws Exception {
        String name = fav ? "successAddContentToFavs" : "successRemoveContentFromFavs";
        String numSocio = c.member.getString("numSocio");
        int id = c.in.optInt("fk_idConteudosMedia", -1);
        JSONObject m = s.find("contents", "idConteudosMedia", id);
        if (m == null || !available(m, c.member)) {
            return new JSONObject().put(name, "0").put("message", s.moreMessage("contentNotFound", c.lang).getString("message"));
        }
        int i = indexOf(s, "contentFavs", numSocio, id);
        if (fav && i < 0) {
            s.array("contentFavs").put(new JSONObject().put("numSocio", numSocio).put("idConteudosMedia", id)
                    .put("data", ApiServer.now()));
        } else if (!fav && i >= 0) {
            s.array("contentFavs").remove(i);
        }
        return new JSONObject().put(name, "1").put("message", "");
    }

    static JSONObject addClientAcessToContent(ApiServer s, ApiServer.Call c) throws Exception {
        String numSocio = c.member.getString("numSocio");
        int id = c.in.optInt("idConteudosMedia", -1);
        JSONObject m = s.find("contents", "idConteudosMedia", id);
        if (m == null || !available(m, c.member)) return new JSONObject().put("successAddClientAcessToContent", 0);
        if (indexOf(s, "contentAccesses", numSocio, id) < 0) {
            s.array("contentAccesses").put(new JSONObject().put("numSocio", numSocio).put("idConteudosMedia", id)
                    .put("data", ApiServer.now()));
        }
        return new JSONObject().put("successAddClientAcessToContent", 1);
    }
}
