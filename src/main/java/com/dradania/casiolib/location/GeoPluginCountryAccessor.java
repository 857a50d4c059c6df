/*
 * Maps a geoPlugin JSON answer to a CountryJudgmentServer.CountryType. Both public entry points
 * build a URL and pass it to request, which opens one HTTP connection, treats any non-200 status
 * as UNKNOWN, reads the whole body as a string and takes the country code field. A null, missing
 * or empty code gives UNKNOWN; any other code is resolved by CountryType with OTH as the fallback.
 * The connection is disconnected on every path.
 */
package com.dradania.casiolib.location;

import android.text.TextUtils;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.ServerUtil;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Country judgment by the geoPlugin web service: by the phone's IP address, or by a position.
 * Blocking; call it off the main thread. The system property casiolib.server_url sends it to a
 * local stand-in (AirDataConfig.toServerUrl). Any failure gives UNKNOWN.
 */
public final class GeoPluginCountryAccessor {

    private static final String SERVER_URL = "http://www.geoplugin.net";
    private static final String PATH_BY_IP = "/json.gp";
    /**
     * %f with Locale.ENGLISH writes a dot decimal separator and six decimals; for example, 35.6
     * becomes lat=35.600000, whereas a comma locale would produce an unparsable query.
     */
    private static final String PATH_BY_LOCATION = "/extras/location.gp?lat=%f&lon=%f&format=json";
    private static final String KEY_COUNTRY_CODE = "geoplugin_countryCode";
    /**
     * Ten seconds, applied separately to connecting and to each read, so the whole call can take
     * longer.
     */
    private static final int TIMEOUT = 10 * 1000;

    private GeoPluginCountryAccessor() {
    }

    /** @return the country of the phone's IP address */
    public static CountryJudgmentServer.CountryType requestCountry() {
        return request(SERVER_URL + PATH_BY_IP);
    }

    /** @return the country of the position */
    public static CountryJudgmentServer.CountryType requestCountry(double aLatitude, double aLongitude) {
        return request(SERVER_URL + String.format(Locale.ENGLISH, PATH_BY_LOCATION, aLatitude, aLongitude));
    }

    private static CountryJudgmentServer.CountryType request(String aUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(AirDataConfig.toServerUrl(aUrl)).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(Log.Tag.OTHER, "GeoPluginCountryAccessor code=" + connection.getResponseCode());
                return CountryJudgmentServer.CountryType.UNKNOWN;
            }
            String response;
            try (InputStream in = connection.getInputStream()) {
                response = ServerUtil.convertToString(in);
            }
            JSONObject json = new JSONObject(response);
            // isNull is true both for a missing key and for a JSON null; checking it first keeps
            // optString from turning a JSON null into the text "null".
            String code = json.isNull(KEY_COUNTRY_CODE) ? null : json.optString(KEY_COUNTRY_CODE);
            Log.d(Log.Tag.OTHER, "GeoPluginCountryAccessor url=" + aUrl + ", countryCode=" + code);
            if (TextUtils.isEmpty(code)) {
                return CountryJudgmentServer.CountryType.UNKNOWN;
            }
            return CountryJudgmentServer.CountryType.getCountryTypeFromCountryCode(code,
                CountryJudgmentServer.CountryType.OTH);
        } catch (Exception e) {
            // Malformed URLs, I/O errors, timeouts and JSON parse errors all end here.
            Log.w(Log.Tag.OTHER, "GeoPluginCountryAccessor failed. url=" + aUrl, e);
            return CountryJudgmentServer.CountryType.UNKNOWN;
        } finally {
            // The connection is still null if building the URL or openConnection threw, so this
            // check avoids a NullPointerException.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
