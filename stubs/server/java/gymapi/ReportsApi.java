/*
 * Stand-in of the reports that the app sends to the gym's API server (not reachable here): crash reports
 * (sendCrashingErrorToJira of apiUsers.php, which the real server passes on to Jira) and the pings of
 * apiSaveUserOperations.php that the login answer asks for (allPings).
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONObject;

class ReportsApi {

    static void register(ApiServer s) {
        s.on("apiUsers.php", "sendCrashingErrorToJira", true, c -> sendCrashingErrorToJira(s, c));
        s.on("apiSaveUserOperations.php", "sendPing", true, c -> sendPing(s, c));
    }

    static JSONObject sendCrashingErrorToJira(ApiServer s, ApiServer.Call c) throws Exception {
        int id = s.nextId("crashReports", "id");
        s.array("crashReports").put(new JSONObject().put("id", id)
                .put("title", c.in.optString("title")).put("message", c.in.optString("message"))
                .put("labels", c.in.optJSONArray("labels") == null ? new JSONArray() : c.in.getJSONArray("labels"))
                .put("date", ApiServer.now()));
        return new JSONObject().put("successSendCrashingErrorToJira", 1).put("key", "CRASH-" + id);
    }

    /** A ping of a crash ID that the login answer listed; "block" tells the app to stop sending it. */
    static JSONObject sendPing(ApiServer s, ApiServer.Call c) throws Exception {
        String crashID = c.in.optString("crashID");
        s.array("pings").put(new JSONObject()
                .put("crashID", crashID).put("numSocio", c.in.optString("num"))
                .put("package", c.in.optString("package")).put("versaoOS", c.in.optString("versaoOS"))
                .put("versaoAPP", c.in.optString("versaoAPP")).put("deviceModel", c.in.optString("deviceModel"))
                .put("observacoes", c.in.optString("observacoes")).put("data", ApiServer.now()));
        JSONObject out = new JSONObject().put("successSendPing", 1);
        JSONArray wanted = s.settings().optJSONArray("allPings");
        boolean isWanted = false;
        for (int i = 0; wanted != null && i < wanted.length(); i++) {
            if (wanted.getString(i).equals(crashID)) isWanted = true;
        }
        if (!isWanted) out.put("block", 1);
        return out;
    }
}
