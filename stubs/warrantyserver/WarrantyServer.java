/*
 * Stand-in for the warranty service that WatchSerialGetter asks and for the geoPlugin country
 * service that GeoPluginCountryAccessor asks; neither is reachable from here. It runs on this
 * machine only, with the host of each real URL as first path segment (AirDataConfig.toServerUrl):
 *   POST /warranty-service.example/connect/app/get_warranty_api.php         form AppID, ModuleID
 *        -> {"status":"1", "serial", "model_name_global", "warranty_start_date", "warranty_period"}
 *           for a module in the registry (warranty.csv), {"status":"0"} otherwise
 *   POST /warranty-service.example/connect/app/delete_personal_info_api.php form AppID, ModuleID
 *        -> {"status":"1"} when the module's record was removed, {"status":"0"} otherwise
 *   GET  /www.geoplugin.net/json.gp                      -> {"geoplugin_countryCode": country of this
 *        machine's time zone}
 *   GET  /www.geoplugin.net/extras/location.gp?lat=&lon= -> {"geoplugin_countryCode": country of the
 *        time zone at that position}
 * Form values and the returned warranty values are encrypted as AWSEncryptionUtil does, with the
 * key given (the app's warranty_encryption_key), and URL-encoded. Countries come from the time
 * zone map (us.dustinj.timezonemap) and the system's zone.tab.
 * The library goes here when the system property casiolib.server_url is set to getBaseUrl().
 * Run: java -cp <classes>:<time-zone map jars> warrantyserver.WarrantyServer [registry.csv] [key] [port]
 * (README: the command that lists the jars)
 */
package warrantyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import us.dustinj.timezonemap.TimeZoneMap;

public final class WarrantyServer {

    private static final String WARRANTY = "/warranty-service.example/connect/app/";
    private static final String GEOPLUGIN = "/www.geoplugin.net/";
    private static final File ZONE_TAB = new File("/usr/share/zoneinfo/zone.tab");

    private final HttpServer mServer;
    private final SecretKeySpec mKey;
    /** Module id -> serial, model name, warranty start date, warranty period. */
    private final Map<String, String[]> mRegistry = new ConcurrentHashMap<>();
    private final Map<String, String> mZoneCountries = new HashMap<>();

    public WarrantyServer(File aRegistry, String aKey, int aPort) throws Exception {
        List<String> lines = Files.readAllLines(aRegistry.toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] items = line.split(",");
            if (items.length >= 5) {
                mRegistry.put(items[0].trim(), Arrays.copyOfRange(items, 1, 5));
            }
        }
        if (ZONE_TAB.isFile()) {
            for (String line : Files.readAllLines(ZONE_TAB.toPath(), StandardCharsets.UTF_8)) {
                String[] items = line.split("\t");
                if (!line.startsWith("#") && items.length >= 3) {
                    mZoneCountries.put(items[2], items[0]);
                }
            }
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(aKey.getBytes(StandardCharsets.UTF_8));
        mKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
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
            if ("POST".equals(aExchange.getRequestMethod()) && path.startsWith(WARRANTY)) {
                Map<String, String> form = parseQuery(new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String moduleId;
                try {
                    decrypt(form.get("AppID"));
                    moduleId = decrypt(form.get("ModuleID"));
                } catch (Exception e) {
                    reply(aExchange, 400, "bad encryption");
                    return;
                }
                String api = path.substring(WARRANTY.length());
                if (api.equals("get_warranty_api.php")) {
                    String[] record = mRegistry.get(moduleId);
                    if (record == null) {
                        reply(aExchange, 200, "{\"status\":\"0\"}");
                    } else {
                        reply(aExchange, 200, "{\"status\":\"1\",\"serial\":\"" + encrypt(record[0])
                                + "\",\"model_name_global\":\"" + encrypt(record[1])
                                + "\",\"warranty_start_date\":\"" + encrypt(record[2])
                                + "\",\"warranty_period\":\"" + encrypt(record[3]) + "\"}");
                    }
                } else if (api.equals("delete_personal_info_api.php")) {
                    reply(aExchange, 200, "{\"status\":\"" + (mRegistry.remove(moduleId) != null ? "1" : "0") + "\"}");
                } else {
                    reply(aExchange, 404, "unknown api");
                }
            } else if ("GET".equals(aExchange.getRequestMethod()) && path.startsWith(GEOPLUGIN)) {
                String api = path.substring(GEOPLUGIN.length());
                String zoneId;
                if (api.equals("json.gp")) {
                    zoneId = TimeZone.getDefault().getID();
                } else if (api.equals("extras/location.gp")) {
                    Map<String, String> query = parseQuery(aExchange.getRequestURI().getRawQuery());
                    double lat = Double.parseDouble(query.get("lat"));
                    double lon = Double.parseDouble(query.get("lon"));
                    us.dustinj.timezonemap.TimeZone zone = TimeZoneMap.forRegion(lat - 0.5, lon - 0.5, lat + 0.5, lon + 0.5)
                            .getOverlappingTimeZone(lat, lon);
                    zoneId = (zone == null) ? null : zone.getZoneId();
                } else {
                    reply(aExchange, 404, "unknown api");
                    return;
                }
                String country = (zoneId == null) ? null : mZoneCountries.get(zoneId);
                // geoPlugin's real answer carries many more fields, such as a status, the country
                // name, region, city and coordinates. This reply holds geoplugin_countryCode
                // alone, with JSON null when no country was found.
                reply(aExchange, 200, "{\"geoplugin_countryCode\":" + (country == null ? "null" : "\"" + country + "\"") + "}");
            } else {
                reply(aExchange, 404, "not found");
            }
        } catch (RuntimeException e) {
            reply(aExchange, 400, String.valueOf(e));
        } finally {
            aExchange.close();
        }
    }

    private String encrypt(String aText) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(aText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return URLEncoder.encode(Base64.getEncoder().encodeToString(out), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String aText) throws Exception {
        byte[] in = Base64.getDecoder().decode(aText);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String aText) {
        Map<String, String> form = new HashMap<>();
        if (aText == null) {
            return form;
        }
        for (String pair : aText.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange aExchange, int aStatus, String aBody) throws IOException {
        byte[] body = aBody.getBytes(StandardCharsets.UTF_8);
        aExchange.sendResponseHeaders(aStatus, body.length == 0 ? -1 : body.length);
        try (OutputStream out = aExchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] aArgs) throws Exception {
        WarrantyServer server = new WarrantyServer(new File(aArgs.length > 0 ? aArgs[0] : "stubs/warrantyserver/warranty.csv"),
                aArgs.length > 1 ? aArgs[1] : "warranty-stand-in-key", aArgs.length > 2 ? Integer.parseInt(aArgs[2]) : 8767);
        server.start();
        System.out.println("warranty server at " + server.getBaseUrl() + " (set -Dcasiolib.server_url=" + server.getBaseUrl() + ")");
    }
}
