/*
 * Stand-in of apiGoals.php of the gym's API server (not reachable here): the member's goals, set by the
 * professionals or by the member, their configurations, creating, editing, cancelling and deleting them, and
 * their history.
 */
package gymapi;

import org.json.JSONException;
import org.json.JSONObject;

class GoalsApi {

    static void register(ApiServer s) {
    }

    /** The state of a goal: 1 achieved, 2 not achieved, 3 in progress, 4 not started yet, 5 cancelled. */
    static int status(JSONObject g) {
        if (g.optInt("cancelada") == 1) return 5;
        if (!g.optString("dataConclusao").isEmpty()) return 1;
        String today = ApiServer.today();
        if (today.compareTo(g.optString("dataInicio")) < 0) return 4;
        if (!g.optString("dataLimite").isEmpty() && today.compareTo(g.optString("dataLimite")) > 0) return 2;
        return 3;
    }

    /** The parameter of the physical evaluation that a goal is measured by (0 when none). */
    static int parameterOf(ApiServer s, JSONObject g) throws JSONException {
        JSONObject type = s.find("goalTypes", "idMetas", g.opt("fk_idMetas"));
        return type == null ? 0 : type.optInt("fk_idVariaveisAvaliacaoFisica", 0);
    }

    /** Whether a value reaches the goal, by its criterion (">=" or "<="). */
    static boolean reached(ApiServer s, JSONObject g, String value) throws JSONException {
        JSONObject criterion = s.find("goalCriteria", "fk_idCriterioComparacao", g.opt("fk_idCriterioComparacao"));
        try {
            double v = Double.parseDouble(value.replace(",", "."));
            double goal = Double.parseDouble(g.getString("valorMeta").replace(",", "."));
            return criterion != null && criterion.getString("simbolo").equals("<=") ? v <= goal : v >= goal;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
