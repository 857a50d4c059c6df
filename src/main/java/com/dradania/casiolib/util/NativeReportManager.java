/*
 * Receives exception and assert reports, builds a title and a message for each, and hands them to
 * one registered listener on a background thread. Callers get the lazily created singleton,
 * register an INativeReportListener, then call reportException or reportAssert. Both build the
 * title from a fixed prefix plus an optional library version. Both join class name, method name
 * and detail with spaces, skipping null or empty parts. Delivery goes through a single-thread
 * executor, so callbacks run off the caller's thread, one at a time, in the order they were
 * submitted. A report made while no listener is registered is only logged.
 */
package com.dradania.casiolib.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * NativeからJavaに対して、例外やアサートが発生した時にレポートするためのクラス
 */
@SuppressWarnings("unused")
public class NativeReportManager
{
    /** クラスを識別するためのタグ名 */
    private static final String TAG = "NativeReportManager";

    /**
     * Title prefixes; a non-empty library version is appended straight after the trailing space,
     * with no separator added.
     */
    private static final String NATIVE_EXCEPTION_TITLE = "PreAlpha_Native.Droid - Exception - ";
    private static final String NATIVE_ASSERT_TITLE = "PreAlpha_Native.Droid - Assert - ";

    /**
     * シングルトンとして使用しているインスタンス
     */
    private static NativeReportManager sInstance;

    /**
     * Replaced or cleared by the synchronized register methods and read by report tasks on the
     * executor thread.
     */
    private INativeReportListener mListener = null;
    /**
     * A single worker thread keeps listener callbacks serialized in the order reports arrive.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * インスタンスを取得する.
     * @return {@code NativeReportManager} のインスタンス
     */
    public static synchronized NativeReportManager getInstance()
    {
        // Because the getter is synchronized, the instance is created at most once even when the
        // first calls are concurrent.
        if (sInstance == null)
        {
            sInstance = new NativeReportManager();
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private NativeReportManager()
    {

    }

    /**
     * Nativeの例外・アサートを受け取るリスナーを登録する
     * @param listener 例外・アサートを受け取るリスナー
     */
    public synchronized void registerListener(INativeReportListener listener)
    {
        Log.d(Log.Tag.OTHER, TAG + " registerListener() listener=" + listener);
        // Replaces any earlier listener; only one listener is held at a time.
        mListener = listener;
    }

    /**
     * Nativeの例外・アサートを受け取るリスナーを解除する
     */
    public synchronized void unregisterListener()
    {
        Log.d(Log.Tag.OTHER, TAG + " unregisterListener()");
        mListener = null;
    }

    /**
     * Native側で例外が発生した時にJavaにレポートする際に呼び出される.
     * @param className 例外が発生したクラス名
     * @param methodName 例外が発生したメソッド名
     * @param detail 例外の詳細文字列
     * @param exception 例外の中身
     */
    public void reportException(String libVersion, String className, String methodName, String detail, Exception exception)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(NATIVE_EXCEPTION_TITLE);
        if (libVersion != null && !libVersion.isEmpty())
        {
            builder.append(libVersion);
        }

        // Example: className "A", methodName null and detail "d" give "A d"; with className
        // missing but methodName "m", the message starts with a space, " m".
        StringBuilder errorMessage = new StringBuilder();
        if (className != null && !className.isEmpty())
        {
            errorMessage.append(className);
        }
        if (methodName != null && !methodName.isEmpty())
        {
            errorMessage.append(" ");
            errorMessage.append(methodName);
        }
        if (detail != null && !detail.isEmpty())
        {
            errorMessage.append(" ");
            errorMessage.append(detail);
        }
        reportError(builder.toString(), errorMessage.toString(), exception);
    }

    /**
     * Native側でアサートが発生した時にJavaにレポートする際に呼び出される.
     * @param className アサートが発生したクラス名
     * @param methodName アサートが発生したメソッド名
     * @param detail アサートの詳細文字列
     */
    public void reportAssert(boolean valueIf, String libVersion, String className, String methodName, String detail, String stackTrace)
    {
        // A true condition means the assertion held, so nothing is built, logged or reported.
        if (valueIf)
        {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(NATIVE_ASSERT_TITLE);
        if (libVersion != null && !libVersion.isEmpty())
        {
            builder.append(libVersion);
        }

        StringBuilder errorMessage = new StringBuilder();
        if (className != null && !className.isEmpty())
        {
            errorMessage.append(className);
        }
        if (methodName != null && !methodName.isEmpty())
        {
            errorMessage.append(" ");
            errorMessage.append(methodName);
        }
        if (detail != null && !detail.isEmpty())
        {
            errorMessage.append(" ");
            errorMessage.append(detail);
        }

        // A null stack trace becomes empty, so onReportValue never receives null for it from this
        // path.
        if (stackTrace == null)
        {
            stackTrace = "";
        }
        reportAssert(builder.toString(), errorMessage.toString(), stackTrace);
    }

    /**
     * Exception発行のテスト関数. NativeからのExceptionを模倣できる.
     */
    public void testPreAlphaException()
    {
        // The anonymous classes give the enclosing class and method names through reflection, used
        // here only as sample values.
        String className = new Object() {}.getClass().getEnclosingClass().getName();
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();

        // Each call drops one more argument, exercising every optional branch of the message
        // builder. The last call has all nulls and yields the bare prefix with an empty message.
        reportException("GattServerService", className, methodName, "detail", new Exception("test"));
        reportException("GattServerService", className, methodName, "detail", null);
        reportException("GattServerService", className, methodName, null, null);
        reportException("GattServerService", className, null, null, null);
        reportException("GattServerService", null, null, null, null);
        reportException(null, null, null, null, null);
    }

    /**
     * Assert発行のテスト関数. NativeからのAssertを模倣できる.
     */
    public void testPreAlphaAssert(boolean valueIf)
    {
        String className = new Object() {}.getClass().getEnclosingClass().getName();
        String methodName = new Object() {}.getClass().getEnclosingMethod().getName();

        // With valueIf true, every call returns at once and nothing reaches the listener.
        reportAssert(valueIf, "GattServerService", className, methodName, "detail", "testStackTrace");
        reportAssert(valueIf, "GattServerService", className, methodName, "detail", null);
        reportAssert(valueIf, "GattServerService", className, methodName, null, null);
        reportAssert(valueIf, "GattServerService", className, null, null, null);
        reportAssert(valueIf, "GattServerService", null, null, null, null);
        reportAssert(valueIf, null, null, null, null, null);
    }

    private void reportError(final String title, final String errorValue, final Exception exception)
    {
        Log.d(Log.Tag.OTHER, TAG + " reportError() title=" + title + " errorValue=" + errorValue +
                " exception=" + exception);
        // Checking here avoids queuing a task when nobody listens. The task still re-reads the
        // field because the listener may be unregistered before it runs.
        if(mListener==null){
            return;
        }
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                // The local copy makes the null check and the call use the same reference even if
                // the listener is unregistered meanwhile.
                INativeReportListener listener = mListener;
                if(listener != null){
                    listener.onReportError(title, errorValue, exception);
                }
            }
        });

    }

    /**
     * A private three-string overload, separate from the public boolean-first method; it routes to
     * onReportValue rather than onReportError.
     */
    private void reportAssert(final String title, final String errorValue, final String stackTrace)
    {
        Log.d(Log.Tag.OTHER, TAG + " reportAssert() title=" + title + " errorValue=" + errorValue +
                " stackTrace=" + stackTrace);
        if(mListener==null){
            return;
        }
        mExecutor.submit(new Runnable() {

            @Override
            public void run() {
                INativeReportListener listener = mListener;
                if(listener!=null){
                    listener.onReportValue(title, errorValue, stackTrace);
                }
            }
        });
    }

    /**
     * Both callbacks run on the manager's executor thread, not on the thread that made the report.
     */
    public interface INativeReportListener
    {
        void onReportValue(String title, String valueString, String stackTrace);
        void onReportError(String title, String errorString, Exception e);
    }
}
