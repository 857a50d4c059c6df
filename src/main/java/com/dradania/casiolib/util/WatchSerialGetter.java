/*
 * Fetches a watch's serial number, model name and warranty data from a remote server, and
 * separately asks the server to delete personal data for a module ID. Both public request methods
 * queue their work on one background thread, which reads cached watch data from GattClientService,
 * encrypts the app package name and module ID, URL-encodes them and POSTs them as a form. A JSON
 * reply whose status is URL-decoded and compared with "1" or "0" decides the result. For the
 * serial request, the fields are decrypted, a successful serial is written back to the cached
 * WatchInfo of paired watches, and each request ends with one callback posted to the main thread.
 */
package com.dradania.casiolib.util;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dradania.casiolib.airdata.AirDataConfig;
import com.dradania.casiolib.application.WatchInfo;
import com.dradania.casiolib.ble.client.GattClientService;
import com.dradania.casiolib.util.Log.Tag;
import com.dynatrace.android.callback.Callback;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * AWSサーバからシリアルを取得するクラス
 */
public class WatchSerialGetter {

    /**
     * AWSサーバからシリアル情報を取得できた際の通知
     */
    public static interface OnGetSerialCallback {

        /**
         * リクエストが終わった際に実行される
         * @param aResponse 取得結果
         */
        public abstract void onFinish(GetSerialResponse aResponse);
    }

    /**
     * シリアルを取得する際に取得するレスポンス
     */
    public static class GetSerialResponse {

        /**
         * 保持していたシリアル
         */
        public String mSavedSerial = null;

        /**
         * 取得したシリアル
         */
        public String mGetSerial = null;

        /**
         * 取得した品番
         */
        public String mModelNameGlobal = null;

        /**
         * 取得した保証期間開始日
         */
        public String mWarrantyStartDate = null;

        /**
         * 取得した保証期間
         */
        public String mWarrantyPeriod = null;
    }

    /**
     * URL のエンコード
     */
    private static final String ENCODE_CHARSET = "UTF-8";
    /**
     * AWS サーバのURL
     */
    private static final String SERVER_URL = "https://warranty-service.example/connect/app/get_warranty_api.php";
    /**
     * AWS サーバのURL (個人情報削除リクエスト)
     */
    private static final String SERVER_URL_DELETE = "https://warranty-service.example/connect/app/delete_personal_info_api.php";
    /**
     * AWS サーバにデータを送信する際のアプリIDのキー
     */
    private static final String KEY_APP_ID = "AppID";
    /**
     * AWS サーバにデータを送信する際のモジュールIDのキー
     */
    private static final String KEY_MODULE_ID = "ModuleID";
    /**
     * AWS サーバから送られてきたデータの状態ID
     */
    private static final String KEY_STATUS = "status";
    /**
     * AWS サーバがレスポンスを返す際のID:シリアル
     */
    private static final String KEY_SERIAL = "serial";
    /**
     * AWS サーバがレスポンスを返す際のID:品番
     */
    private static final String KEY_MODEL_NAME_GLOBAL = "model_name_global";
    /**
     * AWS サーバがレスポンスを返す際のID:保証期間開始日
     */
    private static final String KEY_WARRANTY_START_DATE = "warranty_start_date";
    /**
     * AWS サーバがレスポンスを返す際のID:保証期間
     */
    private static final String KEY_WARRANTY_PERIOD = "warranty_period";
    /**
     * AWS サーバから返ってきたステータスの値:成功
     */
    private static final String VALUE_STATUS_SUCCESS = "1";
    /**
     * AWS サーバから返ってきたステータスの値:失敗
     */
    private static final String VALUE_STATUS_FAILED = "0";
    /**
     * 処理を実行するタイムアウトの時間
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);

    /**
     * 処理を実行するためのスレッド
     */
    private final ExecutorService mExecutor;

    /**
     * サービスクラスのインスタンス
     */
    private final GattClientService mGattClientService;
    /**
     * コールバックをメインスレッドで実行するためのHandler
     */
    private final Handler mCallbackHandler;

    /**
     * コンストラクタ
     * @param aGattClientService GattService
     */
    public WatchSerialGetter(GattClientService aGattClientService) {
        mGattClientService = aGattClientService;
        // A single worker thread runs the tasks one at a time in the order they were submitted,
        // and both request types share it, so a delete request waits behind any pending serial
        // request.
        mExecutor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so every callback runs on the UI thread no matter which thread
        // queued it.
        mCallbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 終了処理
     */
    public void close() {
        // Tasks already queued still run and deliver their callbacks, but the executor rejects any
        // request submitted after this call.
        mExecutor.shutdown();
    }

    /**
     * コールバック処理
     * @param aCallback aCallback
     * @param aResponse aResponse
     */
    private void callback(final OnGetSerialCallback aCallback, final GetSerialResponse aResponse) {
        // Posting decouples the result from the worker thread, so the callback runs only after the
        // worker has moved on.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                aCallback.onFinish(aResponse);
            }
        });
    }

    /**
     * コールバック処理
     * @param aCallback aCallback
     * @param result 結果
     */
    private void callback(final IOnResultCallback aCallback, final boolean result) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                aCallback.onResult(result);
            }
        });
    }

    /**
     * シリアルの取得をリクエストする
     * @param aDevice BluetoothDevice
     * @param aCallback 結果のコールバック
     */
    public void request(final BluetoothDevice aDevice, final OnGetSerialCallback aCallback) {
        // Returns at once; the network work and the callback happen later.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                requestInternal(aDevice, aCallback);
            }
        });
    }

    /**
     * 個人情報削除をリクエストする
     * @param moduleId モジュールID
     * @param callback 結果のコールバック
     */
    public void requestDeletePersonalInfo(final String moduleId, final IOnResultCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                requestDeletePersonalInfoInternal(moduleId, callback);
            }
        });
    }

    /**
     * シリアルの取得をリクエストする
     * @param aDevice BluetoothDevice
     * @param aCallback 結果のコールバック
     */
    @SuppressWarnings("resource")
    private void requestInternal(BluetoothDevice aDevice, OnGetSerialCallback aCallback) {
        // The first failure branches return this object empty, and later ones return it with the
        // cached values, so a failed request still reports what the app already had.
        final GetSerialResponse response = new GetSerialResponse();

        // 入力チェック
        if (aDevice == null) {
            // With no device there is nothing to look up, so every field in the delivered response
            // is null.
            Log.w(Tag.OTHER, "WatchSerialGetter failed. BluetoothDevice is null.");
            callback(aCallback, response);
            return;
        }

        // The cached WatchInfo supplies both the fallback values and the module ID that identifies
        // the watch to the server.
        WatchInfo aWatchInfo = mGattClientService.getWatchInfo(aDevice);

        // レスポンスに情報をセットしておく
        response.mSavedSerial = aWatchInfo.getSerial();
        response.mModelNameGlobal = aWatchInfo.getModelNameGlobal();
        response.mWarrantyStartDate = aWatchInfo.getWarrantyStartDate();
        response.mWarrantyPeriod = aWatchInfo.getWarrantyPeriod();

        // モジュールIDがキャッシュされていれば送信
        final String mModuleId = aWatchInfo.getModuleId();
        // Without a module ID no request is sent, and the caller gets the cached values with
        // mGetSerial left null.
        if (mModuleId == null) {
            callback(aCallback, response);

            // 情報が無ければ実行しない
            Log.w(Tag.OTHER, "WatchSerialGetter failed. ModuleId is null.");
            return;
        }

        // 暗号化された値
        String appId = mGattClientService.getPackageName();
        String cryptAppId = null;
        String cryptModuleId = null;

        try {
            // An exception from either call leaves one or both values null, and the check below
            // turns that into an early callback.
            cryptAppId = AWSEncryptionUtil.encrypt(appId);
            cryptModuleId = AWSEncryptionUtil.encrypt(mModuleId);

        } catch (Exception e1) {
            Log.w(Tag.OTHER, "catch:", e1);
        }
        Log.d(Tag.OTHER, "WatchSerialGetter appId: " + appId + ", " + cryptAppId);
        Log.d(Tag.OTHER, "WatchSerialGetter moduleId: " + mModuleId + ", " + cryptModuleId);
        if (cryptAppId == null || cryptModuleId == null) {
            Log.w(Tag.OTHER, "WatchSerialGetter failed encrypt id.");
            callback(aCallback, response);
            return;
        }

        HttpURLConnection urlConnection = null;
        try {
            // Encryption output may hold characters that are reserved in a form body, so it is
            // encoded. For example, a '+' becomes %2B and a '/' becomes %2F.
            String encodeAppId = URLEncoder.encode(cryptAppId, ENCODE_CHARSET);
            String encodeModuleId = URLEncoder.encode(cryptModuleId, ENCODE_CHARSET);

            // The base URL is passed through AirDataConfig.toServerUrl before use, so the address
            // actually contacted is whatever that method returns.
            final URL url = new URL(AirDataConfig.toServerUrl(SERVER_URL));
            URLConnection connection = url.openConnection();
            // Each step of the connection (open, connect, streams, status) goes through the static
            // Callback helpers rather than calling the connection directly.
            Callback.openConnection(connection);
            urlConnection = (HttpURLConnection) connection;

            // タイムアウト時間設定
            urlConnection.setConnectTimeout(TIMEOUT);
            // Connect and read each get 5000 ms, so an unreachable or silent server ends in an
            // exception and the catch below.
            urlConnection.setReadTimeout(TIMEOUT);

            // ContentType, Method, Doなど設定
            urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestMethod("POST");
            // Output must be enabled before the body can be written, and input lets the reply be
            // read afterwards.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            Callback.connect(urlConnection);
            OutputStream outputStream = Callback.getOutputStream(urlConnection);
            // Autoflush with UTF-8 sends the ASCII body unchanged.
            PrintStream ps = new PrintStream(outputStream, true, ENCODE_CHARSET);

            // send data
            String sendData = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s", KEY_APP_ID,
                    encodeAppId, KEY_MODULE_ID, encodeModuleId);
            // The body has the form AppID=<encoded app id>&ModuleID=<encoded module id>.
            ps.print(sendData);
            // The body has to be complete and the stream closed before the status code is
            // requested, because reading the response ends the request phase.
            ps.close();
            outputStream.close();

            Log.d(Tag.OTHER, "WatchSerialGetter send: " + sendData);

            // 結果を取り出す
            final int code = Callback.getResponseCode(urlConnection);
            // The whole reply body is read into one string for JSON parsing.
            String responseData = ServerUtil.convertToString(Callback.getInputStream(urlConnection));

            Log.d(Tag.OTHER, "WatchSerialGetter HttpStatusCode: " + code);
            Log.d(Tag.OTHER, "WatchSerialGetter ResponseData: " + responseData);

            // Only a 200 reply is parsed. Any other code leaves the prefilled response as it is.
            if (code == HttpURLConnection.HTTP_OK) {
                parseResponseAndSave(aDevice, responseData, response);
            }

        } catch (Exception e) {
            // Any exception from encoding, I/O or parsing is only logged, and the caller still
            // gets the prefilled response below.
            Log.w(Tag.OTHER, "WatchSerialGetter catch:", e);
        } finally {
            if (urlConnection != null) {
                // Runs on both success and failure, so the connection is released before the
                // callback is queued.
                urlConnection.disconnect();
            }
        }
        // Every path through this method queues exactly one callback, either in an early return or
        // here.
        callback(aCallback, response);
    }

    /**
     * AWS サーバから帰ってきたレスポンスデータを解析して保存する。
     * @param aDevice BluetoothDevice
     * @param aResponseData 取得したレスポンスデータ
     * @param response レスポンスデータ
     * @throws Exception 例外
     */
    private void parseResponseAndSave(BluetoothDevice aDevice, String aResponseData,
            GetSerialResponse response) throws Exception {
        // Throws if the reply is not a JSON object. The exception propagates to the caller's catch
        // before the response has been touched.
        JSONObject json = new JSONObject(aResponseData);

        // ステータスを取り出す
        String status = json.getString(KEY_STATUS);
        // The status value is URL-decoded before comparison, so an encoded "1" still counts as
        // success.
        status = URLDecoder.decode(status, ENCODE_CHARSET);
        Log.d(Tag.OTHER, "WatchSerialGetter status: " + status);

        // Results are kept in locals and copied into the response only after every field has
        // parsed. A missing key (getString throws) therefore leaves the response and WatchInfo
        // unchanged.
        String serial = null;
        String modelNameGlobal = null;
        String warrantyStartDate = null;
        String warrantyPeriod = null;
        // A "0" status stands for a watch that is not registered. It yields the serial "NG" and
        // null for the other three fields.
        if (VALUE_STATUS_FAILED.equals(status)) {
            // 登録されていない場合、シリアルはNGとする
            serial = "NG";
        } else if (VALUE_STATUS_SUCCESS.equals(status)) {
            // 登録特定したとみなして、シリアルを取り出す
            String cryptSerial = json.getString(KEY_SERIAL);
            // Each field is undone in reverse of how the request was built: URL-decode, then
            // decrypt.
            cryptSerial = URLDecoder.decode(cryptSerial, ENCODE_CHARSET);

            serial = AWSEncryptionUtil.decrypt(cryptSerial);
            Log.d(Tag.OTHER, "WatchSerialGetter serial: " + cryptSerial + ", " + serial);
            // An empty decrypted value is treated as absent, so callers see null rather than "".
            if (TextUtils.isEmpty(serial)) {
                serial = null;
            }
            
            // 品番取り出し
            String cryptModelNameGlobal = json.getString(KEY_MODEL_NAME_GLOBAL);
            cryptModelNameGlobal = URLDecoder.decode(cryptModelNameGlobal, ENCODE_CHARSET);
            
            modelNameGlobal = AWSEncryptionUtil.decrypt(cryptModelNameGlobal);
            Log.d(Tag.OTHER, "WatchSerialGetter modelNameGlobal: " + cryptModelNameGlobal + ", " + modelNameGlobal);
            if (TextUtils.isEmpty(modelNameGlobal)) {
                modelNameGlobal = null;
            }
            
            // 保証期間開始日取り出し
            String cryptWarrantyStartDate = json.getString(KEY_WARRANTY_START_DATE);
            cryptWarrantyStartDate = URLDecoder.decode(cryptWarrantyStartDate, ENCODE_CHARSET);
            
            warrantyStartDate = AWSEncryptionUtil.decrypt(cryptWarrantyStartDate);
            Log.d(Tag.OTHER, "WatchSerialGetter warrantyStartDate: " + cryptWarrantyStartDate + ", " + warrantyStartDate);
            if (TextUtils.isEmpty(warrantyStartDate)) {
                warrantyStartDate = null;
            }
            
            // 保証期間取り出し
            String cryptWarrantyPeriod = json.getString(KEY_WARRANTY_PERIOD);
            cryptWarrantyPeriod = URLDecoder.decode(cryptWarrantyPeriod, ENCODE_CHARSET);
            
            warrantyPeriod = AWSEncryptionUtil.decrypt(cryptWarrantyPeriod);
            Log.d(Tag.OTHER, "WatchSerialGetter warrantyStartDate: " + cryptWarrantyPeriod + ", " + warrantyPeriod);
            if (TextUtils.isEmpty(warrantyPeriod)) {
                warrantyPeriod = null;
            }
        }
        
        // Traced cases: with "0", mGetSerial and mSavedSerial become "NG" and the rest null. With
        // "1" and an empty serial, the serial stays null but the other three take the decrypted
        // values. With any other status, all four become null while mSavedSerial keeps the cached
        // serial.
        response.mGetSerial = serial;
        response.mModelNameGlobal = modelNameGlobal;
        response.mWarrantyStartDate = warrantyStartDate;
        response.mWarrantyPeriod = warrantyPeriod;
        // A null serial skips the overwrite and the save, so the cached serial survives.
        if (serial != null) {
            // 帰ってきたシリアルを保持しているシリアルに上書き
            response.mSavedSerial = serial;

            // The WatchInfo is fetched again here because the one read in requestInternal is not
            // passed in.
            WatchInfo aWatchInfo = mGattClientService.getWatchInfo(aDevice);
            // ペアリング済み
            if (aWatchInfo.isPaired()) {
                // Only paired watches are persisted. An unpaired watch still gets the values in
                // the response but its cache is not updated.
                aWatchInfo.setSerial(serial);
                aWatchInfo.setModelNameGlobal(modelNameGlobal);
                aWatchInfo.setWarrantyStartDate(warrantyStartDate);
                aWatchInfo.setWarrantyPeriod(warrantyPeriod);
                // The null fields from a "0" reply are saved too, clearing any cached model and
                // warranty data for that watch.
                mGattClientService.updateWatchInfo(aWatchInfo);
            }
        }
    }

    /**
     * 個人情報削除リクエスト
     * @param moduleId モジュールID
     * @param callback 結果のコールバック
     * */
    @SuppressWarnings("resource")
    private void requestDeletePersonalInfoInternal(final String moduleId, final IOnResultCallback callback) {
        // モジュールIDがなければ実行しない
        if (moduleId == null) {
            // The delete flow has no device lookup, so the module ID comes straight from the
            // caller and null fails at once.
            Log.w(Tag.OTHER, "requestDeletePersonalInfo failed. ModuleId is null.");
            callback(callback, false);
            return;
        }

        // 暗号化された値
        String appId = mGattClientService.getPackageName();
        String cryptAppId = null;
        String cryptModuleId = null;

        try {
            cryptAppId = AWSEncryptionUtil.encrypt(appId);
            cryptModuleId = AWSEncryptionUtil.encrypt(moduleId);

        } catch (Exception e1) {
            Log.w(Tag.OTHER, "catch:", e1);
        }
        Log.d(Tag.OTHER, "WatchSerialGetter delete appId: " + appId + ", " + cryptAppId);
        Log.d(Tag.OTHER, "WatchSerialGetter delete moduleId: " + moduleId + ", " + cryptModuleId);
        // A failed encryption ends the request as a plain false, with nothing sent.
        if (cryptAppId == null || cryptModuleId == null) {
            Log.w(Tag.OTHER, "requestDeletePersonalInfo failed encrypt id.");
            callback(callback, false);
            return;
        }

        // Stays false unless a 200 reply parses with status "1".
        boolean result = false;
        HttpURLConnection urlConnection = null;
        try {
            String encodeAppId = URLEncoder.encode(cryptAppId, ENCODE_CHARSET);
            String encodeModuleId = URLEncoder.encode(cryptModuleId, ENCODE_CHARSET);

            final URL url = new URL(AirDataConfig.toServerUrl(SERVER_URL_DELETE));
            URLConnection connection = url.openConnection();
            Callback.openConnection(connection);
            urlConnection = (HttpURLConnection) connection;

            // タイムアウト時間設定
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);

            // ContentType, Method, Doなど設定
            urlConnection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            Callback.connect(urlConnection);
            OutputStream outputStream = Callback.getOutputStream(urlConnection);
            PrintStream ps = new PrintStream(outputStream, true, ENCODE_CHARSET);

            // send data
            String sendData = String.format(Locale.ENGLISH, "%1$s=%2$s&%3$s=%4$s", KEY_APP_ID,
                    encodeAppId, KEY_MODULE_ID, encodeModuleId);
            ps.print(sendData);
            ps.close();
            outputStream.close();

            Log.d(Tag.OTHER, "WatchSerialGetter delete send: " + sendData);

            // 結果を取り出す
            final int code = Callback.getResponseCode(urlConnection);
            String responseData = ServerUtil.convertToString(Callback.getInputStream(urlConnection));

            Log.d(Tag.OTHER, "WatchSerialGetter delete HttpStatusCode: " + code);
            Log.d(Tag.OTHER, "WatchSerialGetter delete ResponseData: " + responseData);

            // A non-200 code, a parse exception or any status other than "1" all give false, so
            // the caller cannot tell these apart.
            if (code == HttpURLConnection.HTTP_OK) {
                result = parseDeletePersonalInfoResponse(responseData);
            }

        } catch (Exception e) {
            Log.w(Tag.OTHER, "catch:", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Exactly one result is delivered on every path, here or in the early returns.
        callback(callback, result);
    }

    /**
     * 個人情報削除リクエストに対するレスポンスを解析
     * @param responseData レスポンスデータ
     * @return 個人情報削除完了ならtrue、失敗ならfalse
     * */
    private boolean parseDeletePersonalInfoResponse(String responseData) throws Exception {
        // An invalid JSON body or a missing status key throws, and the caller reports false.
        JSONObject json = new JSONObject(responseData);

        // ステータスを取り出す
        String status = json.getString(KEY_STATUS);
        status = URLDecoder.decode(status, ENCODE_CHARSET);
        Log.d(Tag.OTHER, "WatchSerialGetter status: " + status);

        // Only the decoded status "1" counts as success. "0" and any other value return false.
        return VALUE_STATUS_SUCCESS.equals(status);
    }
}
