/*
 * Static helpers for the training-plan screens: they format plan titles, open the plan editor,
 * work out series counts and round timers from an exercise's prescription parameters, and drive
 * the rest and duration countdowns through CountdownTimerService and its broadcasts. Round timer
 * values live both in each item's in-memory maps and in the local setRegists table, and
 * updateRoundDurationTimer and updateRoundExerciseNumberTimer keep the two in step. Finishing a
 * series or an exercise, and reopening an exercise, update local state and call the Interface
 * success callback before posting to the server. The matching not-success callback runs when the
 * reply lacks a success flag of 1 or the post fails. Finishing a whole plan instead waits for the
 * server reply, and the one instance method, setDuration, keeps an elapsed-time clock ticking
 * through the instance's Timer and fields.
 */
package com.belvidex.Buganvilia.trainningplan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.RequestOptions;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.DataBase.DbHelper;
import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.CountdownTimerService;
import com.belvidex.Buganvilia.library.EvolucaosPlanoTreino;
import com.belvidex.Buganvilia.library.Exercicio;
import com.belvidex.Buganvilia.library.LayoutUtilities;
import com.belvidex.Buganvilia.library.ListaPlanoTreino;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.library.SubPlanoTreino;
import com.belvidex.Buganvilia.library.TrainingPlanInfo;
import com.belvidex.Buganvilia.library.dialog.CustomFinishExerciseDialog;
import com.belvidex.Buganvilia.library.ovgSurveysUtilities.OVGSurveyDialog;
import com.belvidex.Buganvilia.login.LoginUtilities;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainPlanUtilities {

    /**
     * Timer that drives setDuration's one-second ticks; each call schedules a single one-shot task
     * on it, and a resume cancels it and replaces it with a new one.
     */
    Timer timer;
    /**
     * setDuration reads this before re-running on each tick; setting it true ends the tick chain
     * after the current tick, so the clock freezes.
     */
    Boolean finishTimer = false;
    /**
     * Elapsed milliseconds since the plan's start date. It is recomputed on resume or while it is
     * 0, and otherwise advanced by 1000 on each tick.
     */
    Long diffOriginal = 0L;
    /**
     * Start date of the open plan, looked up by plan key in ListaPlanoTreino.relOpenPlanDate;
     * while it is null no clock text is produced.
     */
    Date data_registo = null;

    /**
     * Builds the label for a plan card. An empty or literal "null" name falls back to the
     * edit_train_plan_4 format filled with numEsquema, or to an empty string when extraInformation
     * is true. Otherwise, for plan types other than 4 without extra information, the numEsquema
     * label comes first, then a "  |  " separator when the name has non-space characters, then the
     * name. Type 4 or extraInformation gives the bare name. Example: numEsquema 3, name "Legs",
     * type 1 gives the formatted number label followed by "  |  Legs".
     */
    protected static String getTrainPlanTitleByPlan(MainActivity mainActivity, TrainingPlanInfo item, Boolean extraInformation){

        StringBuilder trainingPlanTitle = new StringBuilder();
        if(item.nomePlano.equals("") || item.nomePlano.equals("null") ){
            if(!extraInformation) trainingPlanTitle.append(String.format(mainActivity.getSafeString(R.string.edit_train_plan_4),item.numEsquema));
        }else {
            if (item.idTipoPlanoTreino != 4 && !extraInformation) {
                trainingPlanTitle.append(String.format(mainActivity.getSafeString(R.string.numero_esquema_sem_label), item.numEsquema));
                // A name made only of spaces gets the number label with no separator, but the
                // spaces are still appended below.
                if (!item.nomePlano.replace(" ", "").equals("")) {
                    trainingPlanTitle.append("  |  ");
                }
            }
            trainingPlanTitle.append(item.nomePlano);
        }
        return trainingPlanTitle.toString();
    }

    /**
     * Opens VirtualGymCreateTrainningPlanFragment filled from the plan. The boolean key "edit" is
     * what separates this from cloneTrainPlan, which sends the same keys with "prevData" instead.
     * The Bundle keys must match what that fragment reads.
     */
    protected static void editTrainPlan(MainActivity mainActivity,TrainingPlanInfo item){
        Fragment trainPlanFragment=new VirtualGymCreateTrainningPlanFragment();
        Bundle args=new Bundle();
        args.putInt("numEsquema",item.numEsquema);
        args.putInt("id_planoTreino",item.id_planoTreino);
        args.putString("objectivo",item.objectivo);
        args.putInt("fk_idObjectivo",item.fk_idObjectivo);
        args.putString("start",item.inicio);
        args.putString("end",item.fim);
        args.putString("obs", item.observacoes);
        args.putBoolean("edit",true);
        trainPlanFragment.setArguments(args);
        mainActivity.changeFragment(mainActivity.getSafeString(R.string.create_train_plan_title), false, trainPlanFragment);
    }

    /**
     * Same Bundle as editTrainPlan, including id_planoTreino and numEsquema, except that the
     * boolean key is "prevData" rather than "edit".
     */
    protected static void cloneTrainPlan(MainActivity mainActivity, TrainingPlanInfo item){
        Fragment trainPlanFragment=new VirtualGymCreateTrainningPlanFragment();
        Bundle args=new Bundle();
        args.putInt("numEsquema",item.numEsquema);
        args.putInt("id_planoTreino",item.id_planoTreino);
        args.putString("objectivo",item.objectivo);
        args.putInt("fk_idObjectivo",item.fk_idObjectivo);
        args.putString("start",item.inicio);
        args.putString("end",item.fim);
        args.putString("obs", item.observacoes);
        args.putBoolean("prevData",true);
        trainPlanFragment.setArguments(args);
        mainActivity.changeFragment(mainActivity.getSafeString(R.string.create_train_plan_title), false, trainPlanFragment);
    }

    /**
     * Maps an item to a numeric group by its runtime simple class name, compared
     * case-insensitively, so a subclass with another name falls through to 0. TreinoFuncional,
     * CardioFitness, Musculacao and Alongamentos give 1 to 4. An Exercicio reports its own
     * idGruposPlanoTreino, which is where the -2 value tested throughout this class comes from.
     * Any other class gives 0.
     */
    public static int getGroupId(SubPlanoTreino items) {

        int idGroupPlanoTreino = 0;
        if (items.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
            idGroupPlanoTreino = 1;
        } else if (items.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
            idGroupPlanoTreino = 2;
        } else if (items.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
            idGroupPlanoTreino = 3;
        } else if (items.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
            idGroupPlanoTreino = 4;
        } else if (items.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {
            idGroupPlanoTreino = ((Exercicio) items).idGruposPlanoTreino;
        }
        return idGroupPlanoTreino;
    }

    /**
     * Finds the record of the given evolution for the item's current serie and sequence. Each
     * record with a matching idEvolucoesTreino overwrites the result until the loop breaks on one
     * that also matches currentSerie and the sequence. Example: records of evolution 7 for series
     * 1, 2, 3 with currentSerie 2 return the serie-2 record. If none matches serie and sequence,
     * the last record of evolution 7 is returned, and with no matching evolution the result is
     * null.
     */
    protected static SubPlanoTreino.Record getRegistValueForSerie(SubPlanoTreino subPlanoTreino, EvolucaosPlanoTreino item) {

        SubPlanoTreino.Record record = null;
        for (SubPlanoTreino.Record singleRec : subPlanoTreino.getLastRecord()) {
            if (singleRec.idEvolucoesTreino.equals(item.idEvolucoesTreino))
                record = singleRec;
            // getSequencia() is a string, so the record's numeric sequencia is turned into a
            // string before comparing.
            if (singleRec.idEvolucoesTreino.equals(item.idEvolucoesTreino) && (subPlanoTreino.currentSerie.equals(singleRec.serie) && subPlanoTreino.getSequencia().equals(String.valueOf(singleRec.sequencia))))
                break;
        }
        return record;
    }

    /**
     * Sets items.series (rows shown) and items.originalSeries (prescribed count). Both start at 1
     * and take the "Series" prescription when it parses. Series is then raised to the serie of the
     * last record logged in currentGroup, both are clamped to 1..10, and series is finally raised
     * to newSeries. Example: prescription "4", last group record serie 6 and newSeries 0 give
     * series 6 and originalSeries 4.
     */
    protected static void parseSeries(SubPlanoTreino items,int currentGroup) {


        ListaPlanoTreino.getSingletonInstance();

        items.series = 1;
        items.originalSeries = 1;

        // Only Exercicio carries prescription params; other types keep one series.
        if (items.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {

            Exercicio it = (Exercicio) items;

            for (Exercicio.PrescriptionParam parameter : it.params) {
                if (parameter.tag.equals("Series")) {
                    try {
                        // A non-numeric value leaves the earlier value of 1 in place, because the
                        // exception is ignored.
                        items.series = Integer.parseInt(parameter.value);
                        items.originalSeries = Integer.parseInt(parameter.value);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        // Holds the serie of the last record in list order that belongs to this history group, not
        // the largest one.
        int findLastSerie = 0;
        if (items.getLastRecord() != null) {
            for (SubPlanoTreino.Record rec : items.getLastRecord()) {
                if (rec.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(currentGroup)) {
                    findLastSerie = rec.serie;
                }
            }
            if (findLastSerie > items.series) {
                items.series = findLastSerie;
            }
        }

        // Clamp to 1..10, so a "0" prescription becomes 1 and "12" becomes 10.
        if (items.series == 0) {
            items.series = 1;
        } else if (items.series > 10) {
            items.series = 10;
        }

        if (items.originalSeries == 0) {
            items.originalSeries = 1;
        } else if (items.originalSeries > 10) {
            items.originalSeries = 10;
        }

        // This runs after the clamp, so newSeries can take series above 10.
        if (items.newSeries > items.series) {
            items.series = items.newSeries;
        }
    }

    /**
     * Returns the stored exercise position within the current round from setRoundPosition, or 0
     * when the round has no entry or a null one.
     */
    protected static Integer getCurrentSetExercise(SubPlanoTreino item) {

        Integer currentPos = 0;
        if (item.setRoundPosition.containsKey(item.currentSerie)) {
            currentPos = item.setRoundPosition.get(item.currentSerie);
        }
        return currentPos != null ? currentPos : 0;
    }

    /**
     * A round counts as started once setRoundDurationTimer has an entry for currentSerie, which
     * updateRoundDurationTimer writes.
     */
    protected static Boolean checkIfSetRoundHasStarted(SubPlanoTreino item) {
        return item.setRoundDurationTimer.containsKey(item.currentSerie);
    }

    /**
     * Prescribed round length in seconds, read from the Duracao, TempoSeg or TempoMin parameter,
     * with TempoMin multiplied by 60 (so "2" gives 120). If several of these parameters exist, the
     * last parseable one in list order replaces the earlier ones. Non-Exercicio items and
     * unparseable values give 0.
     */
    public static Integer getOriginalSetRoundDurationTimer(SubPlanoTreino item) {

        Integer timerValue = 0;
        if (item.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {
            Exercicio it = (Exercicio) item;
            for (Exercicio.PrescriptionParam parameter : it.params) {
                if (parameter.tag.equals("Duracao") || parameter.tag.equals("TempoMin") || parameter.tag.equals("TempoSeg")) {
                    try {
                        if (parameter.tag.equals("TempoMin")){
                            timerValue = Integer.parseInt(parameter.value) * 60;
                        }else {
                            timerValue = Integer.parseInt(parameter.value);
                        }

                    } catch (Exception ignored) {
                    }
                }
            }

        }
        return timerValue;
    }

    /**
     * Returns the seconds left in a round. The round is the explicit runningRound argument, else
     * item.runningRound, else currentSerie. A value already in setRoundDurationTimer is returned
     * as stored, and it may be negative once the countdown overruns. Otherwise the prescribed
     * length is returned and, when savaWhenGetNull is true, also written through
     * updateRoundDurationTimer so later reads find it. Example: prescribed 90, nothing stored and
     * the flag true store 90 and return 90.
     */
    public static Integer getSetRoundDurationTimer(Context context, SubPlanoTreino item, Boolean savaWhenGetNull, int currentGroup, Integer runningRound) {

        Integer actualTimeValue = getOriginalSetRoundDurationTimer(item);
        if(runningRound == null) {
            runningRound = item.currentSerie;
            if (item.runningRound != null) {
                runningRound = item.runningRound;
            }
        }

        if(item.setRoundDurationTimer.containsKey(runningRound)){
            actualTimeValue = item.setRoundDurationTimer.get(runningRound);
        }else if (savaWhenGetNull){
            updateRoundDurationTimer(context,item,actualTimeValue,currentGroup, null);
        }
        return actualTimeValue;
    }

    /**
     * Turns seconds left into seconds used for a round. A positive remainder r gives original − r,
     * a negative r (overrun) gives original + |r|, and exactly 0 gives the original length.
     * Example: original 60 with 20 left gives 40; with −15 left it gives 75. The read passes
     * false, so nothing is saved.
     */
    public static Integer getTotalRoundDuration(Context context, SubPlanoTreino item, int currentGroup, Integer runningRound) {

        Integer originalTimeValue = getOriginalSetRoundDurationTimer(item);
        Integer getUpdatedTimer = getSetRoundDurationTimer(context,item,false, currentGroup, runningRound);
        Integer totalRoundDuration = originalTimeValue;
        if(getUpdatedTimer > 0){
            totalRoundDuration = (int) originalTimeValue - getUpdatedTimer;
        }else if (getUpdatedTimer < 0){
            totalRoundDuration = -getUpdatedTimer + originalTimeValue;
        }
        return totalRoundDuration;
    }

    /**
     * Writes a round's remaining time to memory and to the setRegists table. The map key is
     * runningRound or, when that is null, currentSerie. The row is found by exercise id, group and
     * currentSerie. If there is no row, one is inserted with exerciseNum 0; otherwise only its
     * time column is updated by _id. All values are stored as strings.
     */
    public static void updateRoundDurationTimer( Context context, SubPlanoTreino item, int newValue, int currentGroup, Integer runningRound) {


        if(runningRound == null) {
            runningRound = item.currentSerie;
        }

        item.setRoundDurationTimer.put(runningRound, newValue);


        if (currentGroup == 0) {
            ListaPlanoTreino listaPlanos = ListaPlanoTreino.getSingletonInstance();
            // A group of 0 is replaced by the history id of the plan currently open in
            // ListaPlanoTreino. The open plan must have an entry in relOpenPlanIdHist, since the
            // Integer is unboxed into an int.
            currentGroup = listaPlanos.relOpenPlanIdHist.get(listaPlanos.currentOpenPlan);
        }

        // Gets the data repository in write mode
        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        JSONObject regist =  getCurrentRoundData( context, item,currentGroup);
        // A null lookup result is what selects the insert over the update.
        if (regist == null) {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("fk_idConjuntosTreino", String.valueOf(item.getIdExercicio()));
            values.put("fk_idClientesHistoricoTreinosAtividadesGrupo", String.valueOf(currentGroup));
            values.put("round", String.valueOf(runningRound));
            values.put("time", String.valueOf(newValue));
            values.put("exerciseNum", String.valueOf(0));

            // Insert the new row
            db.insert("setRegists", null, values);
        }else {

            try {
                // New value for one column
                ContentValues values = new ContentValues();
                values.put("time", String.valueOf(newValue));

                // Which row to update, based on the ID
                String selection = "_id = ?";
                // _id comes from parseRoundData, which stores every column as a string.
                String[] selectionArgs = {regist.getString("_id")};

                db.update(
                        "setRegists",
                        values,
                        selection,
                        selectionArgs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes a round's timer row in the holder. The round shown is runningRound when set, else
     * currentSerie, and a null timerValue is read back through getSetRoundDurationTimer without
     * saving. A finished round shows its total duration with an empty bar. A running round with
     * time left shows the remaining time and a percentage bar. An overrun shows "+" and the excess
     * with an empty bar.
     */
    public static void setRoundDurationTimerView(Context context, SubPlanoTreino item, Integer timerValue) {

        int currentRound = item.currentSerie;
        if(item.runningRound != null){
            currentRound = item.runningRound;
        }

        if(timerValue == null){
            timerValue = getSetRoundDurationTimer(context,item,false, 0,currentRound);
        }

        item.holder.textViewSetTimeRound.setText(String.format(context.getString(R.string.round_number_format),currentRound));
        if(item.setFinishedRounds.contains(item.currentSerie)){
            item.holder.progressBarSetTime.setProgress(0);
            item.holder.textViewSetTime.setTextColor(Color.parseColor("#B4B4B4"));
            item.holder.textViewSetTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(getTotalRoundDuration(context,item,0,currentRound)));
        }else {
            if(timerValue >= 0) {
                // Percentage of the prescribed length still left: 30 of 60 seconds gives 50.
                int progressValue = (int) ((((float) timerValue / getOriginalSetRoundDurationTimer(item)) * 100));
                item.holder.progressBarSetTime.setProgress(progressValue);
                item.holder.textViewSetTime.setTextColor(Color.parseColor("#00C873"));
                item.holder.textViewSetTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(timerValue));
            }else {
                item.holder.progressBarSetTime.setProgress(0);
                item.holder.textViewSetTime.setTextColor(Color.parseColor("#DC5041"));
                // timerValue is negative here, so it is negated before formatting: −15 shows as
                // "+" followed by the label for 15 seconds.
                item.holder.textViewSetTime.setText(String.format("+%s",LayoutUtilities.convertSecondsToMinSecLabel(-timerValue)));
            }
        }
    }

    /**
     * Stores which exercise of the current round is active, both in setRoundPosition and in the
     * same setRegists row used for the round time. A new row gets -9999 in its time column and
     * newValue in exerciseNum. An existing row only has exerciseNum changed, so a stored time is
     * kept. Group 0 is resolved from the open plan as in updateRoundDurationTimer.
     */
    protected static void updateRoundExerciseNumberTimer(Context context, SubPlanoTreino item, int newValue, int currentGroup) {

        item.setRoundPosition.put(item.currentSerie, newValue);

        if (currentGroup == 0) {
            ListaPlanoTreino listaPlanos = ListaPlanoTreino.getSingletonInstance();
            currentGroup = listaPlanos.relOpenPlanIdHist.get(listaPlanos.currentOpenPlan);
        }

        // Gets the data repository in write mode
        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        JSONObject regist =  getCurrentRoundData( context, item,currentGroup);
        if (regist == null) {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("fk_idConjuntosTreino", String.valueOf(item.getIdExercicio()));
            values.put("fk_idClientesHistoricoTreinosAtividadesGrupo", String.valueOf(currentGroup));
            values.put("round", String.valueOf(item.currentSerie));
            values.put("time", String.valueOf(-9999));
            values.put("exerciseNum", String.valueOf(newValue));

            // Insert the new row
            db.insert("setRegists", null, values);
        }else {

            try {
                // New value for one column
                ContentValues values = new ContentValues();
                values.put("exerciseNum", String.valueOf(newValue));

                // Which row to update, based on the ID
                String selection = "_id = ?";
                String[] selectionArgs = {regist.getString("_id")};

                db.update(
                        "setRegists",
                        values,
                        selection,
                        selectionArgs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the setRegists row for the item's exercise, the given group and currentSerie, and
     * returns it as a JSONObject of string values, or null when there is none. Both updaters use
     * the null result to choose insert over update. If several rows match, the last one the cursor
     * yields is returned.
     */
    protected static JSONObject getCurrentRoundData (Context context, SubPlanoTreino item, int currentGroup){
        // Gets the data repository in read mode
        SQLiteDatabase db = new DbHelper(context).getReadableDatabase();

        String selection = "fk_idConjuntosTreino = ? AND fk_idClientesHistoricoTreinosAtividadesGrupo = ? AND round = ? ";
        String[] selectionArgs = { String.valueOf(item.getIdExercicio()), String.valueOf(currentGroup), String.valueOf(item.currentSerie)};

        Cursor cursor = db.query(
                "setRegists",   // The table to query
                new String[]{
                        "_id",
                        "fk_idConjuntosTreino",
                        "fk_idClientesHistoricoTreinosAtividadesGrupo",
                        "round",
                        "time",
                        "exerciseNum"
                },                      // The columns to return
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                    // no sort order
        );

        JSONObject regist = null;
        while(cursor.moveToNext()) {
            regist = parseRoundData(cursor);
        }
        cursor.close();
        return regist;
    }

    /**
     * Returns every setRegists row of the exercise in the group, one JSONObject per row, in cursor
     * order, or an empty JSONArray when there are none.
     */
    protected static JSONArray getCurrentRoundDataBySet (Context context, SubPlanoTreino item, int currentGroup){
        // Gets the data repository in read mode
        SQLiteDatabase db = new DbHelper(context).getReadableDatabase();

        String selection = "fk_idConjuntosTreino = ? AND fk_idClientesHistoricoTreinosAtividadesGrupo = ? ";
        String[] selectionArgs = { String.valueOf(item.getIdExercicio()), String.valueOf(currentGroup)};

        Cursor cursor = db.query(
                "setRegists",   // The table to query
                new String[]{
                        "_id",
                        "fk_idConjuntosTreino",
                        "fk_idClientesHistoricoTreinosAtividadesGrupo",
                        "round",
                        "time",
                        "exerciseNum"
                },                      // The columns to return
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                    // no sort order
        );

        JSONArray registList = new JSONArray();
        while(cursor.moveToNext()) {
            JSONObject regist = parseRoundData(cursor);
            registList.put(regist);
        }
        cursor.close();
        return registList;
    }

    /**
     * Copies the six queried columns into a JSONObject as strings. getColumnIndexOrThrow throws if
     * the cursor lacks a column, so both queries must request all six.
     */
    private static JSONObject parseRoundData(Cursor cursor){
        JSONObject regist = new JSONObject();
        try {
            regist.put("_id", cursor.getString(cursor.getColumnIndexOrThrow("_id")));
            regist.put("fk_idConjuntosTreino", cursor.getString(cursor.getColumnIndexOrThrow("fk_idConjuntosTreino")));
            regist.put("fk_idClientesHistoricoTreinosAtividadesGrupo", cursor.getString(cursor.getColumnIndexOrThrow("fk_idClientesHistoricoTreinosAtividadesGrupo")));
            regist.put("round", cursor.getString(cursor.getColumnIndexOrThrow("round")));
            regist.put("time", cursor.getString(cursor.getColumnIndexOrThrow("time")));
            regist.put("exerciseNum", cursor.getString(cursor.getColumnIndexOrThrow("exerciseNum")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return regist;
    }

    /**
     * Prescribed rest in seconds from the "Intervalo" parameter; 0 for non-Exercicio items and for
     * missing or unparseable values.
     */
    public static Integer getOriginalSetRoundRestTimer(SubPlanoTreino item) {

        Integer restTime = 0;
        if (item.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {
            Exercicio it = (Exercicio) item;
            for (Exercicio.PrescriptionParam parameter : it.params) {
                if (parameter.tag.equals("Intervalo")) {
                    try {
                        restTime = Integer.parseInt(parameter.value);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return restTime;
    }

    /**
     * Shows the rest timer for the current serie. It does nothing until both views are bound, or
     * while a round other than currentSerie is running. A null timerValue means the prescribed
     * rest, shown as 0 once the round is finished. When the round is finished the play button is
     * disabled and shows the other icon.
     */
    public static void setRoundRestTimerView(SubPlanoTreino item, Integer timerValue) {

        if (item.textViewTimeRest == null || item.imageViewPlayRest == null) return;

        if (item.runningRound != null && !item.runningRound.equals(item.currentSerie)) {
            return;
        }

        if (timerValue == null) {
            timerValue = getOriginalSetRoundRestTimer(item);
            if (item.setFinishedRounds.contains(item.currentSerie)) {
                timerValue = 0;
            }

        }
        item.imageViewPlayRest.setEnabled(!item.setFinishedRounds.contains(item.currentSerie));
        item.imageViewPlayRest.setImageResource(!item.setFinishedRounds.contains(item.currentSerie) ? R.drawable.new_play : R.drawable.play_210);
        item.textViewTimeRest.setText(LayoutUtilities.convertSecondsToMinSecLabel(timerValue));
    }

    /**
     * Stops the countdown only when this item's timer is running and the service has a label.
     * Setting isStopped first makes stopService put the full lengths back in the labels.
     */
    protected static void stopTimer(SubPlanoTreino items) {

        if (!items.timerClass.isStopped && CountdownTimerService.label != null) {

            items.timerClass.isStopped = true;
            items.timerClass.stopService();
        }
    }

    /**
     * True when a selected, non-empty record of currentSerie belongs to a history group other than
     * currentGroup. The loop returns on the first such record; with none the result is false.
     */
    protected static Boolean checkIfCanSaveCurrentSerie(SubPlanoTreino items, int currentGroup) {

        boolean canSaveCurrentSerie = false;

        for (SubPlanoTreino.Record rec : items.getLastRecord()) {

            if (rec.serie.equals(items.currentSerie) && !rec.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(currentGroup)) {

                if(rec.selectedToRegist != null && rec.selectedToRegist && rec.registo != null && !rec.registo.equals("")){
                    canSaveCurrentSerie = true;
                    break;
                }
            }
        }
        return canSaveCurrentSerie;
    }

    /**
     * Rebuilds the grid of prescription tiles for an exercise. Each parameter adds a tag,
     * description, value and icon to four parallel lists indexed together, and tags without an
     * icon of their own get the series icon. Existing children are removed first, so calling again
     * does not duplicate tiles. Non-Exercicio items leave the grid empty.
     */
    protected static void createPrescriptionsGridLayout(MainActivity mainActivity, LayoutInflater inflater, GridLayout mGridLayout,Integer minWidth, SubPlanoTreino items,boolean addPadding,boolean onlyFirst) {

        ArrayList<String> tags = new ArrayList<>();
        ArrayList<String> desc  = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        ArrayList<Integer> resources = new ArrayList<>();
        if (items.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {

            Exercicio it = (Exercicio) items;
            for (Exercicio.PrescriptionParam parameter : it.params) {
                tags.add(parameter.tag);
                desc.add(parameter.desc);
                values.add(parameter.value);

                int prescriptionIcon = 0;
                if (parameter.tag.equals("Series")) {
                    prescriptionIcon= R.drawable.series;
                } else if (parameter.tag.equals("Carga")) {
                    prescriptionIcon= R.drawable.peso;
                } else if (parameter.tag.equals("Duracao")) {
                    prescriptionIcon = R.drawable.tempo;
                } else if (parameter.tag.equals("Reps")) {
                    prescriptionIcon= R.drawable.reps;
                } else if (parameter.tag.equals("Intervalo")) {
                    prescriptionIcon = R.drawable.pause_210;
                } else if (parameter.tag.equals("TempoMin")) {
                    prescriptionIcon= R.drawable.tempo;
                } else if (parameter.tag.equals("Velocidade")) {
                    prescriptionIcon= R.drawable.velocidade;
                } else if (parameter.tag.equals("Inc")) {
                    prescriptionIcon= R.drawable.inclinacao;
                } else if (parameter.tag.equals("FCT")) {
                    prescriptionIcon= R.drawable.bpm;
                } else if (parameter.tag.equals("TempoSeg")) {
                    prescriptionIcon= R.drawable.tempo;
                }else {
                    prescriptionIcon= R.drawable.series;
                }
                resources.add(prescriptionIcon);
            }
        }

        // With minWidth > 0 the grid is at least two tile widths wide and each tile at least
        // minWidth.
        if(minWidth > 0 ) mGridLayout.setMinimumWidth(minWidth * 2);
        mGridLayout.removeAllViews();
        for (int i = 0; i < resources.size(); i++) {
            String tag = tags.get(i);
            String descr = desc.get(i);
            String value = values.get(i);
            Integer image = resources.get(i);
            View c = inflater.inflate(R.layout.init_trainning_plan_presc,null);
            ImageView imageView = c.findViewById(R.id.imageView);
            TextView titleLbl = c.findViewById(R.id.textView1);
            TextView descriptionLbl = c.findViewById(R.id.textView2);
            imageView.setImageResource(image);
            titleLbl.setText(String.format("%s:", descr));
            descriptionLbl.setText(value);

            RelativeLayout lay = c.findViewById(R.id.linearLayout);
            if(minWidth > 0 ) lay.setMinimumWidth(minWidth);
            // Padding depends on index parity. With addPadding, even indexes get wider left and
            // right padding and odd ones only right padding. With onlyFirst instead, only even
            // indexes get right padding.
            if (addPadding) {
                if (i % 2 == 0) {
                    lay.setPadding(LayoutUtilities.dp2px(mainActivity, 25), 0, LayoutUtilities.dp2px(mainActivity, 20), 0);
                } else {
                    lay.setPadding(0, 0, LayoutUtilities.dp2px(mainActivity, 10), 0);
                }
            }else if(onlyFirst) {
                if (i % 2 == 0) {
                    lay.setPadding(0, 0, LayoutUtilities.dp2px(mainActivity, 10), 0);
                }
            }
            // The "sem_prescricao" placeholder shows only its description, with no icon or value.
            if (tag.equals("sem_prescricao")){
                imageView.setVisibility(View.GONE);
                descriptionLbl.setVisibility(View.GONE);
                titleLbl.setTextColor(Color.parseColor("#B4B4B4"));
                titleLbl.setText(descr);
            }

            mGridLayout.addView(c);
        }
    }

    /**
     * Marks an exercise as finished. It builds the request and collects records that are selected,
     * edited, unsaved and have a saved value, adding their series to finishSeries as it goes. The
     * stored trainPlanMemorizeAnswer then decides. 1 marks those records saved and sends them. 2
     * sends without them. Anything else asks the user when at least one record was collected, and
     * otherwise sends directly.
     */
    protected static void finishExercise(int currentGroup, SubPlanoTreino item, int position, int state, String dataToServer,int num_plano_treino,int historyGroup, SharedPreferences preferences, MainActivity appCompatActivity, Interface responseCall) {

        JSONObject request = new JSONObject();
        JSONArray listOfEvolution = new JSONArray();
        try {
            request.put("state", state);
            request.put("sequencia", item.getSequencia());
            // Group id -2 items are identified by fk_idConjuntosTreino and all others by
            // id_maqExercicio; -2 items send no records.
            if (TrainPlanUtilities.getGroupId(item) == -2) {
                request.put("fk_idConjuntosTreino", item.getIdExercicio());
            } else {
                request.put("id_maqExercicio", item.getIdExercicio());
            }
            request.put("plano", String.valueOf(dataToServer));
            request.put("idPlanoTreino", num_plano_treino);
            request.put("fk_idClientesHistoricoTreinosAtividadesGrupo", historyGroup);
            request.put("numSocio", preferences.getString("numSocio", ""));

            if (TrainPlanUtilities.getGroupId(item) != -2) {
                for (SubPlanoTreino.Record rec : item.getLastRecord()) {

                    // A registo of "" or "-" counts as no value.
                    boolean saveRegist = !rec.registo.equals("") && !rec.registo.equals("-") && rec.selectedToRegist != null && rec.selectedToRegist && rec.editedAndNotSaved;

                    if (saveRegist && rec.registoSaved != null) {
                        if (!item.finishSeries.contains(rec.serie)) {
                            item.finishSeries.add(rec.serie);
                        }
                        JSONObject listItem = new JSONObject();
                        rec.registo = removeLeadingZeros(rec.registo);
                        listItem.put("registo", rec.registo);
                        listItem.put("idExercicio", item.getIdExercicio());
                        listItem.put("fk_idRelacaoEvolucaoGruposTreino", rec.idRelacaoEvolucaoGruposTreino);
                        listItem.put("fk_numSocio", preferences.getString("numSocio", "0"));
                        listItem.put("serie", rec.serie);
                        listOfEvolution.put(listItem);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The value is -1 when unset, which leads to the question dialog.
        int cancelChanges = preferences.getInt("trainPlanMemorizeAnswer", -1);
        if (cancelChanges == 1) {
            finishExerciseSeries(historyGroup, item);
            try {
                request.put("listOfEvolution", listOfEvolution);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            finishExercise(item, position, appCompatActivity, responseCall, request);
        } else if (cancelChanges == 2) {
            finishExercise(item, position, appCompatActivity, responseCall, request);
        } else {
            if(listOfEvolution.length() > 0) {
                TrainPlanUtilities.finishExerciseAshQuestion(historyGroup, item, position, appCompatActivity, responseCall, request, listOfEvolution);
            }else {
                finishExercise(item, position, appCompatActivity, responseCall, request);
            }
        }
    }

    /**
     * Asks whether to save the pending records before finishing. The series in listOfEvolution are
     * joined without repeats in first-seen order (series 2, 2, 3 give "2,3") and put into the
     * message. Save marks the records saved and attaches them, discard sends without them, and the
     * third button only closes the dialog, so nothing is sent. With the memorize box ticked, the
     * choice is stored as 1 or 2 under trainPlanMemorizeAnswer, so later finishes skip the dialog.
     */
    protected static void finishExerciseAshQuestion(int historyGroup, SubPlanoTreino item, int position, MainActivity appCompatActivity, Interface responseCall, JSONObject request, JSONArray listOfEvolution) {

        SharedPreferences prefs = appCompatActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        String currentRound = "";
        ArrayList<Integer> roundFilter = new ArrayList();

        if (listOfEvolution != null) {
            for (int i = 0; i < listOfEvolution.length(); i++) {
                try {
                    Integer value = listOfEvolution.getJSONObject(i).getInt("serie");
                    if (!roundFilter.contains(value)) {
                        if(!currentRound.equals("")) {
                            currentRound += ",";
                        }
                        currentRound += value;
                        roundFilter.add(value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Receives checkbox changes from the dialog layout. Its memorize flag is read when a
        // button is tapped, not when the box changes.
        TrainPlanUtilities.TrainPlanMemorizeAnswer memorizeAnswer = new TrainPlanUtilities.TrainPlanMemorizeAnswer(appCompatActivity);
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> resources = new ArrayList<>();
        ArrayList<View.OnClickListener> buttonClicks = new ArrayList<>();
        final SharedPreferences trainPlanSharedPreferences = prefs;

        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(appCompatActivity,appCompatActivity.getSafeString(R.string.warning), String.format(appCompatActivity.getSafeString(R.string.save_reg_on_finish_confirmation),currentRound));
                    customDialog.listButtonstype = 2;
                    titles.add(appCompatActivity.getSafeString(R.string.save_reg_on_finish_save));
                    resources.add(R.drawable.solid_button_background_green);
                    buttonClicks.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(memorizeAnswer.memorize){
                                trainPlanSharedPreferences.edit().putInt("trainPlanMemorizeAnswer", 1).apply();
                            }
                            finishExerciseSeries(historyGroup, item);
                            try {
                                request.put("listOfEvolution", listOfEvolution);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            finishExercise(item, position, appCompatActivity, responseCall, request);
                            customDialog.hideDialog();
                        }
                    });
                    titles.add(appCompatActivity.getSafeString(R.string.save_reg_on_finish_discard));
                    resources.add(R.drawable.solid_button_background_red);
                    buttonClicks.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(memorizeAnswer.memorize){
                                trainPlanSharedPreferences.edit().putInt("trainPlanMemorizeAnswer", 2).apply();
                            }
                            finishExercise(item, position, appCompatActivity, responseCall, request);
                            customDialog.hideDialog();
                        }
                    });
                    // Builds the dialog with the memorize layout, the two button lists in matching
                    // order, and a close button that only hides it.
                    customDialog._construct(appCompatActivity, appCompatActivity.getSafeString(R.string.warning),
                            String.format(appCompatActivity.getSafeString(R.string.save_reg_on_finish_confirmation),currentRound), null, null,
                            appCompatActivity.getSafeString(R.string.settings_fragment_4),new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDialog.hideDialog();
                        }
                    }, R.layout.ask_if_wanto_memorize_answer, titles, resources, buttonClicks);
                    // This must be set for the checkbox state to reach memorizeAnswer.
                    customDialog.setCustomDialogInterface(memorizeAnswer);
                    customDialog.showDialog();
    }

    /**
     * Marks the records that finishExercise collects as saved. Each one's serie joins
     * finishSeries, the record takes the group and the item's sequence, editedAndNotSaved is
     * cleared and registoSaved takes registo, so later passes skip it. -2 items are left alone.
     * getSequencia() must be numeric for Integer.valueOf.
     */
    protected static void finishExerciseSeries(int currentGroup, SubPlanoTreino item) {
        if (TrainPlanUtilities.getGroupId(item) != -2) {
            for (SubPlanoTreino.Record rec : item.getLastRecord()) {
                boolean saveRegist = !rec.registo.equals("") && !rec.registo.equals("-") && rec.selectedToRegist != null && rec.selectedToRegist && rec.editedAndNotSaved;

                if (saveRegist && rec.registoSaved != null) {
                    if (!item.finishSeries.contains(rec.serie)) {
                        item.finishSeries.add(rec.serie);
                    }
                    rec.fk_idClientesHistoricoTreinosAtividadesGrupo = currentGroup;
                    rec.sequencia = Integer.valueOf(item.getSequencia());
                    rec.editedAndNotSaved = false;
                    rec.registoSaved = rec.registo;
                }
            }
        }
    }

    /**
     * Sends the finished state. The success callback runs first, so the UI changes at once. The
     * not-success callback runs when successUpdateExerciseFinalizedState is not 1, the body cannot
     * be parsed, or the post fails. The access token is read from the "com.virtualgym" preferences
     * before the post.
     */
    protected static void finishExercise(SubPlanoTreino item, int position, MainActivity appCompatActivity, Interface trainPlanUtilitiesInterface, JSONObject request) {
        trainPlanUtilitiesInterface.finishExerciseSucessProcess(item, position);
        final StringEntity entity = new StringEntity(request.toString(), "UTF-8");
        RestClient.currentToken = appCompatActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(appCompatActivity, Constants.BASE_URL, "api.php?method=updateExerciseFinalizedStateNew", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseStr = new String(response, StandardCharsets.UTF_8);
                JSONObject serverResp = null;
                try {
                    serverResp = new JSONObject(responseStr);
                    int success = Integer.parseInt(serverResp.getString("successUpdateExerciseFinalizedState"));
                    if (success != 1) {
                        trainPlanUtilitiesInterface.finishExerciseNotSucessProcess(item, position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    trainPlanUtilitiesInterface.finishExerciseNotSucessProcess(item, position);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                trainPlanUtilitiesInterface.finishExerciseNotSucessProcess(item, position);
            }
        });
    }

    /**
     * Reopens a finished exercise in the same order as finishExercise. unFinaliseSucessProcess
     * runs before the request, and unFinaliseNotSucessProcess runs when
     * successRemoveElementFinalisedState is not 1, the reply cannot be read, or the post fails.
     * num_plano_treino fills the fk_idClientesHistoricoTreinosAtividadesGrupo field.
     */
    protected static void unFinalise(int currentGroup, SubPlanoTreino item, Integer position, int num_plano_treino, SharedPreferences preferences, MainActivity appCompatActivity, Interface trainPlanUtilitiesInterface) {

        trainPlanUtilitiesInterface.unFinaliseSucessProcess(item, position);
        JSONObject request = new JSONObject();
        try {
            request.put("sequencia", item.getSequencia());
            if (TrainPlanUtilities.getGroupId(item) == -2) {
                request.put("fk_idConjuntosTreino", item.getIdExercicio());
            } else {
                request.put("id_maqExercicio", item.getIdExercicio());
            }
            request.put("fk_idClientesHistoricoTreinosAtividadesGrupo", num_plano_treino);
            request.put("numSocio", preferences.getString("numSocio", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final StringEntity entity = new StringEntity(request.toString(), "UTF-8");

        RestClient.postJson(appCompatActivity, Constants.BASE_URL, "apiTrainingPlan.php?method=removeElementFinalisedState", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseStr = new String(response, StandardCharsets.UTF_8);
                JSONObject serverResp = null;
                try {
                    serverResp = new JSONObject(responseStr);
                    int success = Integer.parseInt(serverResp.getString("successRemoveElementFinalisedState"));
                    if (success != 1) {
                        trainPlanUtilitiesInterface.unFinaliseNotSucessProcess(item, position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    trainPlanUtilitiesInterface.unFinaliseNotSucessProcess(item, position);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                trainPlanUtilitiesInterface.unFinaliseNotSucessProcess(item, position);
            }
        });
    }

    /**
     * Binds an item's rest and duration controls. Rest comes from Intervalo, and duration from
     * Duracao, TempoSeg or TempoMin ×60. The controls for a zero value are hidden, and the whole
     * row is hidden when both are zero. Each play button first stops the other kind of countdown
     * if it is running, then pauses its own running timer or starts it.
     */
    protected static void toogleTimerView(MainActivity mainActivity, SubPlanoTreino items) {

        TimerClass tC = items.timerClass;

        Integer interval = 0;
        Integer duration = 0;
        if(items.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {
            Exercicio it = (Exercicio) items;
            for (Exercicio.PrescriptionParam param : it.params) {
                if (param.tag.equals("Intervalo")) {
                    try {
                        interval = Integer.parseInt(param.value);
                    } catch (Exception e) {
                    }
                }
                if (param.tag.equals("Duracao") || param.tag.equals("TempoMin") || param.tag.equals("TempoSeg")) {
                    try {
                        if (param.tag.equals("TempoMin")){
                            duration = Integer.parseInt(param.value) * 60;
                        }else {
                            duration = Integer.parseInt(param.value);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (tC.linearLayoutTimes != null) {
            tC.linearLayoutTimes.setVisibility((interval == 0 && duration == 0) ? View.GONE : View.VISIBLE);
        }
        if (tC.imageViewPlay != null) {
            tC.imageViewPlay.setImageResource(R.drawable.play_210);
            tC.imageViewPlay.setVisibility(interval == 0 ? View.GONE : View.VISIBLE);
        }
        if (tC.imageViewPlayDuration != null) {
            tC.imageViewPlayDuration.setImageResource(R.drawable.play_210);
            tC.imageViewPlayDuration.setVisibility(duration == 0 ? View.GONE : View.VISIBLE);
        }
        if (tC.relativeLayoutTime != null) {
            tC.relativeLayoutTime.setVisibility(interval == 0 ? View.GONE : View.VISIBLE);
        }
        // textViewTime and textViewDuration are used without null checks, so the TimerClass must
        // be built with both.
        tC.textViewTime.setVisibility(interval == 0 ? View.GONE : View.VISIBLE);
        if (tC.textViewTimeLabel != null) {
            tC.textViewTimeLabel.setVisibility(interval == 0 ? View.GONE : View.VISIBLE);
        }
        if (tC.imageViewTimeResert != null) {
            tC.imageViewTimeResert.setVisibility(interval == 0 ? View.GONE : View.VISIBLE);
        }
        if (tC.relativeLayoutDuration != null) {
            tC.relativeLayoutDuration.setVisibility(duration == 0 ? View.GONE : View.VISIBLE);
        }
        tC.textViewDuration.setVisibility(duration == 0 ? View.GONE : View.VISIBLE);
        if (tC.textViewDurationLabel != null) {
            tC.textViewDurationLabel.setVisibility(duration == 0 ? View.GONE : View.VISIBLE);
        }

        if (tC.imageViewDurationResert != null) {
            tC.imageViewDurationResert.setVisibility(duration == 0 ? View.GONE : View.VISIBLE);
        }

        if (interval == 0 && duration == 0) {
            if (tC.imageViewPlay != null) {
                tC.imageViewPlay.setOnClickListener(null);
            }
        } else {

            if (interval != 0) {

                tC.textViewTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(interval));

                if (tC.imageViewPlay != null) {

                    int finalInterval = interval;
                    tC.imageViewPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // CountdownTimerService holds a single label and second count, so a
                            // running duration countdown is stopped before the rest countdown
                            // starts.
                            if (!tC.isStopped) {
                                if (CountdownTimerService.label != null && CountdownTimerService.label.equals(tC.mainActivity.getSafeString(R.string.dura_o))) {
                                    tC.isStopped = true;
                                    tC.stopService();
                                }
                            }

                            // A tap while the rest timer runs pauses it; the next tap goes through
                            // startService, which keeps the service's seconds while the timer is
                            // not stopped and the item matches.
                            if (!tC.isPaused && tC.currentTimerIntervalo != null) {
                                tC.isPaused = true;
                                tC.stopService();
                            } else {
                                // Group 0 is passed, so the service gets "0" as idGrupo.
                                tC.startService(items, finalInterval, 0, 0);
                            }
                        }
                    });
                }

                if (tC.imageViewTimeResert != null) {
                    tC.imageViewTimeResert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tC.isStopped = true;
                            tC.stopService();
                        }
                    });
                }
            }

            if (duration != 0) {

                tC.textViewDuration.setText(LayoutUtilities.convertSecondsToMinSecLabel(duration));

                int finalDuration = duration;
                // imageViewPlayDuration has no null check here, unlike the rest button, so a
                // non-zero duration needs it bound.
                tC.imageViewPlayDuration.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!tC.isStopped) {
                            if (CountdownTimerService.label != null && CountdownTimerService.label.equals(tC.mainActivity.getSafeString(R.string.descanso))) {
                                tC.isStopped = true;
                                tC.stopService();
                            }
                        }

                        if (!tC.isPaused && tC.currentTimerDuracao != null) {
                            tC.isPaused = true;
                                tC.stopService();
                        } else {
                            tC.startService(items, 0, finalDuration, 0);
                        }

                        // The duration reset listener is attached inside the play click, so it
                        // takes effect from the first tap onward.
                        if (tC.imageViewDurationResert != null) {
                            tC.imageViewDurationResert.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    tC.isStopped = true;
                                    tC.stopService();
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Holds one item's timer views and the state of its countdown. isStopped means the next start
     * uses full lengths and stopService puts full labels back, and isPaused means a tap should
     * resume. currentTimerIntervalo and currentTimerDuracao remember the last started lengths.
     * These flags are per TimerClass, while the countdown itself lives in CountdownTimerService's
     * static fields, shared by every item.
     */
    public static class TimerClass {

        MainActivity mainActivity;
        LinearLayout linearLayoutTimes;
        ImageView imageViewPlay;
        ImageView imageViewPlayDuration;
        ImageView imageViewTimeResert;
        RelativeLayout relativeLayoutDuration;
        TextView textViewDuration;
        TextView textViewDurationLabel;
        ImageView imageViewDurationResert;
        RelativeLayout relativeLayoutTime;
        TextView textViewTime;
        /**
         * The constructor does not set this; the receiver checks it for null before updating a
         * bar.
         */
        ProgressBar progressBarDuration;
        TextView textViewTimeLabel;
        SubPlanoTreino currentTimerItem;
        Integer currentTimerIntervalo = null;
        Integer currentTimerDuracao = null;
        Boolean isStopped = true;
        Boolean isPaused = false;
        /**
         * startService copies the item's timerClass value into CountdownTimerService.stopAtZero on
         * each start.
         */
        Boolean stopAtZero = true;
        /**
         * It gets a back-reference to this TimerClass on each start, so broadcasts update these
         * views.
         */
        TimerClass.TimerStatusReceiver receiver;

        protected TimerClass(MainActivity mainActivity, LinearLayout linearLayoutTimes, ImageView imageViewPlay, ImageView imageViewPlayDuration, ImageView imageViewTimeResert, RelativeLayout relativeLayoutDuration, TextView textViewDuration, TextView textViewDurationLabel, ImageView imageViewDurationResert, RelativeLayout relativeLayoutTime, TextView textViewTime, TextView textViewTimeLabel, SubPlanoTreino currentTimerItem, TimerClass.TimerStatusReceiver receiver) {
            this.mainActivity = mainActivity;
            this.linearLayoutTimes = linearLayoutTimes;
            this.imageViewPlay = imageViewPlay;
            this.imageViewPlayDuration = imageViewPlayDuration;
            this.imageViewTimeResert = imageViewTimeResert;
            this.relativeLayoutDuration = relativeLayoutDuration;
            this.textViewDuration = textViewDuration;
            this.textViewDurationLabel = textViewDurationLabel;
            this.imageViewDurationResert = imageViewDurationResert;
            this.relativeLayoutTime = relativeLayoutTime;
            this.textViewTime = textViewTime;
            this.textViewTimeLabel = textViewTimeLabel;
            this.currentTimerItem = currentTimerItem;
            this.receiver = receiver;
        }


        /**
         * Restarts CountdownTimerService for this item. The running service is stopped first, then
         * the static fields are set. The seconds are set only when the timer is stopped or the
         * item differs from currentTimerItem, so a resumed pause continues from the service's
         * count. A non-zero interval wins over duration and labels the run as rest; otherwise the
         * duration label is used.
         */
        protected void startService(SubPlanoTreino item, Integer interval, Integer duration, int currentGroup) {

            receiver.timerClass = TimerClass.this;

            CountdownTimerService.canceledOnStart = true;
            // The item's own timerClass supplies the flag, not necessarily this instance.
            CountdownTimerService.stopAtZero = item.timerClass.stopAtZero;

            Intent tService = new Intent(mainActivity, CountdownTimerService.class);
            mainActivity.stopService(tService);

            if (interval != 0) {

                if (imageViewPlay != null) {
                    imageViewPlay.setImageResource(R.drawable.pause_210);
                }
                // currentTimerItem is set only by the constructor, so this compares against the
                // item the TimerClass was built for.
                if (isStopped || currentTimerItem != item) {
                    CountdownTimerService.seconds = interval;
                }

                // The label is what both the play buttons and the receiver compare to tell a rest
                // run from a duration run.
                CountdownTimerService.label = mainActivity.getSafeString(R.string.descanso);
            } else if (duration != 0) {

                if (imageViewPlayDuration != null) {
                    imageViewPlayDuration.setImageResource(R.drawable.pause_210);
                }

                if (isStopped || currentTimerItem != item) {
                    CountdownTimerService.seconds = duration;
                }

                CountdownTimerService.label = mainActivity.getSafeString(R.string.dura_o);
            }
            CountdownTimerService.nomeExercicio = item.getNome();
            CountdownTimerService.idExercicio = item.getIdExercicio();
            CountdownTimerService.idGrupo = String.valueOf(currentGroup);

            isStopped = false;
            isPaused = false;

            // The started length is remembered for stopService and for the receiver's fallback
            // text.
            if(interval != 0){
                currentTimerIntervalo = interval;
            }

            if(duration != 0){
                currentTimerDuracao = duration;
            }

            Intent startService = new Intent(mainActivity, CountdownTimerService.class);
            mainActivity.startService(startService);
        }

        /**
         * Shows play icons and sets isPaused. If isStopped is set, it puts the full rest and
         * duration lengths back in the labels before stopping the service. View errors and service
         * errors are caught separately, so the service stop is still attempted.
         */
        protected void stopService() {

            try {
                if (imageViewPlay != null) {
                    imageViewPlay.setImageResource(R.drawable.play_210);
                }
                if (imageViewPlayDuration != null) {
                    imageViewPlayDuration.setImageResource(R.drawable.play_210);
                }
                isPaused = true;

                if(isStopped) {
                    if (currentTimerIntervalo != null) {
                        textViewTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(currentTimerIntervalo));
                    }

                    if (currentTimerDuracao != null) {
                        textViewDuration.setText(LayoutUtilities.convertSecondsToMinSecLabel(currentTimerDuracao));
                    }
                }
            } catch (Exception ignored) {
            }

            try {
                Intent tService = new Intent(mainActivity, CountdownTimerService.class);
                mainActivity.stopService(tService);
            } catch (Exception ignored) {
            }
        }

        /**
         * Turns the service's "time_info" broadcasts into view updates. VALUE holds the seconds
         * left or "STOPPED", and the label in CountdownTimerService tells which control to update.
         * Negative values switch the text to the overrun colour with a "+" prefix. For duration, a
         * round with a stored timer also writes the value through updateRoundDurationTimer and
         * takes the prescribed length for the progress bar.
         */
        protected static class TimerStatusReceiver extends BroadcastReceiver {

            TimerClass timerClass;

            @Override
            public void onReceive(Context context, Intent intent) {

                // Nothing can be updated before startService has linked a TimerClass.
                if (timerClass == null) return;

                if (timerClass.currentTimerIntervalo == null && timerClass.currentTimerDuracao == null && timerClass.currentTimerItem == null) {
                    return;
                }
                try {
                    if (intent != null) {
                        if (intent.getAction().equals("time_info")) {
                            if (intent.hasExtra("VALUE")) {

                                // Any VALUE other than "STOPPED" is treated as a second count.
                                if (!intent.getStringExtra("VALUE").equals("STOPPED")) {

                                    if (CountdownTimerService.label.equals(timerClass.mainActivity.getSafeString(R.string.descanso))) {
                                        if (timerClass.imageViewPlay != null) {
                                            timerClass.imageViewPlay.setImageResource(R.drawable.pause_210);
                                        }
                                        try {
                                            int timerValue = Integer.parseInt(intent.getStringExtra("VALUE"));
                                            if (timerValue >= 0) {
                                                timerClass.textViewTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(timerValue));
                                            }else{
                                                timerClass.textViewTime.setTextColor(Color.parseColor("#DC5041"));
                                                timerClass.textViewTime.setText("+" + LayoutUtilities.convertSecondsToMinSecLabel(-timerValue));
                                            }
                                        } catch (Exception ignored) {
                                            // A non-numeric VALUE shows the last started rest
                                            // length instead.
                                            if(timerClass.currentTimerIntervalo != null) {
                                                timerClass.textViewTime.setText(LayoutUtilities.convertSecondsToMinSecLabel(timerClass.currentTimerIntervalo));
                                            }
                                        }
                                    }

                                    if (CountdownTimerService.label.equals(timerClass.mainActivity.getSafeString(R.string.dura_o))) {

                                        if (timerClass.imageViewPlayDuration != null) {
                                            timerClass.imageViewPlayDuration.setImageResource(R.drawable.pause_210);
                                        }
                                        try {
                                            int timerValue = Integer.parseInt(intent.getStringExtra("VALUE"));

                                            Integer originalTimeValue = 0;
                                            if (timerClass.currentTimerItem.getClass().getSimpleName().equalsIgnoreCase("Exercicio")) {
                                                Exercicio it = (Exercicio) timerClass.currentTimerItem;
                                                // The value is only persisted for a round that
                                                // already has a stored timer, so an unstarted round
                                                // gets no setRegists write from the broadcast.
                                                if (it.setRoundDurationTimer.containsKey(timerClass.currentTimerItem.currentSerie)) {
                                                    TrainPlanUtilities.updateRoundDurationTimer(context,timerClass.currentTimerItem, timerValue, 0, null);

                                                    for (Exercicio.PrescriptionParam parameter : it.params) {
                                                        if (parameter.tag.equals("Duracao") || parameter.tag.equals("TempoMin")  || parameter.tag.equals("TempoSeg")) {
                                                            try {
                                                                if (parameter.tag.equals("TempoMin")){
                                                                    originalTimeValue = Integer.parseInt(parameter.value) * 60;
                                                                }else {
                                                                    originalTimeValue = Integer.parseInt(parameter.value);
                                                                }
                                                            } catch (Exception ignored) {
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (timerValue >= 0) {
                                                timerClass.textViewDuration.setText(LayoutUtilities.convertSecondsToMinSecLabel(timerValue));
                                                if (timerClass.progressBarDuration != null) {
                                                    // Percentage left: 45 of 90 gives 50.
                                                    // originalTimeValue is only filled when the current
                                                    // serie has a stored timer.
                                                    timerClass.progressBarDuration.setProgress((int) ((((float) timerValue / originalTimeValue) * 100)));
                                                }
                                            }else{
                                                timerClass.textViewDuration.setTextColor(Color.parseColor("#DC5041"));
                                                timerClass.textViewDuration.setText("+" + LayoutUtilities.convertSecondsToMinSecLabel(-timerValue));
                                            }
                                        } catch (Exception ignored) {
                                            if(timerClass.currentTimerDuracao != null) {
                                                timerClass.textViewDuration.setText(LayoutUtilities.convertSecondsToMinSecLabel(timerClass.currentTimerDuracao));
                                            }
                                        }
                                    }
                                } else {
                                    // "STOPPED" from the service resets this timer as the reset
                                    // button does.
                                    timerClass.isStopped = true;
                                    timerClass.stopService();
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Saves or clears the records of one serie. It stops the timer, builds the request, applies
     * the local result through finishCurrentSerieSucessProcess, and only then posts. There are
     * three cases: a -2 item sends its running round's used duration, a null records list sends
     * the current serie's selected values, and a given list sends empty values to clear them. When
     * nothing is collected, a dialog lists the item's evolution descriptions and no request is
     * sent.
     */
    protected static void finishCurrentSerie(CustomExerciseHolder holder, SubPlanoTreino items, int position, ArrayList<SubPlanoTreino.Record> records, Boolean onlyEdited, ArrayList<EvolucaosPlanoTreino> evolutions, MainActivity appCompatActivity, Interface trainPlanUtilitiesInterface, int currentGroup, SharedPreferences preferences) {

        stopTimer(items);

        JSONObject request = new JSONObject();
        Integer seriesFinished = 0;
        // This stays true unless a sent record already belonged to currentGroup; while it is true,
        // the success step moves on to the next serie.
        boolean isEmpty = true;

        try {
            request.put("fk_idClientesHistoricoTreinosAtividadesGrupo", currentGroup);
            if (TrainPlanUtilities.getGroupId(items) != -2) {
                request.put("sequencia", items.getSequencia());
            }
            // originalSet supplies the fk_idConjuntosTreino id when present; without it, only -2
            // items send their own id.
            if (items.originalSet == null && TrainPlanUtilities.getGroupId(items) == -2) {
                request.put("fk_idConjuntosTreino", items.getIdExercicio());
            } else if (items.originalSet != null) {
                request.put("fk_idConjuntosTreino", items.originalSet.getIdExercicio());
            }

            JSONArray listOfEvolution = new JSONArray();

            if (TrainPlanUtilities.getGroupId(items) == -2) {
                seriesFinished = items.runningRound;
                JSONObject listItem = new JSONObject();

                // Seconds used in the round: 60 prescribed with 20 left gives 40.
                Integer durationValue = TrainPlanUtilities.getTotalRoundDuration(appCompatActivity, items,currentGroup, items.runningRound);

                listItem.put("registo", durationValue);
                listItem.put("fk_numSocio", preferences.getString("numSocio", "0"));
                listItem.put("serie", items.runningRound);
                listOfEvolution.put(listItem);
                isEmpty = false;
            } else if (records == null) {

                // First pass: with onlyEdited false, every selected value of the current serie is
                // sent.
                for (SubPlanoTreino.Record rec : items.getLastRecord()) {

                    if (!rec.serie.equals(items.currentSerie)) continue;


                    boolean saveRegist = !rec.registo.equals("") && !rec.registo.equals("-") && rec.selectedToRegist != null && rec.selectedToRegist && !onlyEdited;
                    if (saveRegist) {

                        JSONObject listItem = new JSONObject();

                        rec.registo = removeLeadingZeros(rec.registo);

                        listItem.put("registo", rec.registo);
                        listItem.put("idExercicio", items.getIdExercicio());
                        listItem.put("fk_idRelacaoEvolucaoGruposTreino", rec.idRelacaoEvolucaoGruposTreino);
                        listItem.put("fk_numSocio", preferences.getString("numSocio", "0"));
                        listItem.put("serie", rec.serie);
                        seriesFinished = rec.serie;
                        listOfEvolution.put(listItem);

                        if (rec.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(currentGroup)) {
                            isEmpty = false;
                        }

                        rec.fk_idClientesHistoricoTreinosAtividadesGrupo = currentGroup;
                        rec.editedAndNotSaved =  false;
                        rec.registoSaved =  rec.registo;
                    }
                }

                // Second pass: values edited and not yet saved. A record taken in the first pass
                // has already had editedAndNotSaved cleared, so this pass matters when onlyEdited
                // is true.
                for (SubPlanoTreino.Record rec : items.getLastRecord()) {

                    if (!rec.serie.equals(items.currentSerie)) continue;


                    boolean saveRegist = !rec.registo.equals("") && !rec.registo.equals("-") && rec.selectedToRegist != null && rec.selectedToRegist && rec.editedAndNotSaved;

                    if (saveRegist) {

                        JSONObject listItem = new JSONObject();

                        rec.registo = removeLeadingZeros(rec.registo);

                        listItem.put("registo", rec.registo);
                        listItem.put("idExercicio", items.getIdExercicio());
                        listItem.put("fk_idRelacaoEvolucaoGruposTreino", rec.idRelacaoEvolucaoGruposTreino);
                        listItem.put("fk_numSocio", preferences.getString("numSocio", "0"));
                        listItem.put("serie", rec.serie);
                        seriesFinished = rec.serie;
                        listOfEvolution.put(listItem);

                        if (rec.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(currentGroup)) {
                            isEmpty = false;
                        }
                        rec.fk_idClientesHistoricoTreinosAtividadesGrupo = currentGroup;
                        rec.editedAndNotSaved =  false;
                        rec.registoSaved =  rec.registo;
                    }
                }
            } else {
                // Clearing: each given record is sent with an empty registo and detached locally
                // (group 0), and registoSaved keeps the old value so a failure can put it back.
                for (SubPlanoTreino.Record rec : records) {

                    JSONObject listItem = new JSONObject();

                    listItem.put("registo", "");
                    listItem.put("idExercicio", items.getIdExercicio());
                    listItem.put("fk_idRelacaoEvolucaoGruposTreino", rec.idRelacaoEvolucaoGruposTreino);
                    listItem.put("fk_numSocio", preferences.getString("numSocio", "0"));
                    listItem.put("serie", rec.serie);
                    seriesFinished = rec.serie;
                    rec.registoSaved =  rec.registo;
                    rec.fk_idClientesHistoricoTreinosAtividadesGrupo = 0;
                    rec.editedAndNotSaved =  false;
                    listOfEvolution.put(listItem);
                }
            }
            // Only a non-empty list is attached; an empty one ends here with the warning.
            if (listOfEvolution.length() != 0) {
                request.put("listOfEvolution", listOfEvolution);
            } else {
                // Evolutions are deduplicated by idEvolucoesTreino, and their descriptions are
                // joined with ";" for the warning: two evolutions A and B give "A;B".
                ArrayList<Integer> roundFilter = new ArrayList();
                String series = "";
                for (SubPlanoTreino.Record rec : items.getLastRecord()) {
                    if (!roundFilter.contains(rec.idEvolucoesTreino)) {
                        if (series.equals("")) {
                            series = rec.descricao;
                        } else {
                            series += ";" + rec.descricao;
                        }
                        roundFilter.add(rec.idEvolucoesTreino);
                    }
                }
                new LayoutUtilities.CustomDialog(appCompatActivity,"", String.format(appCompatActivity.getSafeString(R.string.no_regs_added_warning_msg), series))
                        .setNegativeLabel(appCompatActivity.getSafeString(R.string.settings_fragment_4),null)
                        .showDialog();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int finalSeriesFinished = seriesFinished;
        // Local state and the callback change before the post; a failed post is handled by
        // finishCurrentSerieNotSucessProcess.
        TrainPlanUtilities.finishCurrentSerieSucessProcess(holder, finalSeriesFinished, isEmpty, records, items, position, onlyEdited, evolutions, trainPlanUtilitiesInterface, currentGroup);
        finishCurrentSerie(request, finalSeriesFinished, records, items, onlyEdited, appCompatActivity, trainPlanUtilitiesInterface, currentGroup);
    }

    /**
     * Posts the serie request. With a success flag of 1, a returned goalMessage is stored in
     * MainActivity and shown through checkForGoalMessage. Any other flag, an unreadable reply or a
     * failed post goes to finishCurrentSerieNotSucessProcess with the same values.
     */
    protected static void finishCurrentSerie (JSONObject request,Integer finalSeriesFinished,ArrayList<SubPlanoTreino.Record> records,SubPlanoTreino items,Boolean onlyEdited,MainActivity appCompatActivity,Interface trainPlanUtilitiesInterface,int currentGroup){

        final StringEntity entity = new StringEntity(request.toString(), "UTF-8");
        RestClient.currentToken = appCompatActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(appCompatActivity, Constants.BASE_URL, "api.php?method=addEvolutionBySeries", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseStr = new String(response, StandardCharsets.UTF_8);
                JSONObject serverResp = null;
                try {
                    serverResp = new JSONObject(responseStr);
                    int success = Integer.parseInt(serverResp.getString("successAddEvolutionBySeries"));
                    if (success != 1) {
                        TrainPlanUtilities.finishCurrentSerieNotSucessProcess(finalSeriesFinished,records,items,onlyEdited,trainPlanUtilitiesInterface,appCompatActivity,currentGroup);
                    } else {
                        if (serverResp.has("goalMessage")) {
                            MainActivity.goalMessage = serverResp.getString("goalMessage");
                            LayoutUtilities.checkForGoalMessage(appCompatActivity);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    TrainPlanUtilities.finishCurrentSerieNotSucessProcess(finalSeriesFinished,records,items,onlyEdited,trainPlanUtilitiesInterface,appCompatActivity,currentGroup);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                TrainPlanUtilities.finishCurrentSerieNotSucessProcess(finalSeriesFinished,records,items,onlyEdited,trainPlanUtilitiesInterface,appCompatActivity,currentGroup);
            }
        });
    }

    /**
     * Applies the local result of finishCurrentSerie before the server answers. For a save, the
     * serie joins finishSeries and the saved records take the group and sequence. For a clear, the
     * serie leaves finishSeries only when no value of the current serie remains in the group. A -2
     * item marks the round finished and sets its position to setExercises.size(). The Interface
     * callback runs last.
     */
    private static void finishCurrentSerieSucessProcess(CustomExerciseHolder holder, Integer finalSeriesFinished, Boolean isEmpty, ArrayList<SubPlanoTreino.Record> records, SubPlanoTreino items, Integer position, Boolean onlyEdited, ArrayList<EvolucaosPlanoTreino> evolutions, Interface trainPlanUtilitiesInterface, int idSerieCurrentGroup) {
        if (TrainPlanUtilities.getGroupId(items) != -2) {

            if (records == null) {
                if (!items.finishSeries.contains(finalSeriesFinished)) {
                    items.finishSeries.add(finalSeriesFinished);
                }

                for (SubPlanoTreino.Record rec : items.getLastRecord()) {

                    if (!rec.serie.equals(items.currentSerie)) continue;

                    boolean saveRegist = (!rec.registo.equals("") && !rec.registo.equals("-") && rec.selectedToRegist != null && rec.selectedToRegist && !onlyEdited) || (!rec.registo.equals("") && !rec.registo.equals("-") && rec.selectedToRegist != null && rec.selectedToRegist && rec.editedAndNotSaved);
                    if (saveRegist) {
                        rec.fk_idClientesHistoricoTreinosAtividadesGrupo = idSerieCurrentGroup;
                        rec.sequencia = Integer.valueOf(items.getSequencia());
                    }
                }

                // currentSerie moves up one only when no sent record was already in the group and
                // the item has no originalSet, capped at series: serie 2 of 3 becomes 3, and serie
                // 3 of 3 stays 3.
                if (isEmpty && items.originalSet == null) {
                    items.currentSerie = items.currentSerie + 1;
                    if (items.currentSerie > items.series) {
                        items.currentSerie = items.series;
                    }
                }

            } else {
                int saveRegist = 0;
                for (SubPlanoTreino.Record rec : items.getLastRecord()) {
                    if (rec.serie.equals(items.currentSerie)) {
                        if (!rec.registo.equals("") && !rec.registo.equals("-") &&  rec.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(idSerieCurrentGroup)) {
                            saveRegist++;
                        }
                    }
                }
                // Other values of the serie still registered in the group keep it marked finished.
                if (saveRegist == 0) {
                    items.finishSeries.remove(finalSeriesFinished);
                }
            }
        } else {
            items.setFinishedRounds.add(finalSeriesFinished);
            items.setRoundPosition.put(finalSeriesFinished, items.setExercises.size());
        }
        trainPlanUtilitiesInterface.finishCurrentSerieSucessProcess(holder, finalSeriesFinished, isEmpty, records, items, position, onlyEdited, evolutions);
    }

    /**
     * Undoes a failed save or clear and tells the user. For -2 items it returns without changes or
     * a callback. For a save, the serie leaves finishSeries and the records that would have been
     * sent are detached (group 0). For a clear, each record gets registoSaved back along with the
     * given group, and the serie is added to finishSeries again.
     */
    private static void finishCurrentSerieNotSucessProcess(Integer finalSeriesFinished,ArrayList<SubPlanoTreino.Record> records,SubPlanoTreino items,Boolean onlyEdited,Interface trainPlanUtilitiesInterface,MainActivity appCompatActivity,int idClientesHistoricoTreinosAtividadesGrupo){
        if (TrainPlanUtilities.getGroupId(items) == -2){
            return;
        }

        if (records == null) {
            LayoutUtilities.CustomDialog dialog;
            dialog = new LayoutUtilities.CustomDialog(appCompatActivity,"Falha ao registar", "Não foi possivel efetuar o(s) registo(s) do exercicio:\n" + items.getNome() + ".\n\nPor favor, tente novamente.")
                    .setNegativeLabel(appCompatActivity.getSafeString(R.string.settings_fragment_4),null);
            // Replaces the null listener set just above with one that closes the dialog.
            dialog.setNegativeLabel(appCompatActivity.getSafeString(R.string.settings_fragment_4),new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    dialog.hideDialog();
                }
            });
            dialog.showDialog();
            items.finishSeries.remove(finalSeriesFinished);
            for (SubPlanoTreino.Record rec : items.getLastRecord()) {
                boolean saveRegist = (rec.serie.equals(finalSeriesFinished) && !rec.registo.equals("") && !rec.registo.equals("-") && rec.selectedToRegist != null && rec.selectedToRegist && !onlyEdited) || (!rec.registo.equals("") && !rec.registo.equals("-") && rec.selectedToRegist != null && rec.selectedToRegist &&  onlyEdited && rec.editedAndNotSaved);
                if (saveRegist) {
                    rec.fk_idClientesHistoricoTreinosAtividadesGrupo = 0;
                }
            }
        }else{
            LayoutUtilities.CustomDialog dialog;
            dialog = new LayoutUtilities.CustomDialog(appCompatActivity,"Falha ao registar", "Não foi possivel apagar o(s) registo(s) do exercicio:\n" + items.getNome() + ".\n\nPor favor, tente novamente.")
                    .setNegativeLabel(appCompatActivity.getSafeString(R.string.settings_fragment_4),null);
            dialog.setNegativeLabel(appCompatActivity.getSafeString(R.string.settings_fragment_4),new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    dialog.hideDialog();
                }
            });
            dialog.showDialog();
            for (SubPlanoTreino.Record rec : records) {
                // registoSaved was set to the value before clearing, so this puts the shown value
                // back.
                rec.registo = rec.registoSaved;
                rec.fk_idClientesHistoricoTreinosAtividadesGrupo = idClientesHistoricoTreinosAtividadesGrupo;
            }
            if (!items.finishSeries.contains(finalSeriesFinished)) {
                items.finishSeries.add(finalSeriesFinished);
            }
        }
        trainPlanUtilitiesInterface.finishCurrentSerieNotSucessProcess(finalSeriesFinished,records,items,onlyEdited);
    }

    /**
     * Strips leading zeros but keeps a lone zero: "007" gives "7", "000" gives "0", and "0" stays
     * "0".
     */
    private static String removeLeadingZeros(String value) {
        value = value.replaceFirst("^0+(?!$)", "");
        return value;
    }

    /**
     * Callbacks the screen implements. The serie, exercise and unFinalise pairs get a success call
     * before their request and a not-success call on rejection or failure; the plan pair is called
     * after the reply.
     */
    public interface Interface {
        void finishCurrentSerieSucessProcess(CustomExerciseHolder exCustomExerciseHolder, Integer finalSeriesFinished, Boolean isEmpty, ArrayList<SubPlanoTreino.Record> records, SubPlanoTreino subPlanoTreino, Integer position, Boolean onlyEdited, ArrayList<EvolucaosPlanoTreino> evolutions);
        void finishCurrentSerieNotSucessProcess(Integer finalSeriesFinished,ArrayList<SubPlanoTreino.Record> records,SubPlanoTreino items,Boolean onlyEdited);
        void finishExerciseSucessProcess(SubPlanoTreino subPlanoTreino, int position);
        void finishExerciseNotSucessProcess(SubPlanoTreino subPlanoTreino, int position);
        void unFinaliseSucessProcess(SubPlanoTreino subPlanoTreino, int position);
        void unFinaliseNotSucessProcess(SubPlanoTreino subPlanoTreino, int position);
        void finishTrainingPlanSucessProcess(JSONObject serverResp, Boolean startCurrentPlan, TrainingPlanInfo lastOpenPlan, Date date);
        void finishTrainingPlanNotSucessProcess(String message);
    }

    /**
     * Shows the time since the open plan's start as HH:MM:SS and keeps it ticking. Each call
     * formats diffOriginal, posts it to the UI thread and schedules one task a second later. That
     * task adds 1000 ms and calls setDuration again while finishTimer is false and the fragment is
     * attached. onResume cancels the old Timer and recomputes the difference from currDateTime.
     * Example: 3,725,000 ms is 1 h, 2 min and 5 s, shown as "01:02:05". Any exception is
     * swallowed.
     */
    protected void setDuration(final Boolean onResume, final String plano, final Date currDateTime, final MainActivity mainActivity, final TextView textViewDuration, final Fragment f) {

        try {

            ListaPlanoTreino listaPlanos = ListaPlanoTreino.getSingletonInstance();
            if (listaPlanos.relOpenPlanDate.containsKey(plano)) {
                data_registo = listaPlanos.relOpenPlanDate.get(plano);
            }

            if (onResume) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = null;
            }

            if (timer == null) {
                timer = new Timer();
            }
            if (data_registo == null) {
                return;
            }

            if (currDateTime == null) return;

            // currDateTime is the same on every tick, so recomputing would freeze the clock; ticks
            // only add to the stored difference.
            if (diffOriginal == 0 || onResume) {
                diffOriginal = currDateTime.getTime() - data_registo.getTime();
            }

            long difference = diffOriginal;

            int hours = (int) (difference / (1000 * 60 * 60));
            int min = (int) ((difference - (1000L * 60 * 60 * hours)) / (1000 * 60));
            int sec = (int) (((difference - (1000L * 60 * 60 * hours) - (1000 * 60 * min)) / 1000));
            final StringBuilder duration = new StringBuilder();
            // Hours are not wrapped at 24, so 25 hours shows as "25".
            if (hours < 10) {
                duration.append("0").append(hours);
            } else {
                duration.append(hours);
            }
            duration.append(":");
            if (min < 10) {
                duration.append("0").append(min);
            } else {
                duration.append(min);
            }
            duration.append(":");
            if (sec < 10) {
                duration.append("0").append(sec);
            } else {
                duration.append(sec);
            }

            // Later calls run on the Timer thread, so the text is set on the UI thread.
            mainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    textViewDuration.setText(duration.toString());
                }
            });

            timer.schedule(new TimerTask() {

                @Override
                public void run() {

                    if (diffOriginal == null) diffOriginal = Long.valueOf(0);

                    diffOriginal += 1000;

                    if (!finishTimer && f.getActivity() != null) {
                        setDuration(false, plano, currDateTime, mainActivity, textViewDuration, f);
                    }
                }
            }, 1000);
        } catch (Exception e) {

        }
    }

    /**
     * Starts finishing a plan. When every item is finalised, the plan is finished at once.
     * Otherwise a CustomFinishExerciseDialog lists the unfinished items: the negative button
     * finishes without them, and the positive one also sends those marked for automatic finishing.
     * If the dialog added no exercises, it is not shown and the plan finishes as with the negative
     * button. Each button disables itself when tapped.
     */
    protected static void finalizeTrainingPlanRequest(final Boolean startCurrentPlan,final String alertMessage,final TrainingPlanInfo lastOpenPlan, final String plano, final MainActivity mainActivity, final int idClientesHistoricoTreinosAtividadesGrupo, final SharedPreferences prefs,Interface trainingPlanUtilities) {

        //Ask for confirmation only if some elements have not been finished
        final ListaPlanoTreino listaPlanos = ListaPlanoTreino.getSingletonInstance();
        boolean isToAsk = false;
        for (SubPlanoTreino item : listaPlanos.receberListaExercicios(plano)) {
            if (!item.getFinalizado()) {
                isToAsk = true;
                break;
            }
        }

        if (isToAsk) {

            String message = alertMessage != null ? alertMessage + "\n\n" + mainActivity.getSafeString(R.string.finish_train_message) : mainActivity.getSafeString(R.string.finish_train_message);
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            final CustomFinishExerciseDialog dialog = new CustomFinishExerciseDialog(mainActivity,inflater,listaPlanos.receberListaExercicios(plano),listaPlanos.getEvolucoesPlanoTreino(),mainActivity.getSafeString(R.string.finish_train_title), message,idClientesHistoricoTreinosAtividadesGrupo);

            // set positive/negative button listeners here
            dialog.setButtonNegative(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.buttonNegative.setEnabled(false);
                    finishTrainingPlan(false,dialog,startCurrentPlan,null,idClientesHistoricoTreinosAtividadesGrupo,prefs,plano,mainActivity,trainingPlanUtilities);
                }
            });

            dialog.setButtonPositive(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.buttonPositive.setEnabled(false);
                    finishTrainingPlan(true,dialog,startCurrentPlan,null,idClientesHistoricoTreinosAtividadesGrupo,prefs,plano,mainActivity,trainingPlanUtilities);
                }
            });

            if(dialog.countExercisesAdded > 0) {
                dialog.showDialog();
            }else {

                TrainPlanUtilities.finishTrainingPlan(false,dialog,startCurrentPlan,null,idClientesHistoricoTreinosAtividadesGrupo,prefs,plano,mainActivity,trainingPlanUtilities);
            }
        } else {
            TrainPlanUtilities.finishTrainingPlan(false,null,startCurrentPlan,null,idClientesHistoricoTreinosAtividadesGrupo,prefs,plano,mainActivity,trainingPlanUtilities);
        }
    }

    /**
     * Sends finishTrainingPlanOfClientNew while a progress dialog shows. With
     * finishSpecificExercises, items flagged finishExerciseAutomatic are listed with their valid
     * records (a value that is neither empty nor "-", serie within series, non-zero group id), and
     * those records take the history group. Counter i adds the flagged items plus every record
     * already in the group. notFail = i > 0 decides whether the callback gets lastOpenPlan or
     * LoginUtilities.lastOpenPlan.
     */
    private static void finishTrainingPlan(Boolean finishSpecificExercises,final CustomFinishExerciseDialog dialog, final Boolean startCurrentPlan, final TrainingPlanInfo lastOpenPlan, final int idClientesHistoricoTreinosAtividadesGrupo, final SharedPreferences prefs, final String plano, final MainActivity mainActivity, final Interface trainingPlanUtilities){

        final ListaPlanoTreino listaPlanos = ListaPlanoTreino.getSingletonInstance();

        final LayoutUtilities.CustomProgressDialog progress = LayoutUtilities.CustomProgressDialog.getInstance();
        progress.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        final JSONObject request = new JSONObject();
        try {
            request.put("fk_idClientesHistoricoTreinosAtividadesGrupo", idClientesHistoricoTreinosAtividadesGrupo);
            request.put("fk_numSocio", prefs.getString("numSocio", "0"));
            request.put("id_planoTreino", listaPlanos.idPlanoTreino);
            request.put("plano", String.valueOf(plano));

            int i = 0;

            if(finishSpecificExercises){
                JSONArray listOfEvolution = new JSONArray();
                JSONArray listOfExercises = new JSONArray();
                for (SubPlanoTreino item : listaPlanos.receberListaExercicios(plano)) {
                    if(item.finishExerciseAutomatic){
                        int currentGroup = TrainPlanUtilities.getGroupId(item);
                        JSONObject exerciseItem = new JSONObject();
                        exerciseItem.put("sequencia", item.getSequencia());
                        exerciseItem.put("id_maqExercicio", item.getIdExercicio());
                        exerciseItem.put("fk_idClientesHistoricoTreinosAtividadesGrupo", idClientesHistoricoTreinosAtividadesGrupo);
                        listOfExercises.put(exerciseItem);

                        for (SubPlanoTreino.Record rec : item.getLastRecord()) {
                            // currentGroup here is getGroupId's value, so items of an unmatched
                            // class (0) send no records.
                            boolean saveRegist = !rec.registo.equals("") && !rec.registo.equals("-") && currentGroup != 0 && rec.serie <= item.series;
                            if (saveRegist) {
                                rec.fk_idClientesHistoricoTreinosAtividadesGrupo = idClientesHistoricoTreinosAtividadesGrupo;
                                JSONObject listItem = new JSONObject();
                                listItem.put("registo", rec.registo);
                                listItem.put("idExercicio", item.getIdExercicio());
                                listItem.put("fk_idRelacaoEvolucaoGruposTreino", rec.idRelacaoEvolucaoGruposTreino);
                                listItem.put("fk_numSocio", prefs.getString("numSocio", "0"));
                                listItem.put("serie", rec.serie);
                                listOfEvolution.put(listItem);
                            }
                        }
                        i++;
                    }
                }
                request.put("listOfEvolution", listOfEvolution);
                request.put("listOfExercises", listOfExercises);
            }

            for (SubPlanoTreino item : listaPlanos.receberListaExercicios(plano)) {
                for (SubPlanoTreino.Record rec : item.getLastRecord()) {
                    if (rec.fk_idClientesHistoricoTreinosAtividadesGrupo.equals(idClientesHistoricoTreinosAtividadesGrupo)) {
                        i++;
                    }
                }
            }

            final StringEntity entity = new StringEntity(request.toString(), "UTF-8");
            RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

            final CustomFinishExerciseDialog finalDialog = dialog;
            final LayoutUtilities.CustomProgressDialog customProgres = progress;
            final boolean notFail = i > 0;
            RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=finishTrainingPlanOfClientNew", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String responseStr = new String(response, StandardCharsets.UTF_8);
                    JSONObject serverResp;
                    try {
                        serverResp = new JSONObject(responseStr);
                        int success = Integer.parseInt(serverResp.getString("successFinishTrainingPlanOfClient"));
                        if (success == 1){

                            // Check for pending surveys after finishing the plan
                            OVGSurveyDialog surveyDialog = OVGSurveyDialog.getSingletonInstance(mainActivity);
                            // Looks for pending surveys with type 2 after each successful finish.
                            surveyDialog.checkForSurveys(2);

                            int idTrainingPlan = 0;
                            // Picks the plan after this one, wrapping to the first: with plans A,
                            // B, C, finishing C (index 2) opens A and finishing A opens B. A plan
                            // missing from the list has index −1 and opens the first.
                            if (listaPlanos.getNumberTrainingPlans.indexOf(plano) + 1 > listaPlanos.getNumberTrainingPlans.size() -1) {
                                idTrainingPlan = 0;
                            } else {
                                idTrainingPlan = listaPlanos.getNumberTrainingPlans.indexOf(plano) + 1;
                            }

                            listaPlanos.planoToOpen = listaPlanos.getNumberTrainingPlans.get(idTrainingPlan);
                            // Clears the open state: the plan leaves openPlans, its history id
                            // becomes 0 and its date null, and the old start date goes to the
                            // callback.
                            listaPlanos.openPlans.remove(plano);
                            listaPlanos.relOpenPlanIdHist.put(plano, 0);
                            Date date = listaPlanos.relOpenPlanDate.get(plano);
                            listaPlanos.relOpenPlanDate.put(plano, null);

                            if (serverResp.has("goalMessage")) {
                                MainActivity.goalMessage = serverResp.getString("goalMessage");
                            }
                            // On this path the progress dialog is not hidden here, unlike the
                            // failure branches.
                            if(notFail && surveyDialog != null) {
                                trainingPlanUtilities.finishTrainingPlanSucessProcess(serverResp,startCurrentPlan,lastOpenPlan,date);
                            }else {
                                trainingPlanUtilities.finishTrainingPlanSucessProcess(serverResp,startCurrentPlan,LoginUtilities.lastOpenPlan,date);
                            }
                        } else {
                            trainingPlanUtilities.finishTrainingPlanNotSucessProcess(serverResp.has("message") ? serverResp.getString("message") : mainActivity.getSafeString(R.string.no_comunication_message));
                            customProgres.hideProgress();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        trainingPlanUtilities.finishTrainingPlanNotSucessProcess(mainActivity.getSafeString(R.string.no_comunication_message));
                        customProgres.hideProgress();
                    }
                    if (finalDialog != null) finalDialog.hideDialog();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    trainingPlanUtilities.finishTrainingPlanNotSucessProcess(mainActivity.getSafeString(R.string.no_comunication_message));
                    if (finalDialog != null) finalDialog.hideDialog();
                    customProgres.hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the server that the plan's message was read. On a success flag of 1 with totalUnread,
     * MainActivity.numTrainPlan is updated and updateNumTrainPlan refreshes the count; every other
     * outcome is ignored.
     */
    public static void setTrainingPlanMessageAsReaded(Activity mainActivity, Integer clientID, Integer exileID){

        JSONObject arguments = new JSONObject();
        try {
            arguments.put("fk_numSocio", clientID);
            arguments.put("fk_idPlanoTreino", exileID);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        StringEntity entity = new StringEntity(arguments.toString(),"UTF-8");
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=setTrainingPlanMessageAsReaded", entity,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {

                String resp = new String(arg2, StandardCharsets.UTF_8);
                JSONObject json;

                try {
                    json = new JSONObject(resp);
                    int success = Integer.parseInt(json.getString("successSetTrainingPlanMessageAsReaded"));
                    if (success == 1) {

                        if (!json.has("totalUnread")) return;

                        try {
                            MainActivity.numTrainPlan = Integer.parseInt(json.getString("totalUnread"));
                            MainActivity.updateNumTrainPlan();
                        } catch (Exception e) {
                            return;
                        }
                    } else {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            @Override
            public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                return;
            }
        });
    }

    /**
     * Fills the muscle-group panel. The base front and back body images load first. Agonist names
     * are then joined with "; " (A then B gives "A; B"), and each adds an overlay through
     * getAGMuscleView. Synergists stay hidden unless at least one exists, and each adds its own
     * overlay. Text is appended to whatever the views already hold, so callers must clear them
     * first. Overlays are also added to layouts.
     */
    public static void setGMLayout(MainActivity mainActivity,SubPlanoTreino items, TextView agonistTextView, TextView synergistTextView, ImageView anterior,ImageView posterior, ArrayList<LinearLayout> layouts,RelativeLayout relativeLayout) {

        RequestOptions options = new RequestOptions()
                .fitCenter();
        String url = "https://cdn.gymapp.example/media/genericInfo/exercises/base_anterior.png";
        LayoutUtilities.loadImageWithGlide(mainActivity,R.drawable.transparent, url, anterior, options);
        url = "https://cdn.gymapp.example/media/genericInfo/exercises/base_posterior.png";
        LayoutUtilities.loadImageWithGlide(mainActivity,R.drawable.transparent, url, posterior, options);

        LayoutUtilities.setLeftDrawable(mainActivity, agonistTextView, R.drawable.blackball, 20);
        for (SubPlanoTreino.GrupoMuscular item : items.grupoMusculares) {
            if (item.tag.equals("agonist")) {
                if (agonistTextView.getText().toString().equals("")) {
                    agonistTextView.setText(item.descricao);
                } else {
                    agonistTextView.setText(agonistTextView.getText().toString() + "; " + item.descricao);
                }
                getAGMuscleView(mainActivity, layouts, relativeLayout,  item.idGruposMusculares);
            }
        }

        synergistTextView.setVisibility(View.GONE);
        for (SubPlanoTreino.GrupoMuscular item : items.grupoMusculares) {

            if (item.tag.equals("synergist")) {
                synergistTextView.setVisibility(View.VISIBLE);
                if (synergistTextView.getText().toString().equals("")) {
                    synergistTextView.setText(item.descricao);
                } else {
                    synergistTextView.setText(synergistTextView.getText().toString() + "; " + item.descricao);
                }

                // This is set inside the loop, so it is applied once per synergist.
                LayoutUtilities.setLeftDrawable(mainActivity, synergistTextView, R.drawable.blackball_2, 20);
                getSGMuscleView(mainActivity, layouts, relativeLayout,  item.idGruposMusculares);
            }
        }
    }

    /**
     * Adds a synergist overlay for muscle id caseID: a horizontal layout stretched over
     * linearLayoutGM2's bounds, holding front and back images side by side at equal weight. The
     * layout goes into both layouts and relativeLayout, and any error is swallowed.
     */
    public static void getSGMuscleView(MainActivity mainActivity, ArrayList<LinearLayout> layouts, RelativeLayout relativeLayout, int caseID) {

        try {
            String urlAnterior = "https://cdn.gymapp.example/media/genericInfo/exercises/sinergistas/anterior/" + caseID + ".png";
            String urlPosterior = "https://cdn.gymapp.example/media/genericInfo/exercises/sinergistas/posterior/" + caseID + ".png";

            final LinearLayout tempLinearLayout = new LinearLayout(mainActivity);
            RelativeLayout.LayoutParams lP1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // These rules pin the overlay to linearLayoutGM2's edges, so that view must be inside
            // relativeLayout.
            lP1.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.linearLayoutGM2);
            lP1.addRule(RelativeLayout.ALIGN_TOP, R.id.linearLayoutGM2);
            lP1.addRule(RelativeLayout.ALIGN_START, R.id.linearLayoutGM2);
            lP1.addRule(RelativeLayout.ALIGN_END, R.id.linearLayoutGM2);
            tempLinearLayout.setLayoutParams(lP1);
            tempLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams lP2 = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Width 0 with weight 1 on both images splits the row into equal halves.
            lP2.weight = 1;

            final ImageView anteriorView = new ImageView(mainActivity);
            anteriorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            anteriorView.setLayoutParams(lP2);

            final ImageView posteriorView = new ImageView(mainActivity);
            posteriorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            posteriorView.setLayoutParams(lP2);

            RequestOptions options = new RequestOptions()
                    .fitCenter();


            LayoutUtilities.loadImageWithGlide(mainActivity,R.drawable.transparent, urlAnterior, anteriorView, options);
            LayoutUtilities.loadImageWithGlide(mainActivity,R.drawable.transparent, urlPosterior, posteriorView, options);

            tempLinearLayout.addView(anteriorView);
            tempLinearLayout.addView(posteriorView);
            layouts.add(tempLinearLayout);
            relativeLayout.addView(tempLinearLayout);
        } catch (Exception e) {

        }
    }

    /**
     * Builds the same overlay as getSGMuscleView, loading the agonist images for caseID instead.
     */
    public static void getAGMuscleView(MainActivity mainActivity, ArrayList<LinearLayout> layouts, RelativeLayout relativeLayout, int caseID) {

        try {
            String urlAnterior = "https://cdn.gymapp.example/media/genericInfo/exercises/agonistas/anterior/" + caseID + ".png";
            String urlPosterior = "https://cdn.gymapp.example/media/genericInfo/exercises/agonistas/posterior/" + caseID + ".png";

            final LinearLayout tempLinearLayout = new LinearLayout(mainActivity);
            RelativeLayout.LayoutParams lP1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lP1.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.linearLayoutGM2);
            lP1.addRule(RelativeLayout.ALIGN_TOP, R.id.linearLayoutGM2);
            lP1.addRule(RelativeLayout.ALIGN_START, R.id.linearLayoutGM2);
            lP1.addRule(RelativeLayout.ALIGN_END, R.id.linearLayoutGM2);
            tempLinearLayout.setLayoutParams(lP1);
            tempLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams lP2 = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lP2.weight = 1;

            RequestOptions options = new RequestOptions()
                    .fitCenter();

            final ImageView anteriorView = new ImageView(mainActivity);
            anteriorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            anteriorView.setLayoutParams(lP2);
            LayoutUtilities.loadImageWithGlide(mainActivity,R.drawable.transparent, urlAnterior, anteriorView, options);


            final ImageView posteriorView = new ImageView(mainActivity);
            posteriorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            posteriorView.setLayoutParams(lP2);
            LayoutUtilities.loadImageWithGlide(mainActivity,R.drawable.transparent, urlPosterior, posteriorView, options);

            tempLinearLayout.addView(anteriorView);
            tempLinearLayout.addView(posteriorView);
            layouts.add(tempLinearLayout);
            relativeLayout.addView(tempLinearLayout);
        } catch (Exception e) {

        }
    }

    /**
     * Hides the soft keyboard for the window that holds view.
     */
    private static void hideKeyBoard(MainActivity mainActivity, View view) {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Holds the memorize checkbox state of the finish dialog. It starts false, so a choice is
     * stored only when the box was ticked.
     */
    private static class TrainPlanMemorizeAnswer implements LayoutUtilities.CustomDialogInterface {

        MainActivity mainActivity;
        Boolean memorize = false;

        public TrainPlanMemorizeAnswer(MainActivity mainActivity){
            this.mainActivity = mainActivity;
        }
        @Override
        public void checkBoxChanged(boolean isChecked) {
            memorize = isChecked;
        }
    }
}
