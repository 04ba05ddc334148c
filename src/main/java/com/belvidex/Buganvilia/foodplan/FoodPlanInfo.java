/*
 * Holds one food plan's id, description, dates, nickname, notes and read/edit counters, builds its
 * display title from string resources, and keeps a class-wide map from plan id to a drawable and a
 * thumbnail resource id. The two image maps and the counter are static. Every plan shown in the
 * process therefore shares one rotation of images, and a plan keeps the image it first got until
 * the process ends.
 */
package com.belvidex.Buganvilia.foodplan;

import com.belvidex.Buganvilia.R;
import com.belvidex.Buganvilia.navigationdrawer.MainActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

public class FoodPlanInfo implements Serializable {

    int atual, lido, editado;
    String number;
    public String message;
    /**
     * The flags start false, and setExpired can replace expired with any Boolean passed in, null
     * included.
     */
    Boolean insertCurrentLabel = false, insertActiveLabel = false, insertDeActiveLabel = false, expired = false;

    public static HashMap<Integer, Integer> img = new HashMap<>();
    public static HashMap<Integer, Integer> imgThumb = new HashMap<>();
    static Integer lastImg = 0;
    Integer idPlanoAlimentar;
    String descricao, dataInicio, dataFim, nickname, obs;

    public FoodPlanInfo() {
        this.atual = 0;
        this.lido = 0;
        this.editado = 0;
        this.number = "0";
        this.message = "";
    }

    public FoodPlanInfo(int idPlanoAlimentar, String descricao, String dataInicio, String dataFim, String nickname, String obs, int atual, int lido, int editado, String number) {
        this.atual = 0;
        this.lido = 0;
        this.editado = 0;
        this.number = "0";
        this.message = "";
        this.idPlanoAlimentar = idPlanoAlimentar;
        this.descricao = descricao;
        this.dataInicio = dataInicio;
        this.dataFim = dataFim;
        this.nickname = nickname;
        this.obs = obs;
        this.atual = atual;
        this.lido = lido;
        this.editado = editado;
        this.number = number;
    }

    /**
     * Returns this so the call can be chained straight after construction.
     */
    public FoodPlanInfo setExpired(Boolean expired) {
        this.expired = expired;
        return this;
    }

    public Integer  getIdPlanoAlimentar() {
        return idPlanoAlimentar;
    }

    /**
     * With a real description, the title is the numbered label, then a separator unless the
     * description is only spaces, then the description. With an empty or literal "null"
     * description, only the other numbered label is used. withoutNumber drops the number part, so
     * an empty description with withoutNumber true yields an empty string.
     */
    public String getFoodPlanTitle(MainActivity mc, Boolean withoutNumber) {
        StringBuilder label = new StringBuilder();
        if (!descricao.equals("") && !descricao.equals("null") ) {
            if (!withoutNumber) {
                label.append(String.format(mc.getSafeString(R.string.numero_esquema_sem_label), number));
                if (!descricao.replace(" ", "").equals("")) {
                    label.append("  |  ");
                }
            }
            label.append(descricao);
        } else {
            if (!withoutNumber) {
                label.append(String.format(mc.getSafeString(R.string.edit_train_plan_4),  number));
            }
        }
        return label.toString();
    }


    // Cycles through the drawables pa_1..pa_9 (and their thumbnails) for plans not seen yet
    public static void associateImagetoFoodPlan(Integer idPlanoAlimentar, MainActivity mc) {
        try {
            // Only ids not seen yet advance the counter, so repeated calls for the same plan keep
            // its first image.
            if (!img.containsKey(idPlanoAlimentar)) {
                // The counter runs 1 to 9 and wraps: the plan after pa_9 makes it 10, which resets
                // to 1.
                lastImg++;
                if (lastImg > 9) {
                    lastImg = 1;
                }

                // getIdentifier returns 0 when no drawable of that name exists, and that 0 is
                // stored as is. If mc is null, the counter has already advanced when the exception
                // is swallowed, and nothing is stored.
                int resId = Objects.requireNonNull(mc).getResources().getIdentifier("pa_" + lastImg, "drawable", mc.getPackageName());
                img.put(idPlanoAlimentar, resId);

                resId = Objects.requireNonNull(mc).getResources().getIdentifier("pa_thumb_" + lastImg, "drawable", mc.getPackageName());
                imgThumb.put(idPlanoAlimentar, resId);
            }
        } catch (Exception ignored) {

        }

    }


}
