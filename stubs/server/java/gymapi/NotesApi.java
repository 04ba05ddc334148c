/*
 * Stand-in of the member's notes on a plan item of the gym's API server (not reachable here): notes on a food or a
 * recipe of a food plan (apiNutritionMonthlyPlan.php) and on an exercise (api.php); add, edit, pin and delete.
 */
package gymapi;

import org.json.JSONArray;
import org.json.JSONObject;

class NotesApi {

    static void register(ApiServer s) {
        s.on("apiNutritionMonthlyPlan.php", "getAllNotesOfNutritionItemByClient", false, c -> getAllNotesOfNutritionItemByClient(s, c));
        s.on("apiNutritionMonthlyPlan.php", "executeNoteOperationToNutritionItemByClient", false, c -> executeNoteOperationToNutritionItemByClient(s, c));
        s.on("api.php", "getAllNotesOfExerciseByClient", false, c -> getAllNotesOfExerciseByClient(s, c));
        s.on("api.php", "executeNoteOperationToExerciseByClient", false, c -> executeNoteOperationToExerciseByClient(s, c));
    }

    /** The member's notes of the array whose field is the value, pinned first, then the newest first. */
    static JSONArray notesOf(ApiServer s, ApiServer.Call c, String arrayName, String idField, String field, int value) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = s.array(arrayName);
        for (int pinned = 1; pinned >= 0; pinned--) {
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject n = all.getJSONObject(i);
                if (!String.valueOf(n.opt("numSocio")).equals(c.member.getString("numSocio"))) continue;
                if (n.optInt(field, 0) != value || n.optInt("pinned", 0) != pinned) continue;
                out.put(new JSONObject().put(idField, n.getInt(idField)).put("nota", n.getString("nota"))
                        .put("dataRegisto", n.getString("dataRegisto")).put("pinned", n.optInt("pinned", 0)));
            }
        }
        return out;
    }

    /** A note's text as the member typed it: the app sends it as non-lossy ASCII (\\u2192 for an arrow). */
    static String typed(String nota) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\\\u([0-9A-Fa-f]{4})").matcher(nota);
        StringBuilder out = new StringBuilder();
        while (m.find()) m.appendReplacement(out, String.valueOf((char) Integer.parseInt(m.group(1), 16)));
        return m.appendTail(out).toString();
    }

    /** add (no operation), update, updatePin or delete (ids separated by commas) of a note of the member. */
    static JSONObject operation(ApiServer s, ApiServer.Call c, String arrayName, String idField, String field, int value,
                                int idToChange, String idsToDelete, String successName) throws Exception {
        String numSocio = c.member.getString("numSocio");
        String op = c.in.optString("operation");
        JSONArray all = s.array(arrayName);
        if (op.equals("delete")) {
            boolean any = false;
            for (String id : idsToDelete.split(",")) {
                for (int i = all.length() - 1; i >= 0; i--) {
                    JSONObject n = all.getJSONObject(i);
                    if (String.valueOf(n.getInt(idField)).equals(id.trim()) && String.valueOf(n.opt("numSocio")).equals(numSocio)) {
                        all.remove(i);
                        any = true;
                    }
                }
            }
            if (!any) return s.moreMessage("noteNotFound", c.lang).put(successName, "0");
            return new JSONObject().put(successName, "1");
        }
        if (op.equals("update") || op.equals("updatePin")) {
            JSONObject n = s.find(arrayName, idField, idToChange);
            if (n == null || !String.valueOf(n.opt("numSocio")).equals(numSocio)) {
                return s.moreMessage("noteNotFound", c.lang).put(successName, "0");
            }
            if (op.equals("update")) {
                if (c.in.optString("nota").trim().isEmpty()) return s.moreMessage("noteEmpty", c.lang).put(successName, "0");
                n.put("nota", typed(c.in.getString("nota")));
            } else {
                n.put("pinned", c.in.optInt("pinned", 0));
            }
            return new JSONObject().put(successName, "1");
        }
        if (value == 0) return s.moreMessage("noteNotFound", c.lang).put(successName, "0");
        if (c.in.optString("nota").trim().isEmpty()) return s.moreMessage("noteEmpty", c.lang).put(successName, "0");
        int id = s.nextId(arrayName, idField);
        all.put(new JSONObject().put(idField, id).put("numSocio", numSocio).put(field, value)
                .put("nota", typed(c.in.getString("nota"))).put("pinned", 0).put("dataRegisto", ApiServer.now()));
        return new JSONObject().put(successName, "1").put(idField, id);
    }

    /** The nutrition item of the call: a food (fk_idAlimentos) or a recipe (fk_idReceitasPlanos). */
    static String nutritionField(ApiServer.Call c) {
        return c.in.has("fk_idAlimentos") ? "fk_idAlimentos" : "fk_idReceitasPlanos";
    }

    static JSONObject getAllNotesOfNutritionItemByClient(ApiServer s, ApiServer.Call c) throws Exception {
        String field = nutritionField(c);
        return new JSONObject().put("successGetAllNotesOfNutritionItemByClient", "1").put("getAllNotesOfNutritionItemByClient",
                notesOf(s, c, "nutritionNotes", "idRelacaoNutricaoClienteNotas", field, c.in.optInt(field, 0)));
    }

    static JSONObject executeNoteOperationToNutritionItemByClient(ApiServer s, ApiServer.Call c) throws Exception {
        String field = nutritionField(c);
        // The app sends the ids of the notes to delete in the item's field, and the id of the note to edit in
        // idRelacaoMaquinaClienteNotas (or, for the pin, in id)
        int idToChange = c.in.has("idRelacaoMaquinaClienteNotas") ? c.in.optInt("idRelacaoMaquinaClienteNotas") : c.in.optInt("id");
        return operation(s, c, "nutritionNotes", "idRelacaoNutricaoClienteNotas", field,
                c.in.optString("operation").equals("delete") ? 0 : c.in.optInt(field, 0),
                idToChange, c.in.optString(field, c.in.optString("id")), "successExecuteNoteOperationToNutritionItemByClient");
    }

    static JSONObject getAllNotesOfExerciseByClient(ApiServer s, ApiServer.Call c) throws Exception {
        return new JSONObject().put("successGetAllNotesOfExerciseByClient", "1").put("getAllNotesOfExerciseByClient",
                notesOf(s, c, "exerciseNotes", "idRelacaoMaquinaClienteNotas", "idMaq", c.in.optInt("id", 0)));
    }

    static JSONObject executeNoteOperationToExerciseByClient(ApiServer s, ApiServer.Call c) throws Exception {
        int idToChange = c.in.has("idRelacaoMaquinaClienteNotas") ? c.in.optInt("idRelacaoMaquinaClienteNotas") : c.in.optInt("id");
        return operation(s, c, "exerciseNotes", "idRelacaoMaquinaClienteNotas", "idMaq", c.in.optInt("id", 0),
                idToChange, c.in.optString("id"), "successExecuteNoteOperationToExerciseByClient");
    }
}
