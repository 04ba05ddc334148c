package com.belvidex.Buganvilia;

import android.app.Application;
import android.os.Bundle;

import com.belvidex.Buganvilia.ExceptionHandler.CustomExceptionHandler;

public class BelviDex extends Application {

    public static BelviDex belviDex;

    // o login já foi feito nesta execução da aplicação
    public boolean loginDone = false;
    // extras de uma notificação aberta antes do login, tratados pela MainActivity depois dele
    public Bundle savedExtras;

    @Override
    public void onCreate() {
        super.onCreate();
        belviDex = this;
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
    }
}
