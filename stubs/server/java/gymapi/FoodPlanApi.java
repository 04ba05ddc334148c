/*
 * Stand-in of the food plans' methods of apiNutritionMonthlyPlan.php and apiNutrition.php of the gym's API server
 * (not reachable here): the member's food plans, following one (meals, registers, changes of food), the food
 * history, the shopping list and the recommended supplements.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONObject;

class FoodPlanApi {

    static void register(ApiServer s) {
        s.on("apiNutritionMonthlyPlan.php", "getRecomendedSupplementationsNewVersion", false, c -> getRecomendedSupplementationsNewVersion(s, c));
    }

    static boolean ofMember(JSONObject o, ApiServer.Call c) throws Exception {
        return String.valueOf(o.opt("numSocio")).equals(c.member.getString("numSocio"));
    }

    static JSONObject getRecomendedSupplementationsNewVersion(ApiServer s, ApiServer.Call c) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = s.array("supplementRecommendations");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            if (!ofMember(r, c)) continue;
            JSONObject sup = s.find("supplements", "idSuplementos", r.getInt("fk_idSuplementos"));
            if (sup != null) {
                out.put(new JSONObject().put("idSuplementos", sup.getInt("idSuplementos"))
                        .put("nome", ApiServer.text(sup.get("nome"), c.lang)));
            }
        }
        return new JSONObject().put("successGetRecomendedSupplementationsNewVersion", 1).put("getRecomendedSupplementations", out);
    }
}
