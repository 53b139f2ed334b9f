/*
 * Shows how much mobile data is left in the current billing period, read from a usage web page. On
 * view creation the fragment loads the last saved results from shared preferences and shows them,
 * then calls getData. Unless Wi-Fi is connected, getData fetches three pages in a fixed order on a
 * background thread, passing the cookies forward from one request to the next. Marker strings cut
 * the used volume, contracted volume and billing interval out of the last page's HTML, and
 * getUnit, getValue and calculate turn these into GB, MB and KB figures. The results go into
 * fields that the UI runnables read, are saved back to the same preferences, and appear in two
 * labels, a progress bar and a timestamp label.
 */
package de.calmenix.mobildaten;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
 * The host context must implement OnFragmentInteractionListener, or onAttach throws. The swipe
 * gesture is wired to an anonymous listener that calls getData, so this class's own onRefresh is
 * never the one the layout calls.
 */
public class Verbrauch extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private OnFragmentInteractionListener mListener;

    private ProgressBar progressBar;
    private TextView progressLabel1;
    private TextView progressLabel2;

    /**
     * Built on the fetch thread and applied inside runOnUiThread: text1 holds the remaining
     * amount, text2 the contract volume and the time left.
     */
    private Spanned text1;
    private Spanned text2;
    private TextView lastModifiedLabel;

    /**
     * Text for lastModifiedLabel, rebuilt from lastModified after each load or fetch.
     */
    private String lastModifiedString = "";

    /**
     * Raw strings as cut from the page. getValue and getUnit expect the form "number, space,
     * two-letter unit", for example "1,5 GB".
     */
    private String usedRaw = "0 MB";
    private String contractRaw = "0 GB";
    private String timeintervalRaw = "";

    /**
     * The used volume in each unit, converted with decimal factors of 1000 by calculate.
     */
    private Double usedValueMB = 0.0;
    private Double usedValueGB = 0.0;
    private Double usedValueKB = 0.0;

    /**
     * The last two characters of usedRaw, which is the unit that calculate converts from.
     */
    private String usedOriginalUnit = "MB";

    private Double contractValueMB = 0.0;
    private Double contractValueGB = 0.0;
    private Double contractValueKB = 0.0;

    private String contractOriginalUnit = "GB";

    /**
     * Contract minus used in each unit. This goes negative once usage exceeds the contract.
     */
    private Double availableValueMB = 0.0;
    private Double availableValueGB = 0.0;
    private Double availableValueKB = 0.0;

    private Double relTime = 0.0;
    private Double relUsed = 0.0;
    /**
     * Share of the contract still available, clamped to 0 at the low end. It is multiplied by 100
     * for the progress bar.
     */
    private Double relAvailable = 0.0;
    private Double relPrognose = 0.0;
    /**
     * Time of the last successful fetch in epoch milliseconds. It is kept as a Double because it
     * is stored in preferences as a string.
     */
    private Double lastModified = 0.0;
    /**
     * Body of the usage page. getBetween searches it, so it must be set before any getBetween
     * call.
     */
    private String htmlString;

    private SwipeRefreshLayout swipeRefreshLayout;

    public Verbrauch() {
        // Required empty public constructor
    }

    public static Verbrauch newInstance(String param1, String param2) {
        Verbrauch fragment = new Verbrauch();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_verbrauch, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        progressLabel1 = view.findViewById(R.id.progressLabel1);
        progressLabel2 = view.findViewById(R.id.progressLabel2);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        lastModifiedLabel = view.findViewById(R.id.lastModifiedLabel);

        // A pull-to-refresh starts a new fetch directly through getData.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getData();
                    }
                }
        );



        // Same preferences file and keys that getData writes. Every number is stored as a string,
        // so Double.valueOf parses it back.
        SharedPreferences prefs = this.getActivity().getSharedPreferences("de.calmenix.mobildaten", Context.MODE_PRIVATE);

        // With nothing saved yet, amounts default to zero and the interval to empty, which makes
        // text2 empty.
        usedRaw = prefs.getString("usedRaw", "0 GB");
        contractRaw = prefs.getString("contractRaw", "0 GB");
        timeintervalRaw = prefs.getString("timeintervalRaw", "");

        usedValueMB = Double.valueOf(prefs.getString("usedValueMB", "0.0"));
        usedValueGB = Double.valueOf(prefs.getString("usedValueGB", "0.0"));
        usedValueKB = Double.valueOf(prefs.getString("usedValueKB", "0.0"));

        usedOriginalUnit = prefs.getString("usedOriginalUnit", "GB");

        contractValueMB = Double.valueOf(prefs.getString("contractValueMB", "0.0"));
        contractValueGB = Double.valueOf(prefs.getString("contractValueGB", "0.0"));
        contractValueKB = Double.valueOf(prefs.getString("contractValueKB", "0.0"));

        contractOriginalUnit = prefs.getString("contractOriginalUnit", "GB");

        availableValueMB = Double.valueOf(prefs.getString("availableValueMB", "0.0"));
        availableValueGB = Double.valueOf(prefs.getString("availableValueGB", "0.0"));
        availableValueKB = Double.valueOf(prefs.getString("availableValueKB", "0.0"));

        relAvailable = Double.valueOf(prefs.getString("relAvailable", "0.0"));
        lastModified = Double.valueOf(prefs.getString("lastModified", "0.0"));

        // Shows cached values before the network answers. With all defaults, available GB and MB
        // are both below 1, so the label reads "0,00 KB verfügbar".
        text1 = generateProgressString(availableValueGB, availableValueMB, availableValueKB);
        text2 = generateProgressString2(contractRaw, timeintervalRaw);
        lastModifiedString = generateLastModifiedString();

        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                progressLabel1.setText(text1);
                progressLabel2.setText(text2);
                // relAvailable 0.76 gives progress 76. The cast truncates any fractional part.
                progressBar.setProgress((int)(100 * relAvailable));
                lastModifiedLabel.setText(lastModifiedString);

            }
        });

        System.out.println("swipeRefreshLayout: " + swipeRefreshLayout);
        // A fetch starts every time the view is created, right after the cached values are shown.
        getData();


        return view;

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the hosting context itself. Any other host fails at once instead of
        // later in onButtonPressed.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing after detaching.
        mListener = null;
    }

    /**
     * Only logs. The swipe listener registered in onCreateView does the actual refresh.
     */
    @Override
    public void onRefresh() {
        System.out.println("REFRESH!");

    }

    /**
     * Entry point for a view's click handler. It behaves the same as a swipe refresh.
     */
    public void onClickGetData(View view) {
        System.out.println("ON CLICK GET DATA");
        getData();
    }

    /**
     * Starts a fetch unless Wi-Fi is connected. While on Wi-Fi it shows AlertActivity with request
     * code 90 and runs no network request.
     */
    public void getData() {
        System.out.println("GET DATA");
        ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiConnected = networkInfo.isConnected();
        // On Wi-Fi the spinner is turned off right away, because no background work follows.
        if(isWifiConnected){
            swipeRefreshLayout.setRefreshing(false);
            Intent intent = new Intent(getActivity(), AlertActivity.class);
            startActivityForResult(intent, 90);
            System.out.println("GET DATA a");
        }else{
            System.out.println("GET DATA b");
            this.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // The spinner stays on until the fetch thread's success or error runnable
                    // turns it off.
                    swipeRefreshLayout.setRefreshing(true);
                }
            });


        // Network access runs on a separate thread. Results are written to fields and views are
        // only touched inside runOnUiThread. The thread keeps the activity it was started from,
        // since getActivity() gives null once the fragment is detached.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("GET DATA 1");
                URL url;
                HttpURLConnection conn = null;

                URL url_1;
                // A new cookie store is created for each fetch, so no session carries over from
                // one refresh to the next.
                CookieManager cookies = new CookieManager();

                try {

                    // The first two pages are only loaded to obtain the session cookies
                    System.out.println("GET DATA 2");
                    // The base address comes from the setting centerUrl, by default the carrier's server.
                    String center = activity.getSharedPreferences("de.calmenix.mobildaten", Context.MODE_PRIVATE).getString("centerUrl", "https://center.vodafone.de");
                    url = new URL(center);

                    conn = (HttpURLConnection) url.openConnection();
                    // Redirects are followed, so the body read is the one from the final location.
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("GET");
                    // Each of the three requests sends the same mobile browser user-agent.
                    conn.setRequestProperty("user-agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G930V Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36");
                    conn.setUseCaches(false);

                    System.out.println("GET DATA 3");
                    conn.connect();

                    System.out.println("GET DATA 4");
                    InputStream response = conn.getInputStream();

                    BufferedReader bufReader = new BufferedReader(new InputStreamReader(response));
                    StringBuilder result = new StringBuilder();
                    String line;
                    System.out.println("GET DATA 5");
                    // readLine strips the line ends and a single '\r' is appended instead, so
                    // getBetween sees the page with every line break turned into '\r'.
                    while ((line = bufReader.readLine()) != null) {
                        result.append(line).append('\r');
                    }
                    System.out.println("GET DATA 6");
                    bufReader.close();

                    System.out.println("SERVER RESPONSE 1: " + result.toString());

                    // Every cookie set so far is passed on to the next request, however many
                    // Set-Cookie headers a response has.
                    cookies.put(url.toURI(), conn.getHeaderFields());
                    // Builds one Cookie header value from all stored cookies, separated by "; ".
                    String cookie = TextUtils.join("; ", cookies.getCookieStore().getCookies());


                    // Second page, at a fixed path under the same base address.
                    url_1 = new URL(center + "/dr/cc/vf/center/vfcenter/index.html");
                    conn = (HttpURLConnection) url_1.openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("user-agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G930V Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36");
                    conn.setUseCaches(false);
                    // Each request sends the cookies of the previous responses, so the three pages
                    // must be fetched in this order.
                    conn.setRequestProperty("Cookie", cookie);

                    System.out.println("GET DATA 3");
                    conn.connect();

                    System.out.println("GET DATA 4");
                    response = conn.getInputStream();

                    bufReader = new BufferedReader(new InputStreamReader(response));
                    result = new StringBuilder();
                    System.out.println("GET DATA 5");
                    while ((line = bufReader.readLine()) != null) {
                        result.append(line).append('\r');
                    }
                    System.out.println("GET DATA 6");
                    bufReader.close();

                    System.out.println("SERVER RESPONSE 2: " + result.toString());


                    // The second response's cookies join those of the first in the same store, so
                    // the header now carries both.
                    cookies.put(url_1.toURI(), conn.getHeaderFields());
                    cookie = TextUtils.join("; ", cookies.getCookieStore().getCookies());


                    url_1 = new URL(center + "/dr/cc/vf/center/vfcenter/verbrauch.html");
                    conn = (HttpURLConnection) url_1.openConnection();
                    // The usage page is requested with the cookies received from both pages.
                    conn.setRequestProperty("Cookie", cookie);
                    conn.setInstanceFollowRedirects(true);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("user-agent", "Mozilla/5.0 (Linux; Android 7.0; SM-G930V Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.125 Mobile Safari/537.36");
                    conn.setUseCaches(false);

                    conn.connect();

                    response = conn.getInputStream();

                    bufReader = new BufferedReader(new InputStreamReader(response));
                    result = new StringBuilder();
                    while ((line = bufReader.readLine()) != null) {
                        result.append(line).append('\r');
                    }
                    bufReader.close();



                    System.out.println("SERVER RESPONSE 2: " + result.toString());

                    // Stored in the field because getBetween reads htmlString and takes no text
                    // argument.
                    htmlString = result.toString();

                    System.out.println("SERVER RESPONSE !!!: " + htmlString);


                    // If either marker is missing, the result is empty. getUnit then returns ""
                    // and getValue returns 0.0.
                    usedRaw = getBetween("Nutzung im aktuellen Abrechnungszeitraum:<br/><b>", "</b><br/><br/> Datenvolumen nach Ihrem Tarif");
                    System.out.println("usedRaw: " + usedRaw);

                    contractRaw = getBetween("Datenvolumen nach Ihrem Tarif<br/><b> ", "</b><br/><br/> Aktueller Abrechnungszeitraum");
                    System.out.println("contractRaw: " + contractRaw);

                    // The unit is read separately for each value, so used and contract may arrive
                    // in different units.
                    usedOriginalUnit = getUnit(usedRaw);
                    contractOriginalUnit = getUnit(contractRaw);

                    // For example, "1,5 GB" gives 1.5, which becomes 1.5 GB, 1500 MB and 1500000
                    // KB.
                    Double usedValue = getValue(usedRaw);
                    usedValueGB = calculate(usedValue, usedOriginalUnit, "GB");
                    usedValueMB = calculate(usedValue, usedOriginalUnit, "MB");
                    usedValueKB = calculate(usedValue, usedOriginalUnit, "KB");

                    Double contractValue = getValue(contractRaw);
                    contractValueGB = calculate(contractValue, contractOriginalUnit, "GB");
                    contractValueMB = calculate(contractValue, contractOriginalUnit, "MB");
                    contractValueKB = calculate(contractValue, contractOriginalUnit, "KB");

                    // For example, a contract of 5 GB and 1.2 GB used gives 3.8 GB, 3800 MB and
                    // 3800000 KB available.
                    availableValueGB = contractValueGB - usedValueGB;
                    availableValueMB = contractValueMB - usedValueMB;
                    availableValueKB = contractValueKB - usedValueKB;



                    // With a zero contract, the division is skipped and relUsed and relAvailable
                    // keep their earlier values.
                    if (contractValueMB != 0) {
                        relUsed = usedValueMB / contractValueMB;
                        System.out.println("usedValueMB: " + usedValueMB.toString());
                        System.out.println("contractValueMB: " + contractValueMB.toString());
                        relAvailable = availableValueMB / contractValueMB;
                        // The clamp keeps the progress bar from going below 0 when usage exceeds
                        // the contract.
                        if (relAvailable < 0) {
                            relAvailable = 0.0;
                        }

                        System.out.println("relAvailable: " + relAvailable.toString());
                    }

                    // Billing interval text, which generateProgressString2 splits into a start
                    // date and an end date.
                    timeintervalRaw = getBetween("Aktueller Abrechnungszeitraum:<br/><b> ", "</b><br/><br/> <div>");

                    text1 = generateProgressString(availableValueGB, availableValueMB, availableValueKB);
                    text2 = generateProgressString2(contractRaw, timeintervalRaw);
                    System.out.println( "RESULTS: " +
                                    "usedRaw: " + usedRaw +
                                    ", relAvailable: " + relAvailable +
                                    ", contractRaw: " + contractRaw +
                                    ", usedOriginalUnit: " + usedOriginalUnit +
                                    ", contractOriginalUnit: " + contractOriginalUnit +
                                    ", usedValue: " + usedValue +
                                    ", contractValue: " + contractValue +
                                    ", contractValueGB: " + contractValueGB +
                                    ", contractValueMB: " + contractValueMB +
                                    ", availableValueGB: " + availableValueGB +
                                    ", availableValueMB: " + availableValueMB +
                                    ", timeintervalRaw: " + timeintervalRaw +
                                    ", text1: " + text1 +
                                    ", text2: " + text2 );
                    // Set only after parsing succeeded, so the timestamp records the last complete
                    // fetch.
                    lastModified = new Double(System.currentTimeMillis());

                    // Writes the same keys that onCreateView reads, so the next view creation
                    // shows these values first.
                    SharedPreferences prefs = activity.getSharedPreferences("de.calmenix.mobildaten", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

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

                    // commit writes synchronously, which blocks this background thread and not the
                    // UI.
                    editor.commit();


                    lastModifiedString = generateLastModifiedString();



                    // Uses the activity captured before the thread started, because views may only
                    // be changed on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {

                            progressLabel1.setText(text1);
                            progressLabel2.setText(text2);
                            System.out.println("relAvailable!!: " + relAvailable);
                            System.out.println("progressBar!!: " + progressBar);

                            progressBar.setProgress((int) (100 * relAvailable));

                            swipeRefreshLayout.setRefreshing(false);
                            lastModifiedLabel.setText(lastModifiedString);

                        }
                    });


                } catch (Exception e) {
                    // Any failure in a request, in parsing or in saving lands here. The cached
                    // values and labels are left as they were.
                    System.out.println("GET DATA ERROR");
                    e.printStackTrace();
                    System.out.println("SERVER ERROR: ERROR" + e);
                    Intent intent = new Intent(activity, AlertActivity.class);
                    // The fragment may have been detached while the thread ran, and
                    // startActivityForResult needs it to be added.
                    if (isAdded()) {
                        startActivityForResult(intent, 90);
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });

                } finally {
                    // Only the connection last assigned to conn is disconnected here.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called with the Uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Returns the text between the first occurrence of substring1 and the first occurrence of
     * substring2 in htmlString. Both searches start at the beginning of the page, so the end
     * marker's first occurrence must come after the start marker.
     */
    public String getBetween(String substring1, String substring2) {

        System.out.println("GET BETBETWEEN 1");
        String resString = "";

        int occurance1 = htmlString.indexOf(substring1);
        int occurance2 = htmlString.indexOf(substring2);
        // If either marker is absent, the result stays the empty string.
        if (occurance1 > -1  && occurance2 > -1){
            resString = htmlString.substring(htmlString.indexOf(substring1) + substring1.length(), htmlString.indexOf(substring2));
        }

        System.out.println("GET BETBETWEEN 2: " + resString);

        if (resString == "") {
            System.out.println("GET BETBETWEEN COULD NOT FIND STRING: ");
        }
        return(resString);
    }


    /**
     * Takes the last two characters as the unit, so "1,5 GB" gives "GB". Empty input gives "",
     * which calculate can only match against another "".
     */
    public String getUnit(String str1) {
        System.out.println("GET UNIT 1");

        if (str1.length() == 0)  {
            return("");
        } else {
            String res = str1.substring(str1.length() - 2, str1.length());

            System.out.println("GET UNIT 2: " + res);
            return(res);
        }


    }

    /**
     * Drops the last three characters (the space and the two-letter unit) and turns a decimal
     * comma into a dot, so "1,5 GB" becomes "1.5", which parses to 1.5. Empty input gives 0.0.
     */
    public Double getValue(String str1) {
        System.out.println("GET VALUE 1");

        if (str1.length() == 0)  {
            return(0.0);
        } else {
            Double res = new Double(str1.substring(0, str1.length() - 3).replace(',', '.'));
            System.out.println("GET VALUE 2");
            return(res);
        }
    }

    /**
     * Converts between GB, MB and KB with decimal factors: each step multiplies or divides by
     * 1000, so two steps use 1000000. Identical units return the value unchanged.
     */
    public Double calculate(Double value, String unitNow, String unitTarget) {
        System.out.println("unitNow: " + unitNow + ", unitTarget: " + unitTarget + ", unitNow==unitTarget: " + unitNow.equals(unitTarget));
        if (unitNow.equals(unitTarget)) {
            return(value);
        } else {
            if (unitNow.equals("GB")) {
                if (unitTarget.equals("MB")) {
                    return(value * 1000);
                }
                if (unitTarget.equals("KB")) {
                    return(value * 1000000);
                }
            }
            if (unitNow.equals("MB")) {
                if (unitTarget.equals("GB")) {
                    return(value / 1000);
                }
                if (unitTarget.equals("KB")) {
                    return(value * 1000);
                }
            }
            if (unitNow.equals("KB")) {
                if (unitTarget.equals("GB")) {
                    return(value / 1000000);
                }
                if (unitTarget.equals("MB")) {
                    return(value / 1000);
                }
            }

            // Any pair of units not covered above gives 0.0, for example a unit of "" with target
            // "GB".
            return(0.0);
        }
    }

    public void onGoToApp(View view) {

    }


    public void buyOption1(View view) {


    }

    public void buyOption2(View view) {


    }

    /**
     * Formats lastModified as a date and time. A value of 0.0 shows the epoch, which is what
     * appears before the first successful fetch.
     */
    public String generateLastModifiedString () {
        SimpleDateFormat simpleDate =  new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat simpleTime =  new SimpleDateFormat("HH:mm");
        // A fixed offset of one hour is used for both formats, so daylight-saving time is not
        // applied.
        simpleDate.setTimeZone(TimeZone.getTimeZone("GMT+1"));

        simpleTime.setTimeZone(TimeZone.getTimeZone("GMT+1"));

        return ("Aktualisiert am " + simpleDate.format(new Date(Math.round(lastModified))) + " um " + simpleTime.format(new Date(Math.round(lastModified))));
    }


    public Spanned generateProgressString(Double availableGB, Double availableMB, Double availableKB) {


        // The GB figure is the default, and it is kept when availableGB is exactly 1.
        String res = String.format("%.2f", availableGB).replace(".", ",");
        String unit = "GB";
        if (availableGB > 1) {
            res = String.format("%.2f", availableGB).replace(".", ",");
            unit = "GB";
        }
        // For example, 0.38 GB switches to the MB figure, giving "380,00 MB".
        if (availableGB < 1) {
            res = String.format("%.2f", availableMB).replace(".", ",");
            unit = "MB";
        }
        // Checked after the GB test, so amounts below 1 MB, including negative ones, are shown in
        // KB.
        if (availableMB < 1) {
            res = String.format("%.2f", availableKB).replace(".", ",");
            unit = "KB";
        }

        // String.format follows the default locale, and any dot in the result is replaced by a
        // comma.
        return(Html.fromHtml(res + " " + unit + " verf\u00fcgbar"));
    }

    /**
     * Builds "von <contract> für <n> Tage/Stunden" from the contract text and the time left until
     * the end of the billing interval.
     */
    public Spanned generateProgressString2(String contractRaw, String timeintervalRaw) {

        // With either input empty, for example before the first fetch, the label is left blank.
        if (contractRaw.length() == 0 || timeintervalRaw.length() == 0) {
            return(Html.fromHtml(""));
        } else {
            // dateArray[0] holds day, month, year of the start date, dateArray[1] those of the end date
            String[][] dateArray = {{"", "", ""}, {"", "", ""}};
            Integer currentStr = 0;
            Integer currentDateType = 0;
            // Digits go into the day, month and year slots in turn, each '.' moves to the next
            // slot, '-' switches to the end date, and spaces are ignored.
            for (int i = 0; i < timeintervalRaw.length(); i++) {

                if (timeintervalRaw.charAt(i) == '.') {
                    currentDateType += 1;
                } else if (timeintervalRaw.charAt(i) == '-') {
                    currentDateType = 0;
                    currentStr += 1;
                } else if (timeintervalRaw.charAt(i) == ' ') {
                } else {
                    dateArray[currentStr][currentDateType] += timeintervalRaw.charAt(i);
                }
            }

            // When the start date has no year, the end date's year is used.
            if (dateArray[0][2] == "") {
                dateArray[0][2] = dateArray[1][2];
            }
            // A start month greater than the end month means the interval crosses a year end. For
            // example, a start in month 12 and an end in month 1 gives the start the year before
            // the end's.
            if (Integer.parseInt(dateArray[0][1]) > Integer.parseInt(dateArray[1][1])) {
                dateArray[0][2] = "" + (Integer.parseInt(dateArray[1][2]) - 1);
            }
            System.out.println("DATE ARRAY: " + dateArray.toString());

            Date now = new Date();
            Date d2 = null;

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));

                sdf.parse(dateArray[0][0] + dateArray[0][1] + dateArray[0][2]);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("DATE ERROR: " + ex);
            }
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");

                sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));

                d2 = sdf.parse(dateArray[1][0] + dateArray[1][1] + dateArray[1][2]);

                Calendar c = Calendar.getInstance();

                c.setTime(d2);
                // One day is added so that the whole end day still counts as remaining time.
                c.add(Calendar.DATE, 1);

                System.out.println("END DATE1: " + d2);

                d2 = c.getTime();

                System.out.println("END DATE2: " + d2);

            } catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("DATE ERROR: " + ex);
            }

            System.out.println("END DATE: " + d2.getTime());


            // Both times are cut to whole seconds before subtracting.
            long diffSeconds = d2.getTime() / 1000 - now.getTime()/1000;

            // diffSeconds and 86400 are both whole numbers, so this division is done in whole
            // numbers before Math.ceil is applied.
            Integer restTage = (int) Math.ceil(diffSeconds / 86400);
            // Rounds hours up. For example, 5400 seconds is 1.5 hours, which gives 2.
            Integer restStunden =  (int) Math.ceil(diffSeconds / 3600.0);

            // Within about a day, hours are shown instead of days, using the singular "Stunde" for
            // 1 or less.
            if (restTage <= 1) {
                if (restStunden > 1) {
                    return (Html.fromHtml("von " + contractRaw + " f\u00fcr " + restStunden.toString() + " Stunden"));
                } else {
                    return (Html.fromHtml("von " + contractRaw + " f\u00fcr " + restStunden.toString() + " Stunde"));
                }
                    } else {
                return (Html.fromHtml("von " + contractRaw + " f\u00fcr " + restTage.toString() + " Tage"));
            }
        }


    }
}
