/*
 * Holds one entry of a member's points history and orders entries by date. The constructor sets
 * the core fields and zeroes the two foreign-key ids. The long description and those ids are set
 * afterwards through setters. Sorting parses each data string as yyyy-MM-dd with the locale from
 * VirtualGymMainLoginActivity and puts the newest first.
 */
package com.belvidex.Buganvilia.library;

import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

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
        Date firstDate = parseData(formato, this.data);
        Date secondDate = parseData(formato, compareObject.data);
        if (firstDate == null || secondDate == null) {
            // Entries with a null or unparseable date go after dated ones: a missing date on this
            // side gives 1 - 0 = 1 (this sorts later), a missing date on the other side gives 0 -
            // 1 = -1, and both missing give 0.
            return (firstDate == null ? 1 : 0) - (secondDate == null ? 1 : 0);
        } else {
            // The arguments are swapped, so a later day compares lower and is placed ahead of an
            // earlier one.
            return secondDate.compareTo(firstDate);
        }
    }

    /**
     * Returns null instead of throwing for a missing or malformed date, so compareTo treats both
     * cases alike.
     */
    private static Date parseData(SimpleDateFormat formato, String data) {
        if (data == null) {
            return null;
        }
        try {
            return formato.parse(data);
        } catch (ParseException ex) {
            return null;
        }
    }

}
