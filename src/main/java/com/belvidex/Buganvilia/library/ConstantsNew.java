package com.belvidex.Buganvilia.library;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ConstantsNew {

    // 0: reserva; 1: pré-reserva (vem do servidor com o mapa de aulas)
    public static int modoPreReserva = 0;

    public static final int groupClassVersion = 1;
    public static final int trainPlanVersion = 1;

    /**
     * These static fields are shared across the whole process and keep their values between
     * screens.
     */
    public static String identificadorProzizNovo = "null";
    public static String serchPattern = "";

    /**
     * Fixed when this class loads, from the values Constants holds at that moment.
     */
    public static final String URL_INQUIRY = Constants.BASE_URL + "inquiry/";
    public static final String AWS_AMAZON_RECIPES = Constants.AMAZON_IMAGES_URL + "recipes/";

    public static ArrayList<String> WEEK_DAYS = new ArrayList<>();
    public static HashMap<String, Integer> WEEK_DAYS_ID = new HashMap<>();

    public static boolean canMediaFullScreenOpen = true;
    public static ArrayList<Boolean> isDownloadingList = new ArrayList<>();
    public static ArrayList<DownloadMediaToCacheTask> DOWNLOAD_MEDIA_TO_CACHE_TASK_ARRAY_LIST = new ArrayList<>();

    // Operações do utilizador registadas no servidor (addUserOperation)
    public static final int LOGIN_ACCESS = 1;
    public static final int TRAINING_PLAN_ACCESS = 2;
    public static final int FOOD_PLAN_ACCESS = 3;
    public static final int GROUP_CLASSES_ACCESS = 4;
    public static final int OTHER_RESERVES_ACCESS = 5;
    public static final int PHYS_EVAL_ACCESS = 6;
    public static final int SCHEDULE_ACCESS = 7;
    public static final int NOTIFICATION_ACCESS = 8;
    public static final int GERAL_ACCESS = 9;

    // tipo 1: a data de início de um período, tipo 2: a de fim; qualquer delas pertence ao intervalo [ini, fin]
    public static boolean checkIfDateIsBetweenDates(Date date, Date ini, Date fin, int tipo) {
        // The bounds are inclusive. All three dates must be non-null, or before/after throws.
        return !date.before(ini) && !date.after(fin);
    }
}
