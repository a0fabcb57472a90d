/*
 * Stand-in for the gym's backend server, which can't be had here: a JDK HttpsServer on
 * https://localhost:8443 that answers the app's paths from backend.properties and what it is sent.
 * Run by run.sh: java Backend.java DIR, where DIR holds backend.properties and backend.p12.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final Properties data = new Properties();
    static Path dir;

    public static void main(String[] args) throws Exception {
        dir = Path.of(args[0]);
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dir.resolve("backend.properties").toFile()), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        char[] password = "movida".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("backend.p12").toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app/login", ex -> reply(ex, "application/json", login(form(ex))));
        server.createContext("/app/mytraining", ex -> reply(ex, "text/html", studentPage(ex, "training")));
        server.createContext("/app/myevaluation", ex -> reply(ex, "text/html", studentPage(ex, "evaluation")));
        server.createContext("/app/sendmail", ex -> reply(ex, "application/json", sendMail(form(ex))));
        server.createContext("/app/gcm", ex -> reply(ex, "application/json", registerDevice(form(ex))));
        server.createContext("/app/activities", ex -> reply(ex, "text/html", companyPage(form(ex), "Atividades", "activities")));
        server.createContext("/app/hours", ex -> reply(ex, "text/html", companyPage(form(ex), "Horários", "hours")));
        server.start();
    }

    /** The query string and, for a POST, the form body, as one map; the first value of a name wins. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                fields.putIfAbsent(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
        }
        return fields;
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON object of the given names and values. */
    static String json(String... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i++) {
            out.append(i == 0 ? "" : i % 2 == 1 ? ":" : ",").append('"');
            for (char c : pairs[i].toCharArray())
                out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            out.append('"');
        }
        return out.append('}').toString();
    }

    static String page(String title, String text) {
        return "<html><head><meta charset='utf-8'><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    static boolean is(String key, String value) {
        return value != null && value.equals(data.getProperty(key));
    }

    /** The student code whose property field equals value (with no field, the code itself), or null. */
    static String student(String field, String value) {
        for (String code : data.getProperty("students").split(","))
            if (field == null ? code.equals(value) : is(code + "." + field, value))
                return code;
        return null;
    }

    static String login(Map<String, String> in) {
        String key = in.getOrDefault("key", "");
        if (!is("api", key) || !is("token", in.get("token")))
            return json("api", key, "login", "0", "msg", "Aplicativo não autorizado.");
        String op = in.get("op"), code = "1".equals(op) ? student("digest", in.get("code")) : "2".equals(op) ? student(null, in.get("code")) : null;
        if (code == null)
            return json("api", key, "login", "0", "msg", "Código de acesso inválido.");
        String name = data.getProperty(code + ".name");
        return json("api", key, "login", "1", "alunoName", name, "alunoEmail", data.getProperty(code + ".email"),
                "alunoCode", code, "msg", "Bem-vindo(a), " + name + "!");
    }

    /** The student's training or evaluation page for a POST with the right tk, key and code. */
    static String studentPage(HttpExchange ex, String what) throws IOException {
        Map<String, String> in = form(ex);
        String code = student(null, in.get("code"));
        if (!is("token", in.get("tk")) || !is("api", in.get("key")) || code == null)
            return page("Acesso negado", "Chave, token ou código do aluno inválido.");
        return page(data.getProperty(code + ".name"), data.getProperty(code + "." + what));
    }

    /** The Activities or Hours page for the right tk. */
    static String companyPage(Map<String, String> in, String title, String what) {
        return is("token", in.get("tk")) ? page(title, data.getProperty(what)) : page("Acesso negado", "Token inválido.");
    }

    /** Keeps an accepted contact message in outbox.txt beside the stand-in. */
    static synchronized String sendMail(Map<String, String> in) throws IOException {
        String name = in.getOrDefault("inputName", "").trim(), email = in.getOrDefault("inputEmail", "").trim();
        String message = in.getOrDefault("inputMsg", "").trim();
        if (!is("apiMail", in.get("key")) || !is("token", in.get("token")))
            return json("send", "0", "msg", "Aplicativo não autorizado.");
        if (name.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || message.isEmpty())
            return json("send", "0", "msg", "Preencha nome, e-mail e mensagem.");
        String entry = "De: " + name + " <" + email + "> " + in.getOrDefault("inputPhone", "") + "\n" + message + "\n--\n";
        Files.writeString(dir.resolve("outbox.txt"), entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return json("send", "1", "msg", "Mensagem enviada. Obrigado, " + name + "!");
    }

    /** Keeps each device that registers for push in devices.txt: "1" when new, "2" when known. */
    static synchronized String registerDevice(Map<String, String> in) throws IOException {
        if (!is("token", in.get("token")))
            return json("feedback", "0");
        Path devices = dir.resolve("devices.txt");
        String device = in.get("UDID") + " " + in.get("regId") + " " + in.get("packageName");
        if (Files.exists(devices) && Files.readAllLines(devices, StandardCharsets.UTF_8).contains(device))
            return json("feedback", "2");
        Files.writeString(devices, device + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return json("feedback", "1");
    }
}
