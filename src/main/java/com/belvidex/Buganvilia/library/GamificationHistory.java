package com.belvidex.Buganvilia.library;

import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class GamificationHistory implements Comparable<GamificationHistory> {
    public int id, tipo, numeroPontos = 0, numeroPontosExpirados = 0, idResgatePremiosSocio = 0;
    public String data, descricao, descricaLonga, infoExtra;
    public int fk_idStatusPremios;
    public int fk_idTipoLevantamento;

    public GamificationHistory(int id, int tipo, String data, String infoExtra, String descricao, int numeroPontos) {
        this.fk_idStatusPremios = 0;
        this.fk_idTipoLevantamento = 0;
        this.id = id;
        this.tipo = tipo;
        this.data = data;
        this.infoExtra = infoExtra;
        this.descricao = descricao;
        this.numeroPontos = numeroPontos;
    }

    public void setDescricaLonga(String descricaLonga) {
        this.descricaLonga = descricaLonga;
    }

    public void setFk_idStatusPremios(int fk_idStatusPremios) {
        this.fk_idStatusPremios = fk_idStatusPremios;
    }

    public void setFk_idTipoLevantamento(int fk_idTipoLevantamento) {
        this.fk_idTipoLevantamento = fk_idTipoLevantamento;
    }

    // Ordena do mais recente para o mais antigo
    @Override
    public int compareTo(GamificationHistory compareObject) {
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        boolean firstDateIsBeforeSecondDate;
        if (this.data == null || compareObject.data == null) {
            return 0;
        } else {
            try {
                firstDateIsBeforeSecondDate = formato.parse(this.data).before(formato.parse(compareObject.data));
            } catch (ParseException ex) {
                return 0;
            }
            if (firstDateIsBeforeSecondDate) {
                return 1;
            } else {
                return -1;
            }
        }
    }

}
