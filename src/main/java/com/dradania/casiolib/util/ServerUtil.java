/*
 * Network helpers: reading a stream into text, downloading a URL to a file over HTTP, and starting
 * an S3 object download. Downloader.download(url, output, body) calls connect, which opens the
 * connection and sends an optional form-encoded POST body. connect also stores the response stream
 * and a file output stream in fields. download then copies through a shared 1024-byte buffer, and
 * close releases both streams in finally. Because those streams live in instance fields, one
 * Downloader serves one download at a time, though it can be reused for consecutive ones.
 */
package com.dradania.casiolib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.dradania.casiolib.airdata.AWSS3Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 共通で使用するサーバ処理をするクラス<br>
 *
 */
public class ServerUtil
{
    /** インスタンス化しない */
    private ServerUtil() {}

    /**
     * @param inputStream 変換対象
     * @return 文字列
     * @throws IOException ストリームに問題が発生
     */
    public static String convertToString(InputStream inputStream) throws IOException
    {
        // Lines are appended without their terminators, so "a\nb" becomes "ab"; bytes are decoded
        // as UTF-8.
        StringBuilder builder = new StringBuilder();
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        try
        {
            while ((line = bufferReader.readLine()) != null)
            {
                builder.append(line);
            }
        }
        finally
        {
            // The caller's stream is closed whether reading succeeds or fails. A failed close is
            // only logged, while an IOException from reading still propagates.
            try
            {
                inputStream.close();
            }
            catch (Exception e)
            {
                Log.w(Log.Tag.OTHER, "ServerUtil.convertToString() catch:", e);
            }
        }
        return builder.toString();
    }

    /**
     * ダウンローダ<br/>
     * 1つのインスタンスで複数の連続したダウンロードを許可する.<br/>
     */
    public static class Downloader
    {
        /** connect : タイムアウト(read) */ private static final int TIMEOUT_READ  = 5000;
        /** connect : タイムアウト      */ private static final int TIMEOUT_CONNECT  = 30000;
        /** bufferSize                  */ private static final int BUFFER_SIZE = 1024;

        /** 更新ファイルのデータ書き出し用ストリーム */
        private FileOutputStream mFileOutputStream = null;
        /** ファイルのリードバッファー                */
        private BufferedInputStream mBufferedInputStream = null;
        /** Web/ストリームインターフェース用バッファ   */
        private final byte[] mBuffer = new byte[BUFFER_SIZE];

        /**
         * インスタンスを生成します.
         */
        public Downloader()
        {
        }

        /**
         * Webファイルをダウンロードする.<br/>
         * @param url ダウンロードURL
         * @param output 出力ファイル
         * @return true:ダウンロードイベント成功 false:失敗
         */
        public boolean download(String url, File output)
        {
            // The GET form: a null body makes connect skip all POST setup.
            return download(url, output, null);
        }

        /**
         * Webファイルをダウンロードする.<br/>
         * @param url ダウンロードURL
         * @param output 出力ファイル
         * @param body POST送信する値<br/>
         *             GETの場合は null.
         * @return 成功の場合 true を返す.
         */
        public boolean download(String url, File output, String body)
        {
            Log.d(Log.Tag.FILE, "ServerUtil.Downloader.download() url   =" + url);
            Log.d(Log.Tag.FILE, "ServerUtil.Downloader.download() output=" + output);
            Log.d(Log.Tag.FILE, "ServerUtil.Downloader.download() body=" + body);

            // Any IOException from connecting, reading or writing makes the result false, and
            // close still runs in finally.
            try
            {
                // 接続
                connect(url, output, body);

                if (mBufferedInputStream != null)
                {
                    int readLen;
                    // Copies in chunks of up to 1024 bytes; readLen is passed to write so a short
                    // final chunk does not write leftover buffer bytes.
                    while ((readLen = mBufferedInputStream.read(mBuffer)) != -1)
                    {
                        mFileOutputStream.write(mBuffer, 0, readLen);
                    }
                }
                else
                {
                    Log.d(Log.Tag.FILE, "ServerUtil.Downloader.download() bufferedInputStream is null");
                }
            }
            catch (IOException e)
            {
                Log.w(Log.Tag.FILE, "ServerUtil.Downloader.download() catch:", e);
                Log.d(Log.Tag.OTHER, "ServerUtil.Downloader.download() [DWLD] " + output.getName() + ", Failed");
                return false;
            }
            finally
            {
                // Once the copy has finished, a failure to flush or close is logged but does not
                // change the true result.
                try
                {
                    close();
                }
                catch (IOException e)
                {
                    Log.w(Log.Tag.FILE, "ServerUtil.Downloader.download() catch:", e);
                }
            }
            // Echo of the downloaded file at debug level only; readFile ignores names that do not
            // end in .txt.
            if (Log.isLoggable(android.util.Log.DEBUG))
            {
                // テキストファイルだけ読み出して表示する
                readFile(output);
            }

            Log.d(Log.Tag.OTHER, "ServerUtil.Downloader.download() [DWLD] " + output.getName() + ", Success");
            return true;
        }

        /**
         * AWS/S3からファイルをダウンロードする<br/>
         * @param context コンテキスト
         * @param bucketServer バケットサーバ
         * @param bucketName バケット名
         * @param outputFile 出力ファイル
         * @param transferListener ダウンロード処理の完了時にコールバックを受け取るリスナー
         */
        public void download(Context context, final String bucketServer, final String bucketName, final File outputFile,
                            final TransferListener transferListener)
        {

            // ネットワーク接続チェック
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network selectedNetwork = cm.getActiveNetwork();
            NetworkCapabilities nc = cm.getNetworkCapabilities(selectedNetwork);
            // A missing network, or one without internet capability, ends the call silently with
            // no listener callback.
            if(nc==null || !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                Log.w(Log.Tag.OTHER, "ServerUtil.Downloader.download() No network connection.");
                return;
            }
            // イベントがあるか
            boolean event;
            try
            {
                // An exception or a false result here also returns without the listener ever being
                // called.
                event = AWSS3Util.doesObjectExist(context, bucketName, bucketServer);
            }
            catch (Exception e)
            {
                Log.w(Log.Tag.OTHER, "ServerUtil.Downloader.download() catch:" + e);
                return;
            }
            if(!event)
                return;

            // ダウンロード処理
            TransferUtility transferUtility = AWSS3Util.getTransferUtility(context);
            // The transfer runs asynchronously, and the listener is attached only after the
            // download has been started. The listener is the caller's only way to learn of
            // completion or failure.
            TransferObserver observer =
                    transferUtility.download(bucketName, bucketServer, outputFile);
            observer.setTransferListener(transferListener);
        }

        /**
         * 接続する.<Br>
         * @param url  URL
         * @param output 出力ファイル
         * @param body POST送信する値<br/>
         *             GETの場合は null.
         * @throws IOException 入出力例外
         */
        private void connect(String url, File output, String body) throws IOException
        {
            // A malformed URL throws MalformedURLException, which is an IOException, so download
            // returns false.
            final URL pUrl = new URL(url);

            // HTTPセット
            final URLConnection urlConnection = pUrl.openConnection();
            final HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
            // Both timeouts are in milliseconds: 5 seconds for each blocking read and 30 seconds
            // to connect.
            httpUrlConnection.setReadTimeout(TIMEOUT_READ);
            httpUrlConnection.setConnectTimeout(TIMEOUT_CONNECT);

            // The method, doOutput and the body must all be set before getInputStream, which sends
            // the request.
            if(body != null)
            {
                httpUrlConnection.addRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setDoInput(true);

                OutputStream outputStream = httpUrlConnection.getOutputStream();
                PrintStream ps = new PrintStream(outputStream, true, "UTF-8");
                ps.print(body);
                ps.close();
                // The body is flushed and the request stream closed before the response is
                // requested.
                outputStream.close();
            }

            // 接続
            final InputStream downLoadStream = httpUrlConnection.getInputStream();
            // Both streams are kept in fields so download can copy between them and close can
            // release them afterwards.
            mBufferedInputStream = new BufferedInputStream(downLoadStream, BUFFER_SIZE);

            // ファイル書き込みセット
            mFileOutputStream = new FileOutputStream(output);
        }

        /**
         * ファイルからの入出力をクローズ.<BR>
         * @throws IOException 入出力例外
         */
        private void close() throws IOException
        {
            // The output is flushed and closed before the input. Each field is set to null so a
            // later close does nothing and a new download starts from a clean state.
            if (mFileOutputStream != null)
            {
                mFileOutputStream.flush();
                mFileOutputStream.close();
                mFileOutputStream = null;
            }
            if (mBufferedInputStream != null)
            {
                mBufferedInputStream.close();
                mBufferedInputStream = null;
            }
        }

        /**
         * ファイルを読み出して TRACE する.<BR>
         *
         * @param file 対象ファイル
         */
        private void readFile(File file)
        {
            Log.d(Log.Tag.FILE, "ServerUtil.Downloader.readFile() read file=" + file);
            // Only files ending in .txt are logged line by line; for other files only the first
            // log line appears.
            if (file.getName().endsWith(".txt"))
            {
                FileReader reader = null;
                try
                {
                    reader = FileReader.createFromFile(file);
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        Log.d(Log.Tag.FILE, "ServerUtil.Downloader.readFile()   [" + line + "]");
                    }
                }
                catch (IOException e)
                {
                    Log.w(Log.Tag.OTHER, "ServerUtil.Downloader.readFile() catch:", e);
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
    }

    /**
     * サーバのタイプ
     */
    public enum TargetService
    {
        /** Azure. */
        AZURE,

        /** AWS S3. */
        AWS_S3
    }
}
