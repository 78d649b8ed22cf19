// Stand-in for the version listing service the plugin's update check asks (see stubs/ in the
// README): GET /v2/project/{id}/version over HTTPS on 127.0.0.1, answered in JSON, newest first,
// from a YAML or JSON file that maps project ids to their versions (version_number, name,
// date_published, files with their url), as stubs/versions.yml does; 404 for a project the file
// does not hold. Its certificate is self-signed for the service's host name; the plugin's JVM
// reaches it through jdk.net.hosts.file and javax.net.ssl.trustStore (stubs/start.sh).
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.yaml.snakeyaml.Yaml;

public final class VersionService {
    public static final String HOST = "api.modrinth.com";
    /** The password of the key store, which the plugin's JVM also takes as its trust store. */
    public static final String PASSWORD = "standin";
    private static final Pattern VERSIONS_PATH = Pattern.compile("/v2/project/([^/]+)/version");

    private VersionService() {
    }

    /** Arguments: the key store (made on first use) and the versions file. Serves on port 443. */
    public static void main(String[] args) throws Exception {
        start(new File(args[0]), Path.of(args[1]), 443);
        System.out.println("Serving " + args[1] + " as https://" + HOST + " on 127.0.0.1:443");
    }

    public static HttpsServer start(File keyStoreFile, Path versionsFile, int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(makeKeyStore(keyStoreFile))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(exchange, versionsFile));
        server.start();
        return server;
    }

    /** Makes a self-signed key pair for the host name with the JDK's keytool, unless the file exists. */
    private static File makeKeyStore(File file) throws IOException, InterruptedException {
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    private static void answer(HttpExchange exchange, Path versionsFile) throws IOException {
        Matcher path = VERSIONS_PATH.matcher(exchange.getRequestURI().getPath());
        Map<String, List<Map<String, Object>>> projects = new Yaml().load(Files.readString(versionsFile));
        List<Map<String, Object>> versions = path.matches() && exchange.getRequestMethod().equals("GET")
                ? projects.get(path.group(1)) : null;
        String body;
        int status;
        if (versions == null) {
            status = 404;
            body = "{\"error\":\"not_found\",\"description\":\"the requested project was not found\"}";
        } else {
            status = 200;
            List<Map<String, Object>> newestFirst = new ArrayList<>(versions);
            newestFirst.sort(Comparator.comparing((Map<String, Object> version) ->
                    String.valueOf(version.get("date_published"))).reversed());
            body = toJson(newestFirst);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String toJson(Object value) {
        if (value instanceof Map<?, ?> map) {
            List<String> members = new ArrayList<>();
            map.forEach((key, member) -> members.add(toJson(String.valueOf(key)) + ":" + toJson(member)));
            return "{" + String.join(",", members) + "}";
        }
        if (value instanceof List<?> list) {
            return "[" + String.join(",", list.stream().map(VersionService::toJson).toList()) + "]";
        }
        if (value instanceof String text) {
            StringBuilder quoted = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                quoted.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
            }
            return quoted.append('"').toString();
        }
        return String.valueOf(value);
    }
}
