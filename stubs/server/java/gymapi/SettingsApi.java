/*
 * Stand-in of the settings' methods of apiUsers.php of the gym's API server (not reachable here): the types of
 * notifications the member takes and the member's favourite menu entries.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONObject;

class SettingsApi {

    static void register(ApiServer s) {
        s.on("apiUsers.php", "getNotificationTypesWithClient", false, c -> getNotificationTypesWithClient(s, c));
        s.on("apiUsers.php", "updateNotificationTypesOfClient", false, c -> updateNotificationTypesOfClient(s, c));
        s.on("apiUsers.php", "updateClientMenuFavs", false, c -> updateClientMenuFavs(s, c));
    }

    static JSONObject getNotificationTypesWithClient(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray types = new JSONArray();
        JSONArray all = s.array("notificationTypes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            types.put(new JSONObject().put("idTipoNotificacoes", String.valueOf(t.getInt("idTipoNotificacoes")))
                    .put("titulo", ApiServer.text(t.get("titulo"), c.lang))
                    .put("descricao", ApiServer.text(t.get("descricao"), c.lang)));
        }
        JSONArray ofClient = new JSONArray();
        JSONArray taken = c.member.optJSONArray("notificationTypes");
        for (int i = 0; taken != null && i < taken.length(); i++) {
            ofClient.put(new JSONObject().put("fk_idTipoNotificacoes", String.valueOf(taken.getInt(i))));
        }
        return new JSONObject().put("successGetNotificationTypesWithClient", "1")
                .put("getNotificationsTypes", types).put("getNotificationsTypesOfClient", ofClient);
    }

    static JSONObject updateNotificationTypesOfClient(ApiServer s, ApiServer.Call c) throws Exception {
        int id = c.in.optInt("idTipoNotificacoes", -1);
        if (s.find("notificationTypes", "idTipoNotificacoes", id) == null) {
            return new JSONObject().put("successUpdateNotificationTypesOfClient", "0");
        }
        if (!c.member.has("notificationTypes")) c.member.put("notificationTypes", new JSONArray());
        JSONArray taken = c.member.getJSONArray("notificationTypes");
        for (int i = taken.length() - 1; i >= 0; i--) {
            if (taken.getInt(i) == id) taken.remove(i);
        }
        if (c.in.optString("status").equals("1")) taken.put(id);
        return new JSONObject().put("successUpdateNotificationTypesOfClient", "1");
    }

    static JSONObject updateClientMenuFavs(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray favs = new JSONArray();
        JSONArray in = c.in.optJSONArray("allFav");
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject f = in.getJSONObject(i);
            if (s.find("menuTitles", "idTituloOpcoesMenuMobile", f.optInt("idTituloOpcoesMenuMobile", -1)) == null) {
                return s.message("menuFavsNotSaved", c.lang).put("successUpdateClientMenuFavs", "0");
            }
            favs.put(new JSONObject().put("idTituloOpcoesMenuMobile", f.getInt("idTituloOpcoesMenuMobile"))
                    .put("order", f.getInt("order")));
        }
        c.member.put("menuFavs", favs);
        return new JSONObject().put("successUpdateClientMenuFavs", "1");
    }
}
