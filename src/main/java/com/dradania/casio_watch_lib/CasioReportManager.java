/*
 * Delivers error and assert reports to one registered ICasioReportListener, from both the Flutter
 * side and Java callers. Flutter calls enter through receiveMethod, which unpacks argument maps
 * into "WATCHES - ..." titles or runs test sequences. Java callers use reportException and
 * reportAssert, which join the non-empty title, class, method and detail into "casio_watch_lib -
 * ..." reports. Both paths end in the private reportError and reportAssert overloads, which drop
 * the report when no listener is set and otherwise hand it to a single background thread.
 * registerListener also forwards NativeReportManager's reports to the same listener, outside that
 * executor.
 */
package com.dradania.casio_watch_lib;

import com.dradania.casiolib.util.Log;
import com.dradania.casiolib.util.NativeReportManager;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Report class
 */
@SuppressWarnings("rawtypes")
public class CasioReportManager {
    private static final String TAG = "CasioReportManager";
    /**
     * Title prefixes: the WATCHES pair marks reports that came from Flutter argument maps, and the
     * casio_watch_lib pair marks reports built by reportException and reportAssert.
     */
    private static final String WATCHES_EXCEPTION_TITLE = "WATCHES - Exception - ";
    private static final String WATCHES_ASSERT_TITLE = "WATCHES - Assert - ";
    private static final String CASIO_WATCH_LIB_EXCEPTION_TITLE = "casio_watch_lib - Exception - ";
    private static final String CASIO_WATCH_LIB_ASSERT_TITLE = "casio_watch_lib - Assert - ";

    /**
     * Keys looked up in Flutter argument maps: Title, Detail and Exception for exception reports,
     * and Title, OptionalMessage and StackTrace for assert reports.
     */
    private static final String KEY_MAP_TITLE = "Title";
    private static final String KEY_MAP_CLASS_NAME = "ClassName";
    private static final String KEY_MAP_METHOD_NAME = "MethodName";
    private static final String KEY_MAP_DETAIL = "Detail";
    private static final String KEY_MAP_EXCEPTION = "Exception";
    private static final String KEY_MAP_CONDITION = "Condition";
    private static final String KEY_MAP_STACK_TRACE = "StackTrace";
    private static final String KEY_MAP_OPTIONAL_MESSAGE = "OptionalMessage";

    /**
     * Singleton instance
     */
    private static CasioReportManager sInstance;
    /**
     * Lazily creates the single instance; synchronized so that two first calls at the same time
     * cannot create two managers.
     */
    public static synchronized CasioReportManager getInstance() {
        if (sInstance == null) {
            sInstance = new CasioReportManager();
        }
        return sInstance;
    }
    /** Constructor */
    private CasioReportManager() {
    }

    /**
     * onReportError receives exception reports and onReportValue receives assert reports, each
     * with an already prefixed title.
     */
    public interface ICasioReportListener {
        public void onReportError(String title, String errorValue, Exception exception);
        public void onReportValue(String title, String errorValue, String stackTrace);
    }

    /**
     * Checked when a report is submitted and read again inside the queued task, so clearing it can
     * drop reports that are already queued.
     */
    private ICasioReportListener mListener;
    /**
     * A single worker thread delivers reports one at a time, in the order they were submitted, off
     * the caller's thread.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Processing method call from Flutter
     * @param methodName Method name
     * @param arguments Arguments
     * @param result MethodChannel.Result
     */
    public void receiveMethod(String methodName, Object arguments,
                              MethodChannel.Result result) {

        // The two Watches methods expect a HashMap<String, Object>, and the two Assert tests
        // expect a Boolean. Another type throws ClassCastException, and a null Boolean throws
        // NullPointerException on unboxing. Unrecognized names are answered notImplemented.
        if (methodName.equals("WatchesException")) {
            watchesExceptionMap((HashMap<String, Object>) arguments);
            // Flutter gets its answer once the report is queued, before the listener has run.
            result.success(null);
        } else if (methodName.equals("WatchesAssert")) {
            watchesAssertMap((HashMap<String, Object>) arguments);
            result.success(null);
        } else if (methodName.equals("TestWatchLibException")) {
            testWatchLibException();
            result.success(null);
        } else if (methodName.equals("TestWatchLibAssert")) {
            boolean isOrWasNull = (boolean) arguments;
            testWatchLibAssert(isOrWasNull);
            result.success(null);
        } else if (methodName.equals("TestPreAlphaException")) {
            // The pre-alpha tests are delegated to NativeReportManager rather than built here.
            testPreAlphaException();
            result.success(null);
        } else if (methodName.equals("TestPreAlphaAssert")) {
            boolean isOrWasNull = (boolean) arguments;
            testPreAlphaAssert(isOrWasNull);
            result.success(null);
        } else {
            // Any unrecognized method name is answered with notImplemented.
            result.notImplemented();
        }
    }

    /**
     * Register Listener
     */
    public synchronized void registerListener(ICasioReportListener listener) {
        Log.d(Log.Tag.OTHER, "CasioReportManager registerListener() listener=" + listener);
        // Replaces any previous listener for the Java-side reports.
        mListener = listener;
        // The wrapper calls the listener passed in here directly instead of reading mListener, and
        // it does not use mExecutor.
        NativeReportManager.getInstance().registerListener(new NativeReportManager.INativeReportListener() {
            public void onReportError(String title, String errorValue, Exception exception) {
                Log.d(Log.Tag.OTHER, "CasioReportManager onReportError() title=" + title + " errorValue=" + errorValue + " exception=" + exception);
                listener.onReportError(title, errorValue, exception);
            }
            public void onReportValue(String title, String errorValue, String stackTrace) {
                Log.d(Log.Tag.OTHER, "CasioReportManager onReportValue() title=" + title + " errorValue=" + errorValue + " stackTrace=" + stackTrace);
                listener.onReportValue(title, errorValue, stackTrace);
            }
        });
    }

    /**
     * Unregister Listener
     */
    public synchronized void unregisterListener() {
        Log.d(Log.Tag.OTHER, "CasioReportManager unregisterListener()");
        // Clears both sides, so queued Java reports find no listener at run time and are dropped.
        mListener = null;
        NativeReportManager.getInstance().unregisterListener();
    }

    /**
     * Output of formatted exception report
     * @param title Report title
     * @param className Class name
     * @param methodName Method name
     * @param detail Detailed information
     * @param exception Exception
     */
    public void reportException(String title, String className, String methodName,
                                String detail, Exception exception) {
        // Setting Titles
        StringBuilder sbTitle = new StringBuilder();
        // The prefix is always present; with a null or empty title the result is just
        // "casio_watch_lib - Exception - ".
        sbTitle.append(CASIO_WATCH_LIB_EXCEPTION_TITLE);
        if (title != null && !title.isEmpty()) {
            sbTitle.append(title);
        }

        // Setting ErrorValue
        StringBuilder sbErrorValue = new StringBuilder();
        // Parts are joined with single spaces, each added only if non-empty. Example:
        // "BleManager", "testMethodA" and null give "BleManager testMethodA". A null className
        // with methodName "m" gives " m", with a leading space.
        if (className != null && !className.isEmpty()) {
            sbErrorValue.append(className);
        }
        if (methodName != null && !methodName.isEmpty()) {
            sbErrorValue.append(" ");
            sbErrorValue.append(methodName);
        }
        if (detail != null && !detail.isEmpty()) {
            sbErrorValue.append(" ");
            sbErrorValue.append(detail);
        }

        reportError(sbTitle.toString(), sbErrorValue.toString(), exception);
    }

    /**
     * Output of formatted assert report
     * @param isOrWasNull  Assertion condition (reported only if false)
     * @param title Report title
     * @param className Class name
     * @param methodName Method name
     * @param detail Detailed information
     * @param stackTrace StackTrace
     */
    public void reportAssert(boolean isOrWasNull, String title, String className, String methodName,
                             String detail, String stackTrace) {
        // Reports only when the condition is false; true means the assertion held and nothing is
        // logged or sent.
        if (isOrWasNull) {
            return;
        }

        // Setting Titles
        StringBuilder sbTitle = new StringBuilder();
        sbTitle.append(CASIO_WATCH_LIB_ASSERT_TITLE);
        if (title != null && !title.isEmpty()) {
            sbTitle.append(title);
        }

        // Setting ErrorValue
        StringBuilder sbErrorValue = new StringBuilder();
        if (className != null && !className.isEmpty()) {
            sbErrorValue.append(className);
        }
        if (methodName != null && !methodName.isEmpty()) {
            sbErrorValue.append(" ");
            sbErrorValue.append(methodName);
        }
        if (detail != null && !detail.isEmpty()) {
            sbErrorValue.append(" ");
            sbErrorValue.append(detail);
        }

        // Setting stackTrace
        if (stackTrace == null) {
            // A null stack trace becomes "", so this path never passes null to onReportValue,
            // although watchesAssertMap can.
            stackTrace = "";
        }

        // Resolves to the private three-argument overload, which does the logging and queuing.
        reportAssert(sbTitle.toString(), sbErrorValue.toString(), stackTrace);
    }

    /**
     * Exception Report
     * @param title Report title
     * @param errorValue Error values
     * @param exception Exception
     */
    private void reportError(final String title, final String errorValue, final Exception exception) {
        // The log line is written even when no listener is registered.
        Log.d(Log.Tag.OTHER, "CasioReportManager reportError() title=" + title + " errorValue=" + errorValue + " exception=" + exception);
        if (mListener == null) {
            return;
        }
        mExecutor.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read again on the worker thread so that a listener
                        // unregistered after submit is never called.
                        ICasioReportListener listener = mListener;
                        if (listener != null) {
                            listener.onReportError(title, errorValue, exception);
                        }
                    }
                });
    }

    /**
     * Assert Report
     * @param title Report title
     * @param errorValue Error values
     * @param stackTrace StackTrace
     */
    private void reportAssert(final String title, final String errorValue, final String stackTrace) {
        // Same delivery rules as reportError, but sent to onReportValue with a stack-trace string
        // instead of an Exception.
        Log.d(Log.Tag.OTHER, "CasioReportManager reportAssert() title=" + title + " errorValue=" + errorValue + " stackTrace=" + stackTrace);
        if (mListener == null) {
            return;
        }
        mExecutor.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        // Same re-read as in reportError, which guards against a listener cleared
                        // while the report was queued.
                        ICasioReportListener listener = mListener;
                        if (listener != null) {
                            listener.onReportValue(title, errorValue, stackTrace);
                        }
                    }
                });
    }

    /**
     * Processing method calls from Flutter (Exception)
     * @param arguments Argument
     */
    private void watchesExceptionMap(final HashMap<String, Object> arguments) {
        // A null map is ignored without any report, and receiveMethod still answers success.
        if (arguments != null) {
            String title = (String) arguments.get(KEY_MAP_TITLE);
            // The Detail entry becomes the error value; a missing entry passes null through.
            String errorValue = (String) arguments.get(KEY_MAP_DETAIL);

            // Wrap the exception text in an Exception, if present
            String exceptionString = (String) arguments.get(KEY_MAP_EXCEPTION);
            Exception exception = null;
            // Exception text that is missing or empty gives a null exception, and any other text
            // is wrapped so the listener always receives an Exception type.
            if (exceptionString != null && !exceptionString.isEmpty()) {
                exception = new Exception(exceptionString);
            }

            StringBuilder sbTitle = new StringBuilder();
            sbTitle.append(WATCHES_EXCEPTION_TITLE);
            // A missing Title is appended by StringBuilder as the text "null", giving "WATCHES -
            // Exception - null".
            sbTitle.append(title);
            reportError(sbTitle.toString(), errorValue, exception);
        }
    }

    /**
     * Processing method calls from Flutter (Assert)
     * @param arguments Argument
     */
    private void watchesAssertMap(final HashMap<String, Object> arguments) {
        // As with exceptions, a null map produces no report.
        if (arguments != null) {
            String title = (String) arguments.get(KEY_MAP_TITLE);
            // OptionalMessage becomes the error value; the stack trace is passed on unchanged, so
            // it can be null.
            String errorValue = (String) arguments.get(KEY_MAP_OPTIONAL_MESSAGE);
            String stackTrace = (String) arguments.get(KEY_MAP_STACK_TRACE);

            StringBuilder sbTitle = new StringBuilder();
            sbTitle.append(WATCHES_ASSERT_TITLE);
            // A missing Title is appended as "null", as in watchesExceptionMap.
            sbTitle.append(title);

            reportAssert(sbTitle.toString(), errorValue, stackTrace);
        }
    }

    /**
     * Exception Testing
     */
    private void testWatchLibException() {
        // Complete pattern
        reportException("casio_watch_lib_exception", "BleManager",
                "testMethodA", "testDetail", new Exception("test_casio_watch_lib_exception"));

        // Error Values: exception=null
        reportException("casio_watch_lib_exception", "BleManager",
                "testMethodA", "testDetail", null);

        // Error Values: detail=null
        reportException("casio_watch_lib_exception", "BleManager", "testMethodA", null,
                null);

        // Error Values: methodName=null
        reportException("casio_watch_lib_exception", "BleManager", null, null,
                null);

        // Error Values: className=null
        reportException("casio_watch_lib_exception", null, null, null,
                null);

        // Error Values: ALL null
        reportException(null, null, null, null,
                null);
    }

    /**
     * Assert Testing
     */
    private void testWatchLibAssert(boolean isOrWasNull) {
        // Complete pattern
        reportAssert(isOrWasNull,"casio_watch_lib_assert", "BleManager",
                "testMethodA", "testDetail", "testStackTrace");

        // Error Values: stackTrace=null
        reportAssert(isOrWasNull, "casio_watch_lib_assert", "BleManager",
                "testMethodA", "testDetail", null);

        // Error Values: detail=null
        reportAssert(isOrWasNull, "casio_watch_lib_assert", "BleManager",
                "testMethodA", null, null);

        // Error Values: methodName=null
        reportAssert(isOrWasNull, "casio_watch_lib_assert", "BleManager", null,
                null, null);

        // Error Values: className=null
        reportAssert(isOrWasNull, "casio_watch_lib_assert", null, null,
                null, null);

        // Error Values: ALL null
        reportAssert(isOrWasNull, null, null, null,
                null, null);
    }

    private void testPreAlphaException() {
        // Runs the native-side exception test in NativeReportManager.
        NativeReportManager.getInstance().testPreAlphaException();
    }

    private void testPreAlphaAssert(boolean isOrWasNull) {
        // Passes the assert condition on to NativeReportManager's native-side test.
        NativeReportManager.getInstance().testPreAlphaAssert(isOrWasNull);
    }
}
