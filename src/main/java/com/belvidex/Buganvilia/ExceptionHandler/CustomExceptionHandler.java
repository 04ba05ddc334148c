/*
 * Handles uncaught exceptions: it reads the stored user number, builds a report of language, time,
 * SDK level, app version, user, messages and stack trace, and titles it with the top stack frame.
 * The report is posted as JSON with fixed labels to a server endpoint. After a short pause the
 * crash is always passed to the handler that was the default when this object was built, so normal
 * termination still happens. No report is sent when no number is stored, when it equals one fixed
 * value, or when the title contains one given method name.
 */
package com.belvidex.Buganvilia.ExceptionHandler;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.Buganvilia.library.Constants;
import com.belvidex.Buganvilia.library.RestClient;
import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured in the constructor, so the instance must be built before it is set as the default
     * handler; built afterwards, it would capture an instance of this class instead of the system
     * handler.
     */
    private final Thread.UncaughtExceptionHandler defaultUEH;
    Application application;


    public CustomExceptionHandler(Application application) {
        this.application = application;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @SuppressLint("SimpleDateFormat")
    public void uncaughtException(Thread t, Throwable e) {


        String username = "";

        // If preferences cannot be read, username stays empty, and the check below then skips
        // reporting.
        try
        {
            SharedPreferences settings = application.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            username = settings.getString("numSocio", "");
        }
        catch (Exception err1)
        {

        }
        // Both cases hand the crash straight to the saved handler, with no report and no network
        // call.
        if (username.equals("14000000") || username.equals(""))
        {
            defaultUEH.uncaughtException(t, e);
            return;
        }

        try
        {
            // Kept as the reported version when the package lookup fails.
            String versionCode = "Desconhecida";
            try {
                versionCode = "" + application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e1) {
            }
            StringBuilder title = new StringBuilder();
            StackTraceElement[] arr = e.getStackTrace();
            if (arr.length > 0)
            {
                StackTraceElement report = arr[0];
                title.append(".").append(report.getClassName()).append(".").append(report.getMethodName()).append(".").append(report.getLineNumber());
            }
            // printStackTrace writes into the StringWriter, so the full trace, including causes,
            // ends up as one string.
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            StringBuilder message = new StringBuilder();
            message.append("Idioma: \n").append(RestClient.lang)
                    .append("\n-------------------------------------------------\n").append("Hora do Crash: \n");
            Date now = new Date();
            message.append(new SimpleDateFormat("yyyy-MM-dd HH:mm", VirtualGymMainLoginActivity.getMyLocale()).format(now))
                    .append("\n-------------------------------------------------\n").append("Versão do SDK: \n")
                    .append(Build.VERSION.SDK_INT).append("\n-------------------------------------------------\n").append("Versão da App: \n").
                    append(versionCode)
                    .append("\n-------------------------------------------------\n").append("Número de funcionário: \n")
                    .append(username).append("\n-------------------------------------------------\n").append("Mensagem: \n")
                    .append(e.getMessage()).append("\n-------------------------------------------------\n").append("Mensagem2: \n")
                    .append(e.getLocalizedMessage()).append("\n-------------------------------------------------\n").append("StackTrace: \n")
                    .append(stacktrace).append("\n-------------------------------------------------\n");

            // Matched anywhere in the title, so the method name alone suppresses the report
            // whatever class it belongs to.
            if (title.toString().contains("resetCancelNextUpFlag"))
            {
                defaultUEH.uncaughtException(t, e);
                return;
            }
            JSONObject params = new JSONObject();
            params.put("title", title);
            params.put("message", message);
            JSONArray labels = new JSONArray();
            labels.put("Crash_Report");
            labels.put("Android");
            labels.put("Clients");
            params.put("labels", labels);
            // UTF-8 keeps the Portuguese characters in the section headings intact in the request
            // body.
            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
            if (Looper.myLooper() == null) Looper.prepare(); // a worker thread: loopj's handlers need a looper
            // The post is asynchronous and both callbacks are empty, so the result is ignored and
            // nothing here waits for the response.
            RestClient.postJson(application.getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=sendCrashingErrorToJira", entity, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        }
        catch (Exception e2)
        {
            // Any failure while building or sending the report is only printed, and control still
            // reaches the saved handler below.
            e2.printStackTrace();
        }
        Log.d("RESTCLIENT", "uncaughtException: ");
        try {
            // The half-second pause gives the asynchronous request a chance to go out before the
            // default handler ends the process; nothing here ensures that it completes.
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // Delegating last keeps the platform's normal crash behaviour after a report attempt.
        defaultUEH.uncaughtException(t, e);
    }

}
