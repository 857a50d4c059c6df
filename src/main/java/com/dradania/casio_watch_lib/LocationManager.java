/*
 * Serves the Flutter method-channel calls for location and country detection. receiveMethod
 * matches the method name and then does one of three things: it replies at once, runs a lookup on
 * a background thread and replies when it finishes, or replies null and later sends the answer as
 * an event. Coordinates arrive as a map with Latitude and Longitude doubles. Country types become
 * the strings CN, TW, KR, OTH or Unknown, and events go through CasioWatchLibPlugin with a
 * LocationManager. prefix. When the stored test country code is enabled, it overrides the default
 * and geometry lookups and the China-area check.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.airdata.dstinfo.DstRules;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.gts.TimeCorrectInfo;
import com.dradania.casiolib.location.CountryJudgmentServer;
import com.dradania.casiolib.location.LocationSettings;
import com.dradania.casiolib.util.CasioLibPrefs;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.Log;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class LocationManager implements LocationSettings.IOnStateChangeListener {

    static final double INVALID_MAP_POINT = 0.0;

    private static LocationManager instance = null;

    /**
     * The first call creates the instance, and that also registers it once with the location
     * settings. The service held by Library must already exist at that point, because the
     * constructor reads it.
     */
    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    private LocationManager() {
        Library.getInstance().mService.getLocationSettings().addListener(this);
    }

    /**
     * Each method name maps to one branch, and unknown names get notImplemented. The Async-named
     * calls and GetCountryCodeFromMaxmind reply null at once and deliver the code later as
     * OnGetCountryCodeCompleted. GetCountryCodeFromGeometry, GeoPlugin, GeometryTest and
     * JudgeChinaAreaFromGeometry reply with the code itself. The casts on args assume the Dart
     * side sends the matching type.
     */
    public void receiveMethod(String method, Object args, MethodChannel.Result result) {
        if(method.equals("LocationManagerState")) {
            result.success(locationManagerState());
        } else if(method.equals("IsNeedLocationEnabledForScan")) {
            result.success(CasioLibUtil.isNeedLocationSettingsForScan());
        } else if(method.equals("GetTZLibInfo")) {
            result.success(getTZLibInfo((HashMap)args));
        } else if(method.equals("GetCountryCodeAsync")) {
            getCountryCodeAsync();
            result.success(null);
        } else if(method.equals("GetCountryCodeFromGeometryAsync")) {
            getCountryCodeAsync((HashMap)args);
            result.success(null);
        } else if(method.equals("GetCountryCode")) {
            result.success(getCountryCode());
        } else if(method.equals("GetCountryCodeFromTZLib")) {
            result.success(getCountryCodeFromTZLib((HashMap)args));
        } else if(method.equals("GetCountryCodeFromOSTimeZone")) {
            result.success(getCountryCodeFromOSTimeZone());
        } else if(method.equals("GetCountryCodeFromGeometry")) {
            getCountryCode((HashMap)args, result);
        } else if(method.equals("GetCountryCodeFromGeoPlugin")) {
            // A null args selects the GeoPlugin lookup that takes only the service. A map selects
            // the one that also passes Latitude and Longitude.
            if (args == null) {
                getCountryCodeFromGeoPlugin(result);
            } else {
                getCountryCodeFromGeoPlugin((HashMap)args, result);
            }
        } else if(method.equals("GetCountryCodeFromMaxmind")) {
            getCountryCodeFromMaxmind();
            result.success(null);
        } else if(method.equals("GetCountryCodeFromGeometryTest")) {
            getCountryCodeTest((HashMap)args, result);
        } else if(method.equals("JudgeChinaAreaFromGeometry")) {
            judgeChinaArea((HashMap)args, result);
        } else if(method.equals("UseTestCountryCode")) {
            result.success(useTestCountryCode());
        } else if(method.equals("SetUseTestCountryCode")) {
            setUseTestCountryCode((Boolean)args);
            result.success(null);
        } else if(method.equals("TestCountryCode")) {
            result.success(testContryCode());
        } else if(method.equals("SetTestCountryCode")) {
            setTestCountryCode((String) args);
            result.success(null);
        } else if (method.equals("SetTestMode")) {
            setTestMode((Boolean)args);
            result.success(null);
        } else if (method.equals("IsTestMode")) {
            result.success(isTestMode());
        } else if (method.equals("SetWebAPIFlags")) {
            setWebAPIFlags((int)args);
            result.success(null);
        } else if (method.equals("GetWebAPIFlags")) {
            result.success(getWebAPIFlags());
        } else {
            result.notImplemented();
        }
    }

    /**
     * Reports enable only when the location setting is on and location access is permitted. If
     * either is missing, it reports disable.
     */
    private String locationManagerState() {
        if (Library.getInstance().mService.getLocationSettings().isEnabled()
            && Library.getInstance().mService.isLocationAccessPermitted()) {
            return ("enable");
        } else {
            return ("disable");
        }
    }

    private HashMap getTZLibInfo( HashMap args ) {

        // Both keys must be present as doubles, because unboxing a missing value throws
        // NullPointerException.
        double latitude = (double)args.get("Latitude");
        double longitude = (double)args.get("Longitude");

        Log.d( Log.Tag.OTHER, "LocationManager.getTZLibInfo lat:" + latitude + ",lng:" + longitude );
        DstIdData dstIdData = DstIdData.load( CasioWatchLibPlugin.getApplicationContext(), CasioLibUtil.DeviceType.GPW_2000 );
        // If the DST id table cannot be loaded, the caller gets an empty map instead of an error.
        if( dstIdData == null ) return new HashMap();
        CityInfo cityInfo = CityInfo.createCityInfoFromTzLib( null, latitude, longitude, dstIdData );
        Log.d( Log.Tag.OTHER, "getTZLibInfo city:" + cityInfo.getCity() + " tzid:" + cityInfo.getTimeZoneId() + " cityApp:" + cityInfo.getDisplayCityForApp() );

        DstRules dstRule = CasioLib.getInstance().getAirData().getDstInfo().getDstRules();
        // annual holds two instants in milliseconds, annual[0] and annual[1]. Summer time is
        // judged separately at the current UTC instant, so Dst can be false even when a rule
        // exists.
        long[] annual = dstRule.getDstRule( cityInfo, null );
        Calendar utcNow = TimeCorrectInfo.getCommonCalendarUTC();
        boolean isSummerTime = dstRule.isSummerTime( cityInfo, null, utcNow.getTimeInMillis() );

        Calendar localAnnualBegin    = null;
        Calendar localAnnualEnd      = null;
        if( annual != null ) {
            // Equal begin and end values are treated as no summer-time period, and Begin and End
            // are then converted from null.
            if( annual[0] != annual[1] ) {
                localAnnualBegin    = TimeCorrectInfo.getCommonCalendarUTC(); localAnnualBegin.setTimeInMillis( annual[0] );
                localAnnualEnd      = TimeCorrectInfo.getCommonCalendarUTC(); localAnnualEnd.setTimeInMillis( annual[1] );
            }
        }

        // The reply map holds the city's time zone, DST difference and DST rule, the current
        // summer-time flag, UTC now as a string, and the period bounds as local-time strings.
        HashMap map = new HashMap();
        map.put("TimeZone", cityInfo.getTimeZone(null) );
        map.put("DstDiff", cityInfo.getDstDiff(null) );
        map.put("Dst", isSummerTime );   //Bool
        map.put("DstRule", cityInfo.getDstRule(null) );
        map.put("UTCTime", CasioWatchLibUtil.getStringForInvoke(utcNow) );
        map.put("Begin", CasioWatchLibUtil.getStringForInvokeInLocal(localAnnualBegin) );
        map.put("End", CasioWatchLibUtil.getStringForInvokeInLocal(localAnnualEnd) );
        return map;
    }

    private boolean useTestCountryCode() {
        return  CasioLibPrefs.isUseTestCountryCode( CasioWatchLibPlugin.getApplicationContext() );
    }

    private void setUseTestCountryCode(boolean isUseTestCountryCode) {
        CasioLibPrefs.setUseTestCountryCode( CasioWatchLibPlugin.getApplicationContext(), isUseTestCountryCode );
    }

    private String testContryCode() {
        return getStringFromContryCode( CasioLibPrefs.getTestCountryCode( CasioWatchLibPlugin.getApplicationContext() ) );
    }

    private void setTestCountryCode(String testCountryCode) {
        CasioLibPrefs.setTestCountryCode(CasioWatchLibPlugin.getApplicationContext(), getCountryTypeFromString( testCountryCode ) );
    }

    /**
     * With the test flag on, the stored test code is returned and CountryJudgmentServer is not
     * consulted.
     */
    private String getCountryCode() {
        if( useTestCountryCode() ) { return testContryCode(); }
        return getStringFromContryCode( Library.getInstance().mService.getCountryJudgmentServer().getCountryType() );
    }

    /**
     * This is the geometry lookup that honours the test override. Otherwise the coordinates go to
     * CountryJudgmentServer.getCountryType, and the type it returns is mapped to a string.
     */
    private String  getCountryCode(HashMap args) {
        if( useTestCountryCode() ) { return testContryCode(); }
        CasioWatchLibPlugin.getApplicationContext();
        double latitude = (double)args.get("Latitude");
        double longitude = (double)args.get("Longitude");

        Log.d( Log.Tag.OTHER, "LocationManager.getCountryCode lat:" + latitude + ",lng:" + longitude );
        return getStringFromContryCode( com.dradania.casiolib.location.CountryJudgmentServer.getCountryType( Library.getInstance().mService, latitude, longitude ) );
    }

    /**
     * Unlike getCountryCode, this lookup ignores the test-country override. So do the OS time
     * zone, GeoPlugin, Maxmind and test lookups.
     */
    private String getCountryCodeFromTZLib( HashMap args ) {
        double latitude = (double)args.get("Latitude");
        double longitude = (double)args.get("Longitude");

        Log.d( Log.Tag.OTHER, "LocationManager.getCountryCodeFromTZLib lat:" + latitude + ",lng:" + longitude );
        return getStringFromContryCode( com.dradania.casiolib.location.CountryJudgmentServer.getCountryTypeFromTZLib( Library.getInstance().mService, latitude, longitude ) );
    }


    private String getCountryCodeFromOSTimeZone() {
        return getStringFromContryCode( com.dradania.casiolib.location.CountryJudgmentServer.getCountryTypeFromOsTimeZone() );
    }

    private String getCountryCodeFromGeoPlugin() {
        Log.d( Log.Tag.OTHER, "LocationManager.getCountryCodeFromGeoPlugin IP Adress" );
        return getStringFromContryCode( com.dradania.casiolib.location.CountryJudgmentServer.getCountryTypeFromGeoPlugin( Library.getInstance().mService ) );
    }

    private String getCountryCodeFromGeoPlugin( HashMap args ) {
        double latitude = (double)args.get("Latitude");
        double longitude = (double)args.get("Longitude");

        Log.d( Log.Tag.OTHER, "LocationManager.getCountryCodeFromGeoPlugin lat:" + latitude + ",lng:" + longitude );
        return getStringFromContryCode( com.dradania.casiolib.location.CountryJudgmentServer.getCountryTypeFromGeoPlugin( Library.getInstance().mService, latitude, longitude ) );
    }

    /**
     * Nothing is returned here. The listener later turns the Maxmind country type into a string
     * and sends it as OnGetCountryCodeCompleted, the same event the async lookups use.
     */
    private void getCountryCodeFromMaxmind() {
        Log.d(Log.Tag.OTHER, "LocationManager.getCountryCodeFromMaxmind()");
        com.dradania.casiolib.location.CountryJudgmentServer.getCountryTypeFromMaxmind(Library.getInstance().mService,
                new com.dradania.casiolib.location.CountryJudgmentServer.IOnCountryTypeResultListener() {
                    @Override
                    public void onCountryTypeResult(com.dradania.casiolib.location.CountryJudgmentServer.CountryType countryType) {
                        String countryCodeString = getStringFromContryCode(countryType);
                        Log.d(Log.Tag.OTHER, "LocationManager.getCountryCodeFromMaxmind() countryCodeString=" + countryCodeString);
                        LocationManager.this.invokeEvent("OnGetCountryCodeCompleted", getOnGetCountryCodeCompletedMap(countryCodeString));
                    }
                });
    }

        /**
         * Besides the coordinates, args must carry IsTest as a boolean, which is passed through to
         * getCountryTypeTest unchanged.
         */
        private String getCountryCodeTest( HashMap args ) {
        double latitude = (double)args.get("Latitude");
        double longitude = (double)args.get("Longitude");
        boolean isTest = (boolean)args.get("IsTest");

        Log.d( Log.Tag.OTHER, "LocationManager.getCountryCode lat:" + latitude + ",lng:" + longitude + ",isTest=" + isTest );
        return getStringFromContryCode( com.dradania.casiolib.location.CountryJudgmentServer.getCountryTypeTest( Library.getInstance().mService, latitude, longitude, isTest ) );
    }

    /**
     * Honours the test override like getCountryCode(args). Otherwise the coordinates go to
     * CountryJudgmentServer.judgeChinaArea.
     */
    private String judgeChinaArea(HashMap args) {
        if( useTestCountryCode() ) { return testContryCode(); }
        CasioWatchLibPlugin.getApplicationContext();
        double latitude = (double)args.get("Latitude");
        double longitude = (double)args.get("Longitude");

        Log.d( Log.Tag.OTHER, "LocationManager.judgeChinaArea lat:" + latitude + ",lng:" + longitude );
        return getStringFromContryCode( com.dradania.casiolib.location.CountryJudgmentServer.judgeChinaArea( Library.getInstance().mService, latitude, longitude ) );
    }

    /**
     * The lookup runs on a pool thread, which replies on the main thread when it is done, so the
     * caller's thread is not held. Exceptions thrown inside the lookup arrive wrapped in
     * ExecutionException and go back as an error named after that wrapper class.
     */
    private void getCountryCode(HashMap args, MethodChannel.Result result) {
        replyOnMain(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getCountryCode(args);
            }
        }, result);
    }

    /**
     * done() runs on the pool thread after call() ends, so get() returns without waiting. The
     * success or error is then posted to the main looper, where Flutter results are answered. Each
     * call builds a new cached thread pool.
     */
    private void replyOnMain(Callable<String> lookup, final MethodChannel.Result result) {
        Executors.newCachedThreadPool().execute(new FutureTask<String>(lookup) {
            @Override
            protected void done() {
                try {
                    String s = get();
                    postToMain(new Runnable() {
                        @Override
                        public void run() {
                            result.success(s);
                        }
                    });
                } catch (InterruptedException e) {
                    Log.d(Log.Tag.OTHER, "catch" + e.getMessage() );
                    e.printStackTrace();
                    postError(result, e);
                } catch (ExecutionException e) {
                    Log.d(Log.Tag.OTHER, "catch" + e.getMessage() );
                    e.printStackTrace();
                    postError(result, e);
                }
            }
        });
    }

    /**
     * A new Handler on the main looper is made for each post. The runnable runs later on the UI
     * thread, after anything posted earlier.
     */
    private void postToMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void postError(final MethodChannel.Result result, final Exception e) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                result.error(e.getClass().getName(), e.getMessage(), e);
            }
        });
    }

    private void getCountryCodeFromGeoPlugin(HashMap args, MethodChannel.Result result) {
        replyOnMain(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getCountryCodeFromGeoPlugin(args);
            }
        }, result);
    }


    private void getCountryCodeFromGeoPlugin(MethodChannel.Result result) {
        replyOnMain(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getCountryCodeFromGeoPlugin();
            }
        }, result);
    }


    private void getCountryCodeTest(HashMap args, MethodChannel.Result result) {
        replyOnMain(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getCountryCodeTest(args);
            }
        }, result);
    }

    /**
     * Unlike the replyOnMain lookups, this blocks the caller's thread at future.get() until the
     * lookup ends, and it answers the result on that same thread.
     */
    private void judgeChinaArea(HashMap args, MethodChannel.Result result) {
        Future<String> future = Executors.newCachedThreadPool().submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return judgeChinaArea(args);
            }
        });

        try {
            String s = future.get();
            result.success(s);
        } catch (InterruptedException e) {
            Log.d(Log.Tag.OTHER, "catch" + e.getMessage() );
            e.printStackTrace();
            result.error(e.getClass().getName(), e.getMessage(), e);
        } catch (ExecutionException e) {
            Log.d(Log.Tag.OTHER, "catch" + e.getMessage() );
            e.printStackTrace();
            result.error(e.getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * Runs on a new plain thread and sends the completion event from that thread. The channel call
     * was already answered with null.
     */
    private void getCountryCodeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String s =  getCountryCode();
                LocationManager.this.invokeEvent("OnGetCountryCodeCompleted", LocationManager.this.getOnGetCountryCodeCompletedMap(s));
            }
        }).start();
    }

    /**
     * Same as the no-argument version, but it uses the coordinates and still honours the test
     * override.
     */
    private void getCountryCodeAsync(HashMap args) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String s = getCountryCode(args);
                LocationManager.this.invokeEvent("OnGetCountryCodeCompleted", LocationManager.this.getOnGetCountryCodeCompletedMap(s));
            }
        }).start();
    }

    /**
     * Test mode and the Web API flags are static state in CountryJudgmentServer, so these four
     * methods only pass values through.
     */
    private void setTestMode(boolean enable) {
        CountryJudgmentServer.setTestMode(enable);
    }

    private boolean isTestMode() {
        return CountryJudgmentServer.isTestMode();
    }

    private void setWebAPIFlags(int flags) {
        CountryJudgmentServer.setWebAPIFlags(flags);
    }

    private int getWebAPIFlags() {
        return CountryJudgmentServer.getWebAPIFlags();
    }

    private HashMap getOnGetCountryCodeCompletedMap(String countryCodeString) {
        HashMap map = new HashMap();
        map.put("CountryCode", countryCodeString);
        return map;
    }

    /**
     * For example, TW maps to "TW", and UNKNOWN or any type not listed falls to the default
     * "Unknown".
     */
    private String getStringFromContryCode(CountryJudgmentServer.CountryType countryCode) {
        switch(countryCode) {
            case CN:
                return "CN";
            case TW:
                return "TW";
            case KR:
                return "KR";
            case OTH:
                return "OTH";
            default:
                return "Unknown";
        }
    }

    /**
     * This is the inverse of getStringFromContryCode, with case-sensitive matching. For example,
     * "TW" becomes TW, while "tw" or "Unknown" becomes UNKNOWN, which reads back as "Unknown".
     */
    private CountryJudgmentServer.CountryType getCountryTypeFromString(String countryCodeString) {

        if( countryCodeString.equals( "CN" ) == true ) { return CountryJudgmentServer.CountryType.CN; }
        if( countryCodeString.equals( "TW" ) == true ) { return CountryJudgmentServer.CountryType.TW; }
        if( countryCodeString.equals( "KR" ) == true ) { return CountryJudgmentServer.CountryType.KR; }
        if( countryCodeString.equals( "OTH" ) == true ) { return CountryJudgmentServer.CountryType.OTH; }
        return CountryJudgmentServer.CountryType.UNKNOWN;
    }

    private void invokeEvent(String method) {
        CasioWatchLibPlugin.invokeEvent( "LocationManager." + method, null );
    }

    /**
     * Event names get the LocationManager. prefix, so OnGetCountryCodeCompleted is sent as
     * LocationManager.OnGetCountryCodeCompleted.
     */
    private void invokeEvent(String method, HashMap map) {
        CasioWatchLibPlugin.invokeEvent( "LocationManager." + method, map );
    }

    /**
     * Uses only the isEnabled flag, so unlike locationManagerState it does not check location
     * access permission.
     */
    @Override
    public void onSettingsStateChange(boolean isEnabled) {
        HashMap map = new HashMap();
        map.put("LocationManagerState", isEnabled ? "enable" : "disable" );
        invokeEvent( "OnLocationManagerStateUpdated", map );
    }
}
