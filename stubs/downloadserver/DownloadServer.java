/*
 * Stand-in for the download servers of the library (the air-data file servers and the CEP / LLE
 * assist servers), which are not reachable from here. It runs on this machine only and serves,
 * from the files it holds (stubs/downloadserver/files/<server host>/...):
 *   GET  /<host>/<path>                               the file, or 404
 *   POST /<host>/sngs/sv/api.getAccessTicketWatch     form wsdid=... -> a new access ticket
 *   POST /<host>/sngs/sv/api.getAssistTextWatch       form wsdid, accessticket -> CEP JSON of <host>/cep/*
 *   POST /<host>/sngs/sv/api.getLLETextWatch          form wsdid, accessticket -> LLE JSON of <host>/lle/*
 * The library goes here when the system property casiolib.server_url is set to getBaseUrl().
 * Run: java -cp <classes> downloadserver.DownloadServer [root] [port]
 */
package downloadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadServer {

    private static final String API = "/sngs/sv/";

    private final File mRoot;
    private final HttpServer mServer;
    private final Set<String> mTickets = ConcurrentHashMap.newKeySet();

    public DownloadServer(File aRoot, int aPort) throws IOException {
        mRoot = aRoot.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
        mServer.createContext("/", this::handle);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    private void handle(HttpExchange aExchange) throws IOException {
        try {
            String path = aExchange.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? "" : path.substring(1, slash);
            if ("POST".equals(aExchange.getRequestMethod()) && slash > 0 && path.startsWith(API, slash)) {
                Map<String, String> form = parseForm(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String api = path.substring(slash + API.length());
                if (form.get("wsdid") == null) {
                    reply(aExchange, 400, "no wsdid");
                } else if (api.equals("api.getAccessTicketWatch")) {
                    String ticket = UUID.randomUUID().toString().replace("-", "");
                    mTickets.add(ticket);
                    reply(aExchange, 200, ticket);
                } else if (!mTickets.contains(form.get("accessticket"))) {
                    reply(aExchange, 403, "bad access ticket");
                } else if (api.equals("api.getAssistTextWatch")) {
                    reply(aExchange, 200, assistJson(new File(new File(mRoot, host), "cep"), false));
                } else if (api.equals("api.getLLETextWatch")) {
                    reply(aExchange, 200, assistJson(new File(new File(mRoot, host), "lle"), true));
                } else {
                    reply(aExchange, 404, "unknown api");
                }
            } else if ("GET".equals(aExchange.getRequestMethod())) {
                File file = new File(mRoot, path).getCanonicalFile();
                if (file.getPath().startsWith(mRoot.getPath() + File.separator) && file.isFile()) {
                    reply(aExchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(aExchange, 404, "not found");
                }
            } else {
                reply(aExchange, 405, "method not allowed");
            }
        } finally {
            aExchange.close();
        }
    }

    /**
     * The JSON of the files of a folder, each as space-separated hex bytes. CEP files are named for
     * today (UTC), LLE files keep their names and add their lengths and times (as Date.toString()
     * gives them, in UTC).
     */
    private static String assistJson(File aDir, boolean aIsLLE) throws IOException {
        File[] files = aDir.listFiles(File::isFile);
        files = files == null ? new File[0] : files;
        Arrays.sort(files);
        SimpleDateFormat day = new SimpleDateFormat("yyyy_MMdd", Locale.ENGLISH);
        SimpleDateFormat time = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder names = new StringBuilder();
        StringBuilder lengths = new StringBuilder();
        StringBuilder times = new StringBuilder();
        StringBuilder contents = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            String separator = i == 0 ? "" : ",";
            byte[] data = Files.readAllBytes(files[i].toPath());
            String name = aIsLLE ? files[i].getName() : "cep_s_" + day.format(new Date()) + "_" + files[i].getName();
            names.append(separator).append('"').append(name).append('"');
            lengths.append(separator).append(data.length);
            times.append(separator).append('"').append(time.format(new Date(files[i].lastModified()))).append('"');
            StringBuilder hex = new StringBuilder();
            for (byte b : data) {
                hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
            }
            contents.append(separator).append('"').append(hex).append('"');
        }
        return "{\"filenames\":[" + names + "],"
                + (aIsLLE ? "\"filelengths\":[" + lengths + "],\"filetimestamps\":[" + times + "]," : "")
                + "\"filecontents\":[" + contents + "]}";
    }

    private static Map<String, String> parseForm(String aBody) {
        Map<String, String> form = new HashMap<>();
        for (String pair : aBody.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange aExchange, int aStatus, String aBody) throws IOException {
        reply(aExchange, aStatus, aBody.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange aExchange, int aStatus, byte[] aBody) throws IOException {
        aExchange.sendResponseHeaders(aStatus, aBody.length == 0 ? -1 : aBody.length);
        try (OutputStream out = aExchange.getResponseBody()) {
            out.write(aBody);
        }
    }

    public static void main(String[] aArgs) throws IOException {
        DownloadServer server = new DownloadServer(new File(aArgs.length > 0 ? aArgs[0] : "stubs/downloadserver/files"),
                aArgs.length > 1 ? Integer.parseInt(aArgs[1]) : 8766);
        server.start();
        System.out.println("download server at " + server.getBaseUrl() + " (set -D" + "casiolib.server_url=" + server.getBaseUrl() + ")");
    }
}
