package com.belvidex.Buganvilia.library;

public class Constants {

    // Endereço do servidor da API do ginásio: a definição "buganvilia.server" (propriedade do sistema) aponta para esta máquina
    public static String BASE_URL = System.getProperty("buganvilia.server", "http://localhost:8989/");

    /**
     * The display name, also passed to the share template and used as the share subject.
     */
    public static final String GYM_NAME = "Buganvilia";
    public static final String GYM_NAME_SHORT = "Buganvilia";
    public static final String AMAZON_GYM_NAME = "buganvilia";

    // Imagens servidas a partir do mesmo servidor
    public static String AMAZON_IMAGES_URL = BASE_URL + "images/";
    /**
     * These are concatenated once, when the class loads. A later change to BASE_URL or
     * AMAZON_IMAGES_URL does not reach them.
     */
    public static String AMAZON_USER_IMAGES_URL = AMAZON_IMAGES_URL + "users/";
    public static String AMAZON_USER_IMAGES_URL_PROF = AMAZON_IMAGES_URL + "prof/";
    public static String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = AMAZON_IMAGES_URL + "groupClasses/";
}
