/*
 * Holds global static menu state: the display text for each known menu entry, lists that control
 * which entries show, extra menu entries with their links and icons, and QR code data. updateTitle
 * fills the titles by matching a key string, and getIconsByTitle later maps a display title back
 * to drawable ids, so titles must be set before icons are looked up. Because everything is static,
 * the values are shared across the whole process and last until overwritten.
 */
package com.belvidex.Buganvilia.library;

import android.content.Context;

import com.belvidex.Buganvilia.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MenuTitles - Classe que contém os títulos do Menu
 */
public class MenuTitles {

    // Controlam a visibilidade de alguns itens do menu
    public static ArrayList<String> menuToShow = new ArrayList<>();
    public static ArrayList<Integer> menuToShowFav = new ArrayList<>();
    public static ArrayList<Integer> menuToShowIds = new ArrayList<>();
    public static ArrayList<String> menuThatShowNps = new ArrayList<>();

    // Links externos dos itens extra do menu, por título
    public static HashMap<String, String> extraTitleLinks = new HashMap<>();
    // Icones
    public static HashMap<String, String> extraTitleIcon = new HashMap<>();

    // Títulos do menu
    public static String title_gamification;            // Gamification
    public static String title_Plano_Treino;            // Plano de Treino
    public static String title_marcacoes;              // Agenda
    public static String title_Metas;                   // Metas
    public static String title_Notifications;           // Notificacoes
    public static String title_Avaliacao_Fisica;        // Avaliação Física
    public static String title_Mapa_de_Aulas;           // Reservas
    public static String title_Mapa_de_Aulas_fav;       // Reserva favoritos
    public static String title_Lista_Suplementacao;     // Suplementação
    public static String title_Plano_Alimentar;         // Plano Alimentar
    public static String title_Lista_Compras;           // Compras
    public static String title_info_pt;                 // Informações
    public static String title_disp_pt;                 // Disponibilidade PT
    public static String title_inquiries;               // Inquéritos
    public static String title_Content;                 // Conteúdos
    public static String title_Content_Fav;             // Conteúdos favoritos
    public static String title_regists;                 // Registos
    public static String title_Sair;                    // Sair
    public static String title_Definições;              // Definições
    public static String title_ShareApp;                // Partilhar

    /**
     * Defaults to false; no method of this class reads or changes it or the two QR fields below.
     */
    public static boolean hasQrCode = false;

    public static String qrCodeLink = "";
    public static String qrCodeDesc = "";


    // Método to update títulos do menu
    public static void updateTitle(String titleName, String title, String extraLink, String extraIcon) {

        // titleName is a key that must exactly match one of the field names, accents included for
        // title_Definições; a null titleName throws NullPointerException. For a known key, only
        // the display text is stored and extraLink and extraIcon are ignored.
        if (titleName.equals("title_gamification")) {
            title_gamification = title;
        } else if (titleName.equals("title_Plano_Treino")) {
            title_Plano_Treino = title;
        } else if (titleName.equals("title_marcacoes")) {
            title_marcacoes = title;
        } else if (titleName.equals("title_Metas")) {
            title_Metas = title;
        } else if (titleName.equals("title_Notifications")) {
            title_Notifications = title;
        } else if (titleName.equals("title_Avaliacao_Fisica")) {
            title_Avaliacao_Fisica = title;
        } else if (titleName.equals("title_Mapa_de_Aulas")) {
            title_Mapa_de_Aulas = title;
        } else if (titleName.equals("title_Mapa_de_Aulas_fav")) {
            title_Mapa_de_Aulas_fav = title;
        } else if (titleName.equals("title_Lista_Suplementacao")) {
            title_Lista_Suplementacao = title;
        } else if (titleName.equals("title_Plano_Alimentar")) {
            title_Plano_Alimentar = title;
        } else if (titleName.equals("title_Lista_Compras")) {
            title_Lista_Compras = title;
        } else if (titleName.equals("title_info_pt")) {
            title_info_pt = title;
        } else if (titleName.equals("title_disp_pt")) {
            title_disp_pt = title;
        } else if (titleName.equals("title_inquiries")) {
            title_inquiries = title;
        } else if (titleName.equals("title_Definições")) {
            title_Definições = title;
        } else if (titleName.equals("title_Sair")) {
            title_Sair = title;
        } else if (titleName.equals("title_Content")) {
            title_Content = title;
        } else if (titleName.equals("title_Content_Fav")) {
            title_Content_Fav = title;
        } else if (titleName.equals("title_ShareApp")) {
            title_ShareApp = title;
        } else if (titleName.equals("title_regists")) {
            title_regists = title;
        } else {

            // Any unknown key is treated as an extra menu entry, and the display title itself
            // becomes the map key. So two extras with the same title keep only the last link and
            // icon. For example, updateTitle("x", "Loja", link, "shop") stores Loja -> link and
            // Loja -> shop and sets no title field.
            extraTitleLinks.put(title, extraLink);
            extraTitleIcon.put(title, extraIcon);
        }
    }



    /**
     * Looks up icons by display title, not by key, testing it against each stored title in turn.
     * The first match wins, so if two keys were given the same text, the earlier branch decides.
     */
    public static int[] getIconsByTitle(Context context, String title) {
        // returns the vector of icons (menu, active, disabled);
        int[] icons = new int[4];

        // equals with a null argument is false, so a title field that was never set simply does
        // not match; a null title argument throws NullPointerException.
        if (title.equals(title_Plano_Treino)) {
            icons[0] = R.drawable.train_plan_menu;
            icons[1] = R.drawable.train_plan;
            icons[2] = R.drawable.train_plan_ina;
            return icons;
        } else if (title.equals(title_Metas)) {
            icons[0] = R.drawable.goal_menu;
            icons[1] = R.drawable.goal;
            icons[2] = R.drawable.goal_ina;
            return icons;
        } else if (title.equals(title_Notifications)) {
            icons[0] = R.drawable.notifications_menu;
            icons[1] = R.drawable.notification;
            icons[2] = R.drawable.notification_ina;
            return icons;
        } else if (title.equals(title_Avaliacao_Fisica)) {
            icons[0] = R.drawable.avf_menu;
            icons[1] = R.drawable.avf;
            icons[2] = R.drawable.avf_ina;
            return icons;
        } else if (title.equals(MenuTitles.title_marcacoes)) {
            icons[0] = R.drawable.calendar_menu;
            icons[1] = R.drawable.calendar;
            icons[2] = R.drawable.calendar_ina;
            return icons;
        } else if (title.equals(title_Mapa_de_Aulas)) {
            icons[0] = R.drawable.reserves_menu;
            icons[1] = R.drawable.reserves;
            icons[2] = R.drawable.reserves_ina;

            return icons;
        } else if (title.equals(title_Lista_Suplementacao)) {
            icons[0] = R.drawable.suplementation_menu;
            icons[1] = R.drawable.suplementation;
            icons[2] = R.drawable.suplementation_ina;
            return icons;

        } else if (title.equals(title_Plano_Alimentar)) {
            icons[0] = R.drawable.foodplan_menu;
            icons[1] = R.drawable.foodplan;
            icons[2] = R.drawable.foodplan_ina;
            return icons;

        } else if (title.equals(title_Lista_Compras)) {
            icons[0] = R.drawable.recipe_menu;
            icons[1] = R.drawable.recipe;
            icons[2] = R.drawable.recipe_ina;
            return icons;

        } else if (title.equals(title_info_pt)) {
            icons[0] = R.drawable.extras_menu;
            icons[1] = R.drawable.extras;
            icons[2] = R.drawable.extras_ina;
            return icons;

        } else if (title.equals(title_Content)) {
            icons[0] = R.drawable.contents_menu;
            icons[1] = R.drawable.content;
            icons[2] = R.drawable.content_ina;
            return icons;

        } else if (title.equals(title_ShareApp)) {
            icons[0] = R.drawable.app_share_menu;
            icons[1] = R.drawable.app_share;
            icons[2] = R.drawable.app_share_ina;
            return icons;

        } else if (title.equals(title_regists)) {
            icons[0] = R.drawable.reg_menu;
            icons[1] = R.drawable.reg;
            icons[2] = R.drawable.reg_ina;
            return icons;

        } else if (title.equals(title_disp_pt)) {
            icons[0] = R.drawable.disp_menu;
            icons[1] = R.drawable.disp;
            icons[2] = R.drawable.disp_ina;
            return icons;

        } else if (title.equals(title_inquiries)) {
            icons[0] = R.drawable.inquiry_menu;
            icons[1] = R.drawable.inquiry;
            icons[2] = R.drawable.inquiry_ina;
            return icons;

        } else if (extraTitleLinks.containsKey(title)) {
            String iconName = extraTitleIcon.get(title);
            icons[0] = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            icons[1] = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            icons[2] = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
            return icons;

        } else {

            // Any other title gets the training plan icons. This includes gamification, the two
            // favourites entries, exit and settings, which have no branch above.
            icons[0] = R.drawable.train_plan_menu;
            icons[1] = R.drawable.train_plan;
            icons[2] = R.drawable.train_plan_ina;
            return icons;
        }
    }


}
