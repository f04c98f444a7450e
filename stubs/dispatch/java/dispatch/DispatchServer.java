// Stand-in of the taxi dispatch server: HTTP(S) front, certificate, and the static hooks tests use.
package dispatch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The taxi dispatch server the app talks to, standing in on 127.0.0.1: port 443 with TLS and
 * port 80 plain, the same handlers on both. The company list lives at
 * /taxi_list/taxi_list_client.php, every company command at /taxi/client_app/get_taxi_light.php
 * (command from the query string or from a JSON body). Every command is answered with HTTP 200,
 * also a refusal, since the app treats any other status as a transport failure.
 */
public final class DispatchServer {
    static final String API = "0.5.6";
    static final String PASSWORD = "dispatch";

    /** One command: the key its reply goes under, whether it is answered before sign-in, its work. */
    private record Command(String replyKey, boolean open, Handler handler) {
    }

    interface Handler {
        JsonElement answer(Call call);
    }

    private static final Map<String, Command> COMMANDS = new HashMap<>();
    private static DispatchData data;
    /** The two listeners while serving; empty after stop(). */
    private static final List<HttpServer> SERVERS = new ArrayList<>();

    private DispatchServer() {
    }

    /** Registers a command whose reply goes under its own name and that needs a signed-in rider. */
    static void on(String command, Handler handler) {
        COMMANDS.put(command, new Command(command, false, handler));
    }

    /** Registers a command answered before sign-in (code request, authorization). */
    static void open(String command, Handler handler) {
        COMMANDS.put(command, new Command(command, true, handler));
    }

    /** Registers a command whose reply goes under another key (get_payment_token → payment_token). */
    static void on(String command, String replyKey, Handler handler) {
        COMMANDS.put(command, new Command(replyKey, false, handler));
    }

    public static void main(String[] args) {
        start();
        System.out.println("dispatch: listening on 127.0.0.1:443 (https) and 127.0.0.1:80 (http), data "
                + dataFile() + ", certificate in " + dir());
    }

    /**
     * Starts both listeners; later calls do nothing while they serve, so every test may call it.
     * The data is loaded at the first start and kept across stop() and a new start().
     */
    public static synchronized void start() {
        if (!SERVERS.isEmpty()) {
            return;
        }
        try {
            if (data == null) {
                DispatchData loaded = new DispatchData(JsonParser.parseString(
                        new String(Files.readAllBytes(dataFile()), StandardCharsets.UTF_8)).getAsJsonObject());
                AccountCommands.register();
                GeoCommands.register();
                OrderCommands.register();
                BillingCommands.register();
                data = loaded;
            }

            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir())));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            for (HttpServer server : Arrays.asList(https, http)) {
                server.createContext("/", DispatchServer::handle);
                server.start();
                SERVERS.add(server);
            }
        } catch (Exception e) {
            throw new IllegalStateException("dispatch stand-in did not start", e);
        }
    }

    /** For tests: closes both listeners, so the app finds no server until start() is called again. */
    public static synchronized void stop() {
        SERVERS.forEach(server -> server.stop(0));
        SERVERS.clear();
    }

    /** For tests: the sign-in code last made for the rider, as the log printed it; null before any. */
    public static String code(int idTaxi, String phone) {
        start();
        synchronized (data) {
            DispatchData.Rider rider = data.riders.get(idTaxi + ":" + phone);
            return rider == null ? null : rider.code;
        }
    }

    /** For tests: the company list holds only these companies; none given, all of them again. */
    public static void listed(Integer... ids) {
        start();
        synchronized (data) {
            data.listed.clear();
            data.listed.addAll(Arrays.asList(ids));
        }
    }

    /** For tests: the order counts as paid from now on (pay_order succeeds, the ride ends paid). */
    public static void markPaid(int orderId) {
        start();
        synchronized (data) {
            data.markPaid(orderId);
        }
    }

    /** For tests: the company's car drives to the given position, where get_cars finds it from now on. */
    public static void moveCar(int idTaxi, int carId, double lat, double lng) {
        start();
        synchronized (data) {
            data.moveCar(idTaxi, carId, lat, lng);
        }
    }

    /** For tests: every car of the company back on its stand from the data file, free. */
    public static void parkCars(int idTaxi) {
        start();
        synchronized (data) {
            data.parkCars(idTaxi);
        }
    }

    /** For tests: adds a payment card to a rider's card list; the first card becomes the default. */
    public static void addCard(int idTaxi, String phone, String cardNumber) {
        start();
        synchronized (data) {
            data.addCard(idTaxi, phone, cardNumber);
        }
    }

    /**
     * For tests: the order as the status poll answers it, without moving it on, plus "polls", the
     * number of status polls it has had; null for an unknown order.
     */
    public static JsonObject order(int orderId) {
        start();
        synchronized (data) {
            DispatchData.Order order = data.orders.get(orderId);
            if (order == null) {
                return null;
            }
            JsonObject o = OrderCommands.orderJson(order);
            o.addProperty("polls", order.polls);
            return o;
        }
    }

    /** For tests: sets one of a company's settings (sent at sign-in), e.g. id_payment_sys. */
    public static void setting(int idTaxi, String key, Object value) {
        start();
        synchronized (data) {
            data.companies.get(idTaxi).getAsJsonObject("settings").add(key, DispatchData.GSON.toJsonTree(value));
        }
    }

    /** For tests: sets one of a company's service info fields (sent at sign-in), e.g. its name. */
    public static void info(int idTaxi, String key, Object value) {
        start();
        synchronized (data) {
            data.companies.get(idTaxi).getAsJsonObject("service_info").add(key, DispatchData.GSON.toJsonTree(value));
        }
    }

    static Path dir() {
        return Paths.get(System.getProperty("dispatch.dir", "target/dispatch"));
    }

    static Path dataFile() {
        return Paths.get(System.getProperty("dispatch.data", "stubs/dispatch/data.json"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject reply;
            if (path.equals("/taxi_list/taxi_list_client.php")) {
                JsonObject params = params(exchange);
                synchronized (data) {
                    reply = new JsonObject();
                    reply.add("taxi_list", data.companyList(new Call(params)));
                }
            } else if (path.equals("/taxi/client_app/get_taxi_light.php")) {
                reply = answer(new Call(params(exchange)));
            } else if (path.equals("/taxi/client_app/bind_card.php")) {
                // The app's card pages end when the page calls TaxiAdminWFP.closeActivity().
                send(exchange, 200, "text/html; charset=utf-8", "<html><body><p>Card binding is refused.</p>"
                        + "<button onclick=\"TaxiAdminWFP.closeActivity()\">Back to the app</button></body></html>");
                return;
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found");
                return;
            }
            send(exchange, 200, "application/json; charset=utf-8", DispatchData.GSON.toJson(reply));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
        }
    }

    /** Runs the request's command; an unknown rider or company gets the refusal under the command's key. */
    private static JsonObject answer(Call call) {
        Command command = COMMANDS.get(call.command);
        JsonElement result;
        synchronized (data) {
            call.data = data;
            call.company = data.company(call.str("id_taxi"));
            call.rider = data.signedIn(call.company, call.str("phone"), call.str("code"));
            if (command == null) {
                result = DispatchData.status(-1, DispatchData.E_COMMAND, "Unknown command");
            } else if (call.company == null) {
                result = DispatchData.status(-1, DispatchData.E_COMPANY, "Unknown company");
            } else if (!command.open() && call.rider == null) {
                result = DispatchData.status(-1, DispatchData.E_AUTH, "Not authorized");
            } else {
                result = command.handler().answer(call);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add(command == null ? call.command : command.replyKey(), result);
        reply.addProperty("api", API);
        return reply;
    }

    /**
     * Query parameters (the first of a repeated key) merged with the members of a JSON body when
     * one is posted; the body wins on a clash.
     */
    private static JsonObject params(HttpExchange exchange) throws IOException {
        JsonObject params = new JsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!params.has(key)) {
                    params.add(key, new JsonPrimitive(value));
                }
            }
        }
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    params.add(e.getKey(), e.getValue());
                }
            }
        }
        return params;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The server key and the app's trust store are made with keytool at first start: server.p12
     * holds the key pair, trust.p12 the certificate alone, both with the password "dispatch";
     * server.crt is the certificate as PEM (for curl --cacert).
     */
    private static SSLContext sslContext(Path dir) throws Exception {
        Path key = dir.resolve("server.p12");
        Path trust = dir.resolve("trust.p12");
        if (!Files.exists(key) || !Files.exists(trust)) {
            Files.createDirectories(dir);
            Files.deleteIfExists(key);
            Files.deleteIfExists(trust);
            Path cert = dir.resolve("server.crt");
            Files.deleteIfExists(cert);
            keytool("-genkeypair", "-alias", "dispatch", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=dispatch.example", "-ext", "SAN=dns:dispatch.example,dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", key.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "dispatch", "-keystore", key.toString(), "-storepass", PASSWORD,
                    "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "dispatch", "-file", cert.toString(),
                    "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", PASSWORD);
        }
        // The JDK's own providers are named, since a test JVM may put another provider first.
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(key)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        // The JDK's TLS classes check their named groups once, when the first engine is made, and
        // fail under Conscrypt, which a Robolectric test JVM puts first: that check runs without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        Security.removeProvider("Conscrypt");
        try {
            context.createSSLEngine();
        } finally {
            if (conscrypt != null)
                Security.insertProviderAt(conscrypt, position);
        }
        return context;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }
}
