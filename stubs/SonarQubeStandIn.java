/*
 * SonarQubeStandIn: a small stand-in for a SonarQube server, which can't be had here; it is not
 * SonarQube. On 127.0.0.1 it answers GET /api/issues/search from a JSON file of issues:
 * those of the project componentKeys names, at one of the severities asked for.
 *
 *   java -cp target/codecheck.jar:target/test-classes SonarQubeStandIn PORT stubs/sonarqube-issues.json
 */
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SonarQubeStandIn {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("SonarQube stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    /* Serves the issues of the file on 127.0.0.1 at port (0: a free one) until stopped */
    public static HttpServer start(int port, String issuesFile) throws Exception {
        JSONArray issues;
        try (FileReader reader = new FileReader(issuesFile)) {
            issues = (JSONArray) ((JSONObject) new JSONParser().parse(reader)).get("issues");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/issues/search", exchange -> search(exchange, issues));
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    static void search(HttpExchange exchange, JSONArray issues) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", "UTF-8"));
        }
        List<String> severities = Arrays.asList(query.getOrDefault("severities", "").split(","));
        int pageSize = Integer.parseInt(query.getOrDefault("ps", "100"));
        JSONArray page = new JSONArray();
        int total = 0;
        for (Object each : issues) {
            JSONObject issue = (JSONObject) each;
            if (String.valueOf(issue.get("component")).startsWith(query.get("componentKeys") + ":")
                    && (!query.containsKey("severities") || severities.contains(issue.get("severity")))) {
                if (total++ < pageSize) page.add(issue);
            }
        }
        JSONObject body = new JSONObject();
        body.put("total", total);
        // The page is always reported as 1 and any p parameter is ignored, unlike SonarQube, which
        // returns the page asked for.
        body.put("p", 1);
        body.put("ps", pageSize);
        body.put("issues", page);
        send(exchange, 200, body);
    }

    static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
