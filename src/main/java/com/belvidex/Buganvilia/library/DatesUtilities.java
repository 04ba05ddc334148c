/*
 * Converts dates stored as yyyy-MM-dd text into a display form with the day, the full month name
 * and the year, in the locale returned by VirtualGymMainLoginActivity.getMyLocale. The three
 * formatters are static and created lazily on first use, so a locale change after that does not
 * affect them.
 */
package com.belvidex.Buganvilia.library;

import com.belvidex.Buganvilia.login.VirtualGymMainLoginActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatesUtilities
{
    private static SimpleDateFormat simpleDateFormatDateDataBase;//Base de dados
    private static SimpleDateFormat simpleDateFormatDateDisplayExt;//Usado para apresentar a data ao usuario
    private static SimpleDateFormat simpleDateFormatDateDisplayExt2;//Usado para apresentar a data ao usuario

    private static void setDateFormats()
    {
        if(simpleDateFormatDateDataBase == null)
        {
            simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.getMyLocale());
        }

        if(simpleDateFormatDateDisplayExt == null)
        {
            simpleDateFormatDateDisplayExt = new SimpleDateFormat("dd MMMM yyyy", VirtualGymMainLoginActivity.getMyLocale());
        }

        if(simpleDateFormatDateDisplayExt2 == null)
        {
            simpleDateFormatDateDisplayExt2 = new SimpleDateFormat("dd MMMM yyyy", VirtualGymMainLoginActivity.getMyLocale());
        }
    }

    /**
     * Returns the input unchanged when it cannot be parsed as yyyy-MM-dd, including null input,
     * because every exception is swallowed.
     */
    public static String convertDateToExt(String data)
    {
        setDateFormats();

        String result = data;

        try
        {
            Date dataExt = simpleDateFormatDateDataBase.parse(data);
            result = simpleDateFormatDateDisplayExt.format(dataExt);
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * Uses the second display formatter, which has the same "dd MMMM yyyy" pattern, with the same
     * fallback to the unchanged input.
     */
    public static String convertDateToExt2(String data)
    {
        setDateFormats();

        String result = data;

        try
        {
            Date dataExt = simpleDateFormatDateDataBase.parse(data);
            result = simpleDateFormatDateDisplayExt2.format(dataExt);
        }
        catch (Exception e)
        {
        }

        return result;
    }
}
