/*
 * Serves two Flutter method-channel calls that read and write five connection settings, each a
 * boolean enable flag paired with an int value, stored through CasioLibPrefs. receiveMethod picks
 * the call by name. The read path loads all ten prefs into a ConnectionParameter and returns it as
 * a HashMap. The write path builds a ConnectionParameter from the incoming map and writes each
 * field back. The nested ConnectionParameter class is the only bridge between the channel's map
 * form and the typed fields, so its key strings define the protocol shared with the Dart side.
 */
package com.dradania.casio_watch_lib;

import android.content.Context;

import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.CasioLibPrefs;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class ConnectionParameterManager {
    /**
     * Created lazily by getInstance and kept afterwards, so mContext and mService are fixed at the
     * first call.
     */
    private static ConnectionParameterManager instance ;

    /**
     * Application context taken from mService; every CasioLibPrefs read and write in this class
     * goes through it.
     */
    Context mContext;
    GattClientService mService;

    public static ConnectionParameterManager getInstance() {
        if (instance == null) {
            instance = new ConnectionParameterManager();
        }
        return instance;
    }

    /**
     * Library.getInstance().mService must already be set before the first getInstance call,
     * because getApplicationContext is called on it here and a null service would throw
     * NullPointerException.
     */
    private ConnectionParameterManager() {
        mService = Library.getInstance().mService;
        mContext = mService.getApplicationContext();
    }

    /**
     * Matches the exact, case-sensitive method name; any name other than the two handled ones gets
     * notImplemented, so the Dart caller receives an error rather than a silent success.
     */
    public void receiveMethod(final String method, final Object arguments, final MethodChannel.Result result) {
        if(method.equals("GetConnectionParameter")) {
            // The constructor arguments are positional pairs, flag then value, in the same order
            // as the fields, so swapping two pairs here would send values under the wrong keys
            // without any error.
            result.success(new ConnectionParameter(
                // SetConnectionParamCommand
                CasioLibPrefs.isUseConnectionParamCommand(mContext),
                CasioLibPrefs.getConnectionParamCommand(mContext),
                // SetConnectionParamMinimumConnectionInterval
                CasioLibPrefs.isUseConnectionParamMinimumConnectionInterval(mContext),
                CasioLibPrefs.getConnectionParamMinimumConnectionInterval(mContext),
                // SetConnectionParamMaxConnectionInterval
                CasioLibPrefs.isUseConnectionParamMaxConnectionInterval(mContext),
                CasioLibPrefs.getConnectionParamMaxConnectionInterval(mContext),
                // SetConnectionParamConnLatency
                CasioLibPrefs.isUseConnectionParamConnLatency(mContext),
                CasioLibPrefs.getConnectionParamConnLatency(mContext),
                // SetConnectionParamSupervisionTimeout
                CasioLibPrefs.isUseConnectionParamSupervisionTimeout(mContext),
                CasioLibPrefs.getConnectionParamSupervisionTimeout(mContext)
            ).toHashMap() );

        } else if(method.equals("SetConnectionParameter")) {
            // arguments must be a HashMap holding all ten keys with Boolean and Integer values. A
            // missing key unboxes null and throws NullPointerException, and a wrong type throws
            // ClassCastException; both happen before any pref is written.
            ConnectionParameter connectionParameter = new ConnectionParameter((HashMap) arguments);

            // Flag and value are written by separate calls, so a map from GetConnectionParameter
            // sent back unchanged restores the same ten stored values.
            CasioLibPrefs.setUseConnectionParamCommand(mContext, connectionParameter.useConnectionParamCommand);
            CasioLibPrefs.setConnectionParamCommand(mContext, connectionParameter.connectionParamCommand);
            // SetConnectionParamMinimumConnectionInterval
            CasioLibPrefs.setUseConnectionParamMinimumConnectionInterval(mContext, connectionParameter.useConnectionParamMinimumConnectionInterval);
            CasioLibPrefs.setConnectionParamMinimumConnectionInterval(mContext, connectionParameter.connectionParamMinimumConnectionInterval);
            // SetConnectionParamMaxConnectionInterval
            CasioLibPrefs.setUseConnectionParamMaxConnectionInterval(mContext, connectionParameter.useConnectionParamMaxConnectionInterval);
            CasioLibPrefs.setConnectionParamMaxConnectionInterval(mContext, connectionParameter.connectionParamMaxConnectionInterval);
            // SetConnectionParamConnLatency
            CasioLibPrefs.setUseConnectionParamConnLatency(mContext, connectionParameter.useConnectionParamConnLatency);
            CasioLibPrefs.setConnectionParamConnLatency(mContext, connectionParameter.connectionParamConnLatency);
            // SetConnectionParamSupervisionTimeout
            CasioLibPrefs.setUseConnectionParamSupervisionTimeout(mContext, connectionParameter.useConnectionParamSupervisionTimeout);
            CasioLibPrefs.setConnectionParamSupervisionTimeout(mContext, connectionParameter.connectionParamSupervisionTimeout);

            // Replies with null after all ten writes; the Dart side gets no echo of the stored
            // values.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * Holds the five flag-value pairs. A value is kept even when its flag is false, so a disabled
     * setting still round-trips its number.
     */
    private class ConnectionParameter {
        boolean useConnectionParamCommand;
        int connectionParamCommand;
        boolean useConnectionParamMinimumConnectionInterval;
        int connectionParamMinimumConnectionInterval;
        boolean useConnectionParamMaxConnectionInterval;
        int connectionParamMaxConnectionInterval;
        boolean useConnectionParamConnLatency;
        int connectionParamConnLatency;
        boolean useConnectionParamSupervisionTimeout;
        int connectionParamSupervisionTimeout;

        ConnectionParameter(boolean _useConnectionParamCommand, int _connectionParamCommand,
                             boolean _useConnectionParamMinimumConnectionInterval, int _connectionParamMinimumConnectionInterval,
                             boolean _useConnectionParamMaxConnectionInterval, int _connectionParamMaxConnectionInterval,
                             boolean _useConnectionParamConnLatency, int _connectionParamConnLatency,
                             boolean _useConnectionParamSupervisionTimeout, int _connectionParamSupervisionTimeout) {
            useConnectionParamCommand = _useConnectionParamCommand;
            connectionParamCommand = _connectionParamCommand;
            useConnectionParamMinimumConnectionInterval = _useConnectionParamMinimumConnectionInterval;
            connectionParamMinimumConnectionInterval = _connectionParamMinimumConnectionInterval;
            useConnectionParamMaxConnectionInterval = _useConnectionParamMaxConnectionInterval;
            connectionParamMaxConnectionInterval = _connectionParamMaxConnectionInterval;
            useConnectionParamConnLatency = _useConnectionParamConnLatency;
            connectionParamConnLatency = _connectionParamConnLatency;
            useConnectionParamSupervisionTimeout = _useConnectionParamSupervisionTimeout;
            connectionParamSupervisionTimeout = _connectionParamSupervisionTimeout;
        }
        /**
         * Reads the same ten keys that toHashMap writes, so the two must be edited together.
         * Flutter's standard codec delivers a Dart int as Integer only when it fits in 32 bits; a
         * larger one arrives as Long and fails the cast.
         */
        ConnectionParameter(HashMap value) {
            useConnectionParamCommand = (Boolean)value.get("UseConnectionParamCommand");
            connectionParamCommand = (Integer)value.get("ConnectionParamCommand");
            useConnectionParamMinimumConnectionInterval = (Boolean)value.get("UseConnectionParamMinimumConnectionInterval");
            connectionParamMinimumConnectionInterval = (Integer)value.get("ConnectionParamMinimumConnectionInterval");
            useConnectionParamMaxConnectionInterval = (Boolean)value.get("UseConnectionParamMaxConnectionInterval");
            connectionParamMaxConnectionInterval = (Integer)value.get("ConnectionParamMaxConnectionInterval");
            useConnectionParamConnLatency = (Boolean)value.get("UseConnectionParamConnLatency");
            connectionParamConnLatency = (Integer)value.get("ConnectionParamConnLatency");
            useConnectionParamSupervisionTimeout = (Boolean)value.get("UseConnectionParamSupervisionTimeout");
            connectionParamSupervisionTimeout = (Integer)value.get("ConnectionParamSupervisionTimeout");
        }

        /**
         * Booleans and ints are autoboxed into a raw HashMap whose string keys are the field names
         * used on the channel.
         */
        HashMap toHashMap() {
            HashMap value = new HashMap();
            value.put("UseConnectionParamCommand", useConnectionParamCommand);
            value.put("ConnectionParamCommand", connectionParamCommand);
            value.put("UseConnectionParamMinimumConnectionInterval", useConnectionParamMinimumConnectionInterval);
            value.put("ConnectionParamMinimumConnectionInterval", connectionParamMinimumConnectionInterval);
            value.put("UseConnectionParamMaxConnectionInterval", useConnectionParamMaxConnectionInterval);
            value.put("ConnectionParamMaxConnectionInterval", connectionParamMaxConnectionInterval);
            value.put("UseConnectionParamConnLatency", useConnectionParamConnLatency);
            value.put("ConnectionParamConnLatency", connectionParamConnLatency);
            value.put("UseConnectionParamSupervisionTimeout", useConnectionParamSupervisionTimeout);
            value.put("ConnectionParamSupervisionTimeout", connectionParamSupervisionTimeout);
            return value;
        }
    }
}
