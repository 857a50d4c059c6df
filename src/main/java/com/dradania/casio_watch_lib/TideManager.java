/*
 * Answers Flutter method-channel calls for tide data and tide settings. Port records come from
 * CasioLib's two lists, the 4-component and the 60-component tide infos, and are flattened into
 * maps. Single-port lookups also resolve time zone and DST values from the port's coordinates
 * through DstIdData and CityInfo. Writing tide settings hands the bytes to a WatchDataWriter for
 * the connected watch; the channel call returns at once, and the outcome arrives later as a
 * "TideManager.WriteTideAppSettingsResponse" event sent by the inner finish listener.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.airdata.dstinfo.CityInfo;
import com.dradania.casiolib.airdata.dstinfo.DstIdData;
import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.ble.client.WatchDataWriter;
import com.dradania.casiolib.ble.common.IOnFinishListener;
import com.dradania.casiolib.portdata.Port4ComponentTideInfo;
import com.dradania.casiolib.portdata.Port60ComponentTideInfo;
import com.dradania.casiolib.util.CasioLibUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TideManager {

    // --- Singleton ----------
    private static TideManager instance;

    /**
     * Lazily creates the single instance on first use. Unlike the buzzer manager, it registers
     * nothing at construction.
     */
    public static TideManager getInstance() {
        if (instance == null) {
            instance = new TideManager();
        }
        return instance;
    }

    /**
     * Both port getters take the port ID itself as the argument and return null when no port
     * matches. WriteTideAppSettings replies success immediately; its real result arrives only
     * through the response event.
     */
    public void receiveMethod(String methodName, Object args, MethodChannel.Result result) {
        if (methodName.equals("GetPort4ComponentTide")) {
            int portId = (Integer) args;
            result.success(getPort4ComponentTide(portId));

        } else if (methodName.equals("GetPort60ComponentTide")) {
            int portId = (Integer) args;
            result.success(getPort60ComponentTide(portId));

        } else if (methodName.equals("PortList")) {
            result.success(portList());

        } else if (methodName.equals("WriteTideAppSettings")) {
            HashMap map = (HashMap) args;
            writeTideAppSettings(map);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void invokeEvent(String methodName, HashMap arg) {
        CasioWatchLibPlugin.invokeEvent(getClass().getSimpleName() + "." + methodName, arg);
    }

    /**
     * Watch is null in the event when the identifier matched no connected watch, so the listener
     * must handle a failure without a watch.
     */
    private void OnWriteTideAppSettingsResponse(ConnectingWatch watch, boolean success) {
        HashMap arg = new HashMap();
        arg.put("Watch", watch == null ? null : BleManager.getInstance().watchMap(watch.mWatchInfo));
        arg.put("Success", success);
        invokeEvent("WriteTideAppSettingsResponse", arg);
    }

    /**
     * "AppHarborID" must be present and an Integer, because the cast unboxes it. If no connected
     * watch matches the identifier, failure is reported at once and nothing is written.
     */
    private void writeTideAppSettings(HashMap map) {
        String identifier = (String) map.get("Identifier");
        int appHarborId = (int) map.get("AppHarborID");
        byte[] data = (byte[]) map.get("Data");

        ConnectingWatch watch = BleManager.getInstance().getConnectingWatch(identifier);
        if (watch == null) {
            OnWriteTideAppSettingsResponse(watch, false);
            return;
        }
        WatchDataWriter writer = new WatchDataWriter(BleManager.getInstance().mService, watch.mConnectWatchClient, null);
        // Completion is asynchronous: the listener carries the watch so the later event can say
        // which watch the write was for.
        writer.writeTideData(appHarborId, data, new OnRemoteRssiChangedListener(this, watch));
    }

    /**
     * Places all 4-component ports first and then all 60-component ports. For the 60-component
     * ports, "Longitude" takes the app-side longitude rather than getLongitude.
     */
    private List<HashMap> portList() {
        List<HashMap> result = new ArrayList<>();
        for (Port4ComponentTideInfo info : CasioLib.getInstance().getPort4ComponentTideInfoList()) {
            HashMap map = new HashMap();
            map.put("PortID", info.getId());
            map.put("PortName", info.getPortName());
            map.put("Country", info.getCountry());
            map.put("Area", info.getArea());
            map.put("Latitude", info.getLatitude());
            map.put("Longitude", info.getLongitude());
            result.add(map);
        }
        for (Port60ComponentTideInfo info : CasioLib.getInstance().getPort60ComponentTideInfoList()) {
            HashMap map = new HashMap();
            map.put("PortID", info.getId());
            map.put("PortName", info.getPortName());
            map.put("Country", info.getCountry());
            map.put("Area", info.getArea());
            map.put("Latitude", info.getLatitude());
            map.put("Longitude", info.getLongitudeApp());
            result.add(map);
        }
        return result;
    }

    /**
     * Returns the first port with a matching ID. Its time zone is resolved from the app-side
     * longitude, and both longitudes are reported separately.
     */
    private HashMap getPort60ComponentTide(int portId) {
        for (Port60ComponentTideInfo info : CasioLib.getInstance().getPort60ComponentTideInfoList()) {
            if (portId == info.getId()) {
                CityInfo cityInfo = getTzLibInfo(info.getLatitude(), info.getLongitudeApp());
                HashMap map = new HashMap();
                map.put("PortName", info.getPortName());
                // "ListNo" tells the caller which list the port came from: 2 here and 1 for
                // 4-component ports.
                map.put("ListNo", 2);
                map.put("PortID", portId);
                map.put("PortName", info.getPortName());
                map.put("Country", info.getCountry());
                map.put("Area", info.getArea());
                map.put("Latitude", info.getLatitude());
                map.put("LongitudeWatch", info.getLongitude());
                map.put("LongitudeApp", info.getLongitudeApp());
                // All three time-zone fields become null together when getTzLibInfo returns null.
                map.put("TimeZone", cityInfo == null ? null : cityInfo.getTimeZone(null));
                map.put("DstDiff", cityInfo == null ? null : cityInfo.getDstDiff(null));
                map.put("DstRule", cityInfo == null ? null : cityInfo.getDstRule(null));
                map.put("Z0", info.getZ0());
                map.put("GraphPattern", info.getGraphPattern());
                map.put("HcA", info.getValue_HcA());
                map.put("HcP", info.getValue_HcP());
                map.put("HcT", info.getValue_HcT());
                return map;
            }
        }
        return null;
    }

    /**
     * Same lookup against the 4-component list, except that one longitude serves as both the watch
     * and the app value.
     */
    private HashMap getPort4ComponentTide(int portId) {
        for (Port4ComponentTideInfo info : CasioLib.getInstance().getPort4ComponentTideInfoList()) {
            if (portId == info.getId()) {
                CityInfo cityInfo = getTzLibInfo(info.getLatitude(), info.getLongitude());
                HashMap map = new HashMap();
                map.put("ListNo", 1);
                map.put("PortID", portId);
                map.put("PortName", info.getPortName());
                map.put("Country", info.getCountry());
                map.put("Area", info.getArea());
                map.put("Latitude", info.getLatitude());
                map.put("LongitudeWatch", info.getLongitude());
                map.put("LongitudeApp", info.getLongitude());
                map.put("TimeZone", cityInfo == null ? null : cityInfo.getTimeZone(null));
                map.put("DstDiff", cityInfo == null ? null : cityInfo.getDstDiff(null));
                map.put("DstRule", cityInfo == null ? null : cityInfo.getDstRule(null));
                map.put("Z0", info.getZ0());
                map.put("GraphPattern", info.getGraphPattern());
                map.put("m2g", info.getValue_m2g());
                map.put("m2h", info.getValue_m2h());
                map.put("s2g", info.getValue_s2g());
                map.put("s2h", info.getValue_s2h());
                map.put("k1g", info.getValue_k1g());
                map.put("k1h", info.getValue_k1h());
                map.put("o1g", info.getValue_o1g());
                map.put("o1h", info.getValue_o1h());
                map.put("f4", info.getValue_f4());
                map.put("F4", info.getValue_F4());
                map.put("f6", info.getValue_f6());
                map.put("F6", info.getValue_F6());
                map.put("Jan", info.getValue_Jan());
                map.put("Feb", info.getValue_Feb());
                map.put("Mar", info.getValue_Mar());
                map.put("Apr", info.getValue_Apr());
                map.put("May", info.getValue_May());
                map.put("June", info.getValue_June());
                map.put("July", info.getValue_July());
                map.put("Aug", info.getValue_Aug());
                map.put("Sep", info.getValue_Sep());
                map.put("Oct", info.getValue_Oct());
                map.put("Nov", info.getValue_Nov());
                map.put("Dec", info.getValue_Dec());
                map.put("Jan_b", info.getValue_Jan_b());
                map.put("Feb_b", info.getValue_Feb_b());
                map.put("Mar_b", info.getValue_Mar_b());
                map.put("Apr_b", info.getValue_Apr_b());
                map.put("May_b", info.getValue_May_b());
                map.put("June_b", info.getValue_June_b());
                map.put("July_b", info.getValue_July_b());
                map.put("Aug_b", info.getValue_Aug_b());
                map.put("Sep_b", info.getValue_Sep_b());
                map.put("Oct_b", info.getValue_Oct_b());
                map.put("Nov_b", info.getValue_Nov_b());
                map.put("Dec_b", info.getValue_Dec_b());
                // These two keys are not read from the port record: "Jan_2_b" is always 0.0 and
                // "TimeDiff2" is the record's value times 60, so 9 is sent as 540.
                map.put("Jan_2_b", 0.0);
                map.put("TimeDiff2", info.getTimeDiff2() * 60);
                return map;
            }
        }
        return null;
    }

    /**
     * Reloads DstIdData for the GPW_2000 device type on every call. A failed load yields null,
     * which blanks the time-zone fields in the caller.
     */
    private static CityInfo getTzLibInfo(double latitude, double longitude) {
        DstIdData dstIdData = DstIdData.load(CasioWatchLibPlugin.getApplicationContext(), CasioLibUtil.DeviceType.GPW_2000);
        if (dstIdData == null) {
            return null;
        }
        return CityInfo.createCityInfoFromTzLib(null, latitude, longitude, dstIdData);
    }

    /**
     * Adapts the writer's IOnFinishListener callback into the parent's response event, reporting
     * the watch and the OK flag it was created with.
     */
    private class OnRemoteRssiChangedListener implements IOnFinishListener {

        TideManager mParent;
        ConnectingWatch mWatch;

        OnRemoteRssiChangedListener(TideManager parent, ConnectingWatch watch) {
            mParent = parent;
            mWatch = watch;
        }

        @Override
        public void onFinish(boolean isOK) {
            mParent.OnWriteTideAppSettingsResponse(mWatch, isOK);
        }
    }
}
