/*
 * Keeps a home-screen widget showing how much of a mobile data allowance is left and how long the
 * billing period still runs. onUpdate first fills every widget from values cached in
 * SharedPreferences, then starts a background thread that fetches three pages in turn from a
 * configurable server, passing the cookies collected so far into each next request. The thread
 * cuts the used amount, the contract amount and the billing interval out of the last page with
 * getBetween, converts them through getUnit, getValue and calculate, and writes them back to the
 * same preferences, so the widget shows them only at the next onUpdate. The instance fields are
 * shared by onUpdate, the thread and the helpers, and getBetween needs htmlString, which the third
 * request sets.
 */
package de.calmenix.mobildaten;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Implementation of App Widget functionality.
 */
public class Widget extends AppWidgetProvider {

    /**
     * Body of the third page, with every line break turned into '\r'; getBetween reads only this
     * field, so it stays null until the third request has finished.
     */
    private String htmlString;

    /**
     * Amounts as cut from the page, a number with a comma decimal, one space and a two-letter
     * unit, which getUnit and getValue rely on.
     */
    private String usedRaw = "0 MB";
    private String contractRaw = "0 GB";
    private String timeintervalRaw = "";

    /**
     * The used amount in each of the three units, filled by calculate from the parsed number and
     * its original unit.
     */
    private Double usedValueMB = 0.0;
    private Double usedValueGB = 0.0;
    private Double usedValueKB = 0.0;
    private String usedOriginalUnit = "MB";

    private Double contractValueMB = 0.0;
    private Double contractValueGB = 0.0;
    private Double contractValueKB = 0.0;
    private String contractOriginalUnit = "GB";

    /**
     * Contract minus used, per unit; these go negative once usage exceeds the contract.
     */
    private Double availableValueMB = 0.0;
    private Double availableValueGB = 0.0;
    private Double availableValueKB = 0.0;

    /**
     * Share of the contract still available, 0 to 1; the thread raises negative values to 0 before
     * it is stored.
     */
    private Double relTime = 0.0;
    private Double relUsed = 0.0;
    private Double relAvailable = 0.0;
    private Double relPrognose = 0.0;

    /**
     * Epoch milliseconds of the last successful fetch, stored as a Double because every value goes
     * into the preferences as a string.
     */
    private Double lastModified = 0.0;
    private String lastModifiedString = "";

    /**
     * Rendered texts for the two progress labels, built by generateProgressString and
     * generateProgressString2.
     */
    private Spanned text1;
    private Spanned text2;

    /**
     * Pushes the bare layout as a partial update, which sets no text or progress values and so
     * keeps those that onUpdate set.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {


        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        System.out.println("ON UPDATE");

        // CHECK IF DATA EXISTS AND PRINT TO WIDGET
        SharedPreferences sharedPrefs = context
                .getSharedPreferences(
                        "de.calmenix.mobildaten", Context.MODE_PRIVATE);
        // The defaults apply before any fetch has succeeded; an empty interval makes
        // generateProgressString2 return empty text.
        usedRaw = sharedPrefs.getString("usedRaw", "0 GB");
        contractRaw = sharedPrefs.getString("contractRaw", "0 GB");
        timeintervalRaw = sharedPrefs.getString("timeintervalRaw", "");

        // Each number was stored with Double.toString, so Double.valueOf reads it back unchanged.
        usedValueMB = Double.valueOf(sharedPrefs.getString("usedValueMB", "0.0"));
        usedValueGB = Double.valueOf(sharedPrefs.getString("usedValueGB", "0.0"));
        usedValueKB = Double.valueOf(sharedPrefs.getString("usedValueKB", "0.0"));
        usedOriginalUnit = sharedPrefs.getString("usedOriginalUnit", "GB");

        contractValueMB = Double.valueOf(sharedPrefs.getString("contractValueMB", "0.0"));
        contractValueGB = Double.valueOf(sharedPrefs.getString("contractValueGB", "0.0"));
        contractValueKB = Double.valueOf(sharedPrefs.getString("contractValueKB", "0.0"));
        contractOriginalUnit = sharedPrefs.getString("contractOriginalUnit", "GB");

        availableValueMB = Double.valueOf(sharedPrefs.getString("availableValueMB", "0.0"));
        availableValueGB = Double.valueOf(sharedPrefs.getString("availableValueGB", "0.0"));
        availableValueKB = Double.valueOf(sharedPrefs.getString("availableValueKB", "0.0"));

        relAvailable = Double.valueOf(sharedPrefs.getString("relAvailable", "0.0"));
        lastModified = Double.valueOf(sharedPrefs.getString("lastModified", "0.0"));

        // With the defaults all available values are 0.0, so this reads "0,00 KB verfügbar",
        // because both the GB and the MB value are below 1.
        text1 = generateProgressString(availableValueGB, availableValueMB, availableValueKB);
        text2 = generateProgressString2(contractRaw, timeintervalRaw);

        // Uses the lastModified just read; with the default 0.0 the label shows the epoch start in
        // GMT+1.
        lastModifiedString = generateLastModifiedString();

        // Every widget instance gets the same cached texts and progress, since the data is not
        // tied to a widget id.
        for (int i = 0; i < appWidgetIds.length; i++) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            views.setTextViewText(R.id.progressLabel1, text1);
            views.setTextViewText(R.id.progressLabel2, text2);
            views.setTextViewText(R.id.lastModifiedLabel, lastModifiedString);
            // Progress runs from 0 to 100; a relAvailable of 0.375 becomes 37, as the cast cuts
            // off the fraction.
            views.setProgressBar(R.id.progressBar, 100, (int) (relAvailable * 100), false);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }


        // GET DATA THREAD
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("GET DATA 1");

                // One variable holds each of the three connections in turn, so the finally block
                // closes only the last one opened.
                HttpURLConnection connection = null;
                // The cookie store exists only for this run, so each update starts a fresh
                // session.
                CookieManager cookies = new CookieManager();

                try {
                    System.out.println("GET DATA 2");
                    // The base address comes from the setting centerUrl, by default the carrier's server.
                    String center = context.getSharedPreferences("de.calmenix.mobildaten", Context.MODE_PRIVATE).getString("centerUrl", "https://center.vodafone.de");
                    // The later paths are appended to this same base, so a setting with a trailing
                    // slash gives a double slash.
                    URL url = new URL(center);
                    connection = (HttpURLConnection) url.openConnection();

                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("GET");
                    // A mobile browser user-agent string is sent on all three requests.
                    connection.setRequestProperty("user-agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G930V Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36");

                    // Caching is off so each update reads the current usage rather than a stored
                    // copy.
                    connection.setUseCaches(false);

                    //Connect; the request goes out with getInputStream
                    System.out.println("GET DATA 3");
                    connection.connect();

                    System.out.println("GET DATA 4");
                    InputStream is = connection.getInputStream();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder response = new StringBuilder();

                    System.out.println("GET DATA 5");
                    // Each line break of the page becomes a single '\r', so a marker searched
                    // later matches only if it lies within one line of the page or spells that
                    // '\r'.
                    while ((line = rd.readLine()) != null) {
                        response.append(line);
                        response.append('\r');
                    }

                    System.out.println("GET DATA 6");
                    rd.close();

                    System.out.println("SERVER RESPONSE 1: " + response.toString());


                    // ********** GET SESSION ID COOKIE ********************
                    // Every cookie set so far goes on to the next request, however many Set-Cookie
                    // headers a response has.
                    cookies.put(url.toURI(), connection.getHeaderFields());
                    // Each stored HttpCookie is joined with "; " into one Cookie header value, in
                    // the form a browser sends.
                    String mySessionIDCookie = TextUtils.join("; ", cookies.getCookieStore().getCookies());


                    // ***************  SECOND REQUEST *************


                    URL url2 = new URL(center + "/dr/cc/vf/center/vfcenter/index.html");
                    // This request carries only the cookies of the first response; its own
                    // Set-Cookie headers are merged into the store afterwards.
                    connection = (HttpURLConnection) url2.openConnection();

                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("user-agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G930V Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36");
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Cookie", mySessionIDCookie);

                    //Connect; the request goes out with getInputStream
                    System.out.println("GET DATA 3");
                    connection.connect();

                    System.out.println("GET DATA 4");
                    InputStream is2 = connection.getInputStream();
                    BufferedReader rd2 = new BufferedReader(new InputStreamReader(is2));
                    String line2;
                    StringBuilder response2 = new StringBuilder();

                    System.out.println("GET DATA 5");
                    while ((line2 = rd2.readLine()) != null) {
                        response2.append(line2);
                        response2.append('\r');
                    }

                    System.out.println("GET DATA 6");
                    rd2.close();

                    System.out.println("SERVER RESPONSE 2: " + response2.toString());

                    cookies.put(url2.toURI(), connection.getHeaderFields());
                    String mySessionIDCookie2 = TextUtils.join("; ", cookies.getCookieStore().getCookies());


                    // ***************  THIRD REQUEST *************


                    URL url3 = new URL(center + "/dr/cc/vf/center/vfcenter/verbrauch.html");

                    connection = (HttpURLConnection) url3.openConnection();
                    // The header is set before connect, which the connection requires; it now
                    // holds the cookies of both earlier responses.
                    connection.setRequestProperty("Cookie", mySessionIDCookie2);

                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("user-agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G930V Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36");
                    connection.setUseCaches(false);

                    //Connect; the request goes out with getInputStream
                    connection.connect();

                    InputStream is3 = connection.getInputStream();
                    BufferedReader rd3 = new BufferedReader(new InputStreamReader(is3));

                    String line3;
                    StringBuilder response3 = new StringBuilder();
                    while ((line3 = rd3.readLine()) != null) {
                        response3.append(line3);
                        response3.append('\r');
                    }

                    rd3.close();

                    System.out.println("SERVER RESPONSE 2: " + response3.toString());

                    // From here on the helpers read this page; a failure above leaves the fields
                    // with the cached values loaded at the start of onUpdate.
                    htmlString = response3.toString();


                    System.out.println("SERVER RESPONSE !!!: " + htmlString);


                    //Analyze htmlstring
                    usedRaw = getBetween("Nutzung im aktuellen Abrechnungszeitraum:<br/><b>", "</b><br/><br/> Datenvolumen nach Ihrem Tarif");
                    System.out.println("usedRaw: " + usedRaw);

                    // getBetween takes the first match of each marker, so the markers have to keep
                    // the exact text, spaces and tags of the page.
                    contractRaw = getBetween("Datenvolumen nach Ihrem Tarif<br/><b> ", "</b><br/><br/> Aktueller Abrechnungszeitraum");
                    System.out.println("contractRaw: " + contractRaw);


                    // For "1,5 GB" getUnit returns "GB" and getValue returns 1.5.
                    usedOriginalUnit = getUnit(usedRaw);
                    contractOriginalUnit = getUnit(contractRaw);
                    Double usedValue = getValue(usedRaw);

                    // calculate returns the input unchanged when the units agree, so exactly one
                    // of the three calls passes the number straight through.
                    usedValueGB = calculate(usedValue, usedOriginalUnit, "GB");
                    usedValueMB = calculate(usedValue, usedOriginalUnit, "MB");
                    usedValueKB = calculate(usedValue, usedOriginalUnit, "KB");

                    Double contractValue = getValue(contractRaw);
                    contractValueGB = calculate(contractValue, contractOriginalUnit, "GB");
                    contractValueMB = calculate(contractValue, contractOriginalUnit, "MB");
                    contractValueKB = calculate(contractValue, contractOriginalUnit, "KB");

                    // Each unit is subtracted separately; with 5 GB contract and 1,5 GB used this
                    // gives 3.5 GB, 3500 MB and 3500000 KB.
                    availableValueGB = contractValueGB - usedValueGB;
                    availableValueMB = contractValueMB - usedValueMB;
                    availableValueKB = contractValueKB - usedValueKB;


                    // Skipping a zero contract avoids a division by zero; relUsed and relAvailable
                    // then keep their earlier values.
                    if (contractValueMB != 0) {
                        relUsed = usedValueMB / contractValueMB;
                        System.out.println("usedValueMB: " + String.valueOf(usedValueMB));
                        System.out.println("contractValueMB: " + String.valueOf(contractValueMB));

                        relAvailable = availableValueMB / contractValueMB;
                        // Usage beyond the contract would give a negative share, which the
                        // progress bar cannot show.
                        if (relAvailable < 0) {
                            relAvailable = 0.0;
                        }
                        System.out.println("relAvailable: " + String.valueOf(relAvailable));
                    }

                    //Analyze timelabel
                    timeintervalRaw = getBetween("Aktueller Abrechnungszeitraum:<br/><b> ", "</b><br/><br/> <div>");
                    // These texts are built and logged here, but the widget shows them only after
                    // the next onUpdate reads the stored values.
                    text1 = generateProgressString(availableValueGB, availableValueMB, availableValueKB);
                    text2 = generateProgressString2(contractRaw, timeintervalRaw);

                    System.out.println("RESULTS: " +
                                    "usedRaw: " + usedRaw + ", " +
                                    "relAvailable: " + String.valueOf(relAvailable) + ", " +
                                    "contractRaw: " + contractRaw + ", " +
                                    "usedOriginalUnit: " + usedOriginalUnit + ", " +
                                    "contractOriginalUnit: " + contractOriginalUnit + ", " +
                                    "usedValue: " + usedValue + ", " +
                                    "contractValue: " + contractValue + ", " +
                                    "contractValueGB: " + String.valueOf(contractValueGB) + ", " +
                                    "contractValueMB: " + String.valueOf(contractValueMB) + ", " +
                                    "availableValueGB: " + String.valueOf(availableValueGB) + ", " +
                                    "availableValueMB: " + String.valueOf(availableValueMB) + ", " +
                                    "timeintervalRaw: " + timeintervalRaw + ", " +
                                    "text1: " + String.valueOf(text1) + ", " +
                                    "text2: " + String.valueOf(text2)
                    );

                    //SAVE DATA in SAVED PREFERENCES
                    lastModified = new Double(System.currentTimeMillis());
                    // Only after every parse has succeeded is anything stored; an exception above
                    // skips the whole save.
                    SharedPreferences sharedPrefs = context.getSharedPreferences("de.calmenix.mobildaten", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("usedRaw", usedRaw);
                    editor.putString("contractRaw", contractRaw);
                    editor.putString("timeintervalRaw", timeintervalRaw);
                    editor.putString("usedValueMB", usedValueMB.toString());
                    editor.putString("usedValueGB", usedValueGB.toString());
                    editor.putString("usedValueKB", usedValueKB.toString());
                    editor.putString("usedOriginalUnit", usedOriginalUnit);
                    editor.putString("contractValueMB", contractValueMB.toString());
                    editor.putString("contractValueGB", contractValueGB.toString());
                    editor.putString("contractValueKB", contractValueKB.toString());
                    editor.putString("contractOriginalUnit", contractOriginalUnit);
                    editor.putString("availableValueMB", availableValueMB.toString());
                    editor.putString("availableValueGB", availableValueGB.toString());
                    editor.putString("availableValueKB", availableValueKB.toString());
                    editor.putString("relAvailable", relAvailable.toString());
                    editor.putString("lastModified", lastModified.toString());
                    // commit writes synchronously, which is acceptable here because this runs off
                    // the main thread.
                    editor.commit();

                } catch (Exception ex) {
                    // Any network, parse or number error ends the run here; the widget keeps
                    // showing the cached values.
                    System.out.println("GET DATA ERROR");
                    ex.printStackTrace();
                    System.out.println("SERVER ERROR: ERROR" + ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            }
        });
        // The thread is started and not waited for, so onUpdate returns while the fetch is still
        // running.
        thread.start();
        super.onUpdate(context, appWidgetManager, appWidgetIds);


    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // The superclass call is made only on Lollipop and newer devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        }
        // Pushes only the bare layout, which keeps the texts and progress set in onUpdate.
        updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Returns the text between the first occurrence of startString and the first occurrence of
     * endString in htmlString, or an empty string when either marker is absent.
     */
    public String getBetween(String startString, String endString) {
        System.out.println("GET BETBETWEEN 1");

        String returnString = "";

        int indexStart = htmlString.indexOf(startString);
        int indexEnd = htmlString.indexOf(endString);

        // Both markers must be present; otherwise the empty default is returned.
        if (indexStart > -1 && indexEnd > -1) {
            returnString = htmlString.substring(htmlString.indexOf(startString) + startString.length(), htmlString.indexOf(endString));
        }

        System.out.println("GET BETBETWEEN 2: " + returnString);

        if (returnString == "") {
            System.out.println("GET BETBETWEEN COULD NOT FIND STRING: ");
        }

        return returnString;
    }

    /**
     * Takes the last two characters, so "1,5 GB" gives "GB"; an empty input gives an empty unit,
     * which calculate turns into 0.0.
     */
    public String getUnit(String inputString) {
        System.out.println("GET UNIT 1");

        if (inputString.length() == 0) {
            return "";
        }

        String unitString = inputString.substring(inputString.length() - 2, inputString.length());
        System.out.println("GET UNIT 2: " + unitString);

        return unitString;
    }

    /**
     * Drops the last three characters, a space and a two-letter unit, and swaps the comma decimal
     * for a point, so "1,5 GB" gives 1.5; an empty input gives 0.0.
     */
    public Double getValue(String inputString) {
        System.out.println("GET VALUE 1");

        if (inputString.length() == 0) {
            return 0.0;
        }

        // Inputs shorter than three characters would make this substring index negative.
        String valueString = inputString.substring(0, (inputString.length() - 3));
        valueString = valueString.replace(',', '.');

        System.out.println("GET VALUE 2");
        return new Double(valueString);
    }


    /**
     * Converts between GB, MB and KB with decimal factors of 1000, so 1.5 GB becomes 1500 MB and
     * 1500000 KB.
     */
    public Double calculate(Double input, String unitNow, String unitTarget) {

        System.out.println("unitNow: " + unitNow + ", unitTarget: " + unitTarget + ", unitNow==unitTarget: " + unitNow.equals(unitTarget));

        if (unitNow.equals(unitTarget)) {
            return input;
        }

        // Each pair of branches covers one source unit; an unknown unit or target falls through to
        // the 0.0 at the end.
        if (unitNow.equals("GB")) {
            if (unitTarget.equals("MB")) {
                return (input * 1000);
            } else if (unitTarget.equals("KB")) {
                return (input * 1000000);
            }
        }

        if (unitNow.equals("MB")) {
            if (unitTarget.equals("GB")) {
                return input / 1000;
            } else if (unitTarget.equals("KB")) {
                return (input * 1000);
            }
        }

        if (unitNow.equals("KB")) {
            if (unitTarget.equals("GB")) {
                return input / 1000000;
            } else if (unitTarget.equals("MB")) {
                return (input / 1000);
            }
        }

        // Reached for any unit other than GB, MB or KB, including the empty unit from an empty
        // amount.
        return 0.0;
    }

    /**
     * Formats lastModified as a German "updated on date at time" label in a fixed GMT+1 zone,
     * regardless of the device's zone or daylight saving.
     */
    public String generateLastModifiedString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+1"));

        // The Double milliseconds are rounded to a long before they become a Date.
        return "Aktualisiert am " + dateFormat.format(new Date(Math.round(lastModified))) + " um " + timeFormat.format(new Date(Math.round(lastModified)));
    }

    /**
     * Picks the largest unit that keeps the value at 1 or above: GB, else MB, else KB, and always
     * shows two decimals with a comma.
     */
    public Spanned generateProgressString(Double availableValueGB, Double availableValueMB, Double availableValueKB) {
        // String.format uses the default locale, and only a point is then swapped for a comma, so
        // a locale that already writes a comma keeps it.
        String value = String.format("%.2f", availableValueGB).replace(".", ",");
        String unit = "GB";

        if (availableValueGB > 1) {
            value = String.format("%.2f", availableValueGB).replace(".", ",");
        }

        // A value of exactly 1 GB is neither above nor below 1 and so keeps the GB text set at the
        // start.
        if (availableValueGB < 1) {
            unit = "MB";
            value = String.format("%.2f", availableValueMB).replace(".", ",");
        }

        // Checked after the GB test, so 0.0004 GB (0.4 MB) shows as "400,00 KB"; negative amounts
        // also end up in KB.
        if (availableValueMB < 1) {
            unit = "KB";
            value = String.format("%.2f", availableValueKB).replace(".", ",");
        }

        // Html.fromHtml lets the label carry markup, though the text built here contains none.
        return Html.fromHtml(value + " " + unit + " verfügbar");
    }

    /**
     * Builds "of <contract> for N days" from the contract text and an interval label of the form
     * day.month.[year] - day.month.year, counting from now to the end of the last day.
     */
    public Spanned generateProgressString2(String contract, String timelabel) {
        // Either piece missing, as on the first run before any fetch, yields empty text instead of
        // a half-built label.
        if (contract.length() == 0 || timelabel.length() == 0) {
            return Html.fromHtml("");
        }

        // Row 0 is the start date and row 1 the end date; columns are day, month and year.
        String[][] dateArray = {{"", "", ""}, {"", "", ""}};
        Integer currentStr = 0, currentDateType = 0;

        // A '.' moves to the next column, a '-' moves to the end date and back to the day column,
        // spaces are skipped and all other characters are appended to the current field.
        for (int i = 0; i < timelabel.length(); i++) {
            if (timelabel.charAt(i) == '.') {
                currentDateType++;
            } else if (timelabel.charAt(i) == '-') {
                currentDateType = 0;
                currentStr++;
            } else if (timelabel.charAt(i) != ' ') {
                dateArray[currentStr][currentDateType] += timelabel.charAt(i);
            }
        }

        // A start date written without a year takes the year of the end date.
        if (dateArray[0][2] == "") {
            dateArray[0][2] = dateArray[1][2];
        }

        // A start month above the end month means the period crosses a year boundary, so start
        // month 12 and end month 1 give a start year one below the end year.
        if (Integer.parseInt(dateArray[0][1]) > Integer.parseInt(dateArray[1][1])) {
            dateArray[0][2] = "" + (Integer.parseInt(dateArray[1][2]) - 1);
        }

        System.out.println("DATE ARRAY: " + dateArray.toString());

        Date startDate = null;

        try {
            // Parsing the three fields joined as ddMMyyyy in GMT+1 matches the zone used for the
            // last-modified label.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));
            startDate = sdf.parse(dateArray[0][0] + dateArray[0][1] + dateArray[0][2]);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("DATE ERROR: " + ex);
        }

        Date endDate = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));
            endDate = sdf.parse(dateArray[1][0] + dateArray[1][1] + dateArray[1][2]);

            // One day is added so the period runs through the whole end day; the remaining time is
            // measured to that following midnight.
            Calendar c = Calendar.getInstance();
            c.setTime(endDate);
            c.add(Calendar.DATE, 1);
            System.out.println("END DATE1: " + endDate);
            endDate = c.getTime();

            System.out.println("END DATE2: " + endDate);

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("DATE ERROR: " + ex);
        }

        System.out.println("END DATE: " + endDate.getTime());

        Date currentDate = new Date();

        // Both times are cut to whole seconds before subtracting, giving the seconds left until
        // the period ends.
        long differenceSec = endDate.getTime() / 1000 - currentDate.getTime() / 1000;

        Integer differenceDays = (int) Math.ceil(differenceSec / (60 * 60 * 24));
        Integer differenceHours = (int) Math.ceil(differenceSec / (60.0 * 60));

        String outputString = "";

        // At one day or less the label switches to hours, using "Stunde" when at most one hour
        // remains and "Stunden" otherwise; longer spans are given in days.
        if (differenceDays <= 1) {
            if (differenceHours > 1) {
                outputString = "von " + contract + " für " + differenceHours + " Stunden";
            } else {
                outputString = "von " + contract + " für " + differenceHours + " Stunde";
            }
        } else {
            outputString = "von " + contract + " für " + differenceDays + " Tage";
        }


        return Html.fromHtml(outputString);
    }
}
