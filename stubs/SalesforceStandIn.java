/*
 * SalesforceStandIn: a plain stand-in for one Salesforce org, which can't be had here; it is not
 * Salesforce. It keeps the org's records in memory, loaded from a JSON file (object name to a list
 * of records), and answers on 127.0.0.1 what CodeCheck's SoapRest sends: the SOAP login and
 * setPassword calls, SOQL queries of the form Select f1, f2 from Object [where Field='value'] [LIMIT n],
 * record updates, composite tree inserts and composite batch updates. Object and field names are
 * compared without regard to case.
 *
 *   java -cp target/codecheck.jar:target/test-classes SalesforceStandIn PORT stubs/salesforce-org.json
 */
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings({"unchecked", "deprecation"})
public class SalesforceStandIn {

    private static final Pattern SOQL = Pattern.compile("(?i)select\\s+(.+?)\\s+from\\s+(\\w+)"
            + "(?:\\s+where\\s+(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)')?(?:\\s+limit\\s+(\\d+))?\\s*");

    private final Map<String, List<JSONObject>> org = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private String serverUrl;
    private int lastId;

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Salesforce stand-in: log in at http://127.0.0.1:" + server.getAddress().getPort() + "/services/Soap/c/37.0");
    }

    /* Serves the org of the file on 127.0.0.1 at port (0: a free one) until stopped */
    public static HttpServer start(int port, String orgFile) throws Exception {
        SalesforceStandIn standIn = new SalesforceStandIn();
        try (FileReader reader = new FileReader(orgFile)) {
            JSONObject objects = (JSONObject) new JSONParser().parse(reader);
            for (Object name : objects.keySet()) {
                standIn.org.put((String) name, new ArrayList<>((JSONArray) objects.get(name)));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        standIn.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/services/Soap/c/37.0/00D000000000001";
        server.createContext("/services/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (method.equals("POST") && path.startsWith("/services/Soap/c/37.0")) {
                soap(exchange, body);
                return;
            }
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            // Sessions live until this process stops, unlike Salesforce, where a session ID
            // expires after a period of inactivity.
            if (!sessions.containsKey(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, error("INVALID_SESSION_ID", "Session expired or invalid"));
            } else if (method.equals("GET") && path.equals("/services/data/v37.0/query/")) {
                query(exchange, URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^q=", ""), "UTF-8"));
            } else if (method.equals("POST") && path.startsWith("/services/data/v37.0/sobjects/")
                    && "_HttpMethod=PATCH".equals(exchange.getRequestURI().getQuery())) {
                String[] parts = path.split("/");
                send(exchange, update(parts[5], parts[6], (JSONObject) new JSONParser().parse(body)) ? 204 : 404, null);
            } else if (method.equals("POST") && path.startsWith("/services/data/v34.0/composite/tree/")) {
                insert(exchange, path.substring(path.lastIndexOf('/') + 1), (JSONObject) new JSONParser().parse(body));
            } else if (method.equals("POST") && path.equals("/services/data/v37.0/composite/batch")) {
                batch(exchange, (JSONObject) new JSONParser().parse(body));
            } else {
                send(exchange, 404, error("NOT_FOUND", "The requested resource does not exist"));
            }
        } catch (ParseException e) {
            send(exchange, 400, error("JSON_PARSER_ERROR", e.toString()));
        }
    }

    private void soap(HttpExchange exchange, String body) throws IOException {
        String answer;
        if (body.contains("<urn:login>")) {
            JSONObject user = find("User", "Username", tag(body, "urn:username"));
            if (user == null || !tag(body, "urn:password").equals(user.get(field(user, "Password")))) {
                answer = fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
            } else {
                String sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, user);
                answer = "<loginResponse><result><serverUrl>" + serverUrl + "</serverUrl><sessionId>" + sessionId
                        + "</sessionId><userId>" + user.get("Id") + "</userId></result></loginResponse>";
            }
        } else if (body.contains("<urn:setPassword>")) {
            JSONObject user = find("User", "Id", tag(body, "urn:userId"));
            if (!sessions.containsKey(tag(body, "urn:sessionId"))) {
                answer = fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader");
            } else if (user == null) {
                answer = fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
            } else {
                user.put(field(user, "Password"), tag(body, "urn:password"));
                answer = "<setPasswordResponse><result/></setPasswordResponse>";
            }
        } else {
            answer = fault("INVALID_OPERATION", "Not a call of this stand-in");
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + answer + "</soapenv:Body></soapenv:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(answer.startsWith("<soapenv:Fault>") ? 500 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String fault(String code, String message) {
        return "<soapenv:Fault><faultcode>sf:" + code + "</faultcode><faultstring>" + code + ": " + message
                + "</faultstring></soapenv:Fault>";
    }

    private static String tag(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? StringEscapeUtils.unescapeXml(matcher.group(1)) : "";
    }

    private void query(HttpExchange exchange, String soql) throws IOException {
        Matcher parts = SOQL.matcher(soql);
        // Only one equality condition and an optional LIMIT are understood; clauses such as AND or
        // ORDER BY get MALFORMED_QUERY here, unlike Salesforce, which accepts them.
        if (!parts.matches() || !org.containsKey(parts.group(2))) {
            send(exchange, 400, error("MALFORMED_QUERY", "Not a query of this stand-in, or no such object: " + soql));
            return;
        }
        int limit = parts.group(5) == null ? Integer.MAX_VALUE : Integer.parseInt(parts.group(5));
        JSONArray records = new JSONArray();
        for (JSONObject record : org.get(parts.group(2))) {
            if (records.size() < limit && (parts.group(3) == null
                    || parts.group(4).replaceAll("\\\\(.)", "$1").equalsIgnoreCase(String.valueOf(record.get(field(record, parts.group(3))))))) {
                JSONObject attributes = new JSONObject();
                attributes.put("type", parts.group(2));
                attributes.put("url", "/services/data/v37.0/sobjects/" + parts.group(2) + "/" + record.get("Id"));
                JSONObject row = new JSONObject();
                row.put("attributes", attributes);
                for (String name : parts.group(1).split(",")) {
                    String field = field(record, name.trim());
                    // A field the record lacks comes back as null here, unlike Salesforce, which
                    // rejects a query that names a field the object does not have with
                    // INVALID_FIELD.
                    row.put(field, record.get(field));
                }
                records.add(row);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("totalSize", records.size());
        // All matching records are returned in one response with done true and no nextRecordsUrl,
        // unlike Salesforce, which splits large results into batches.
        answer.put("done", true);
        answer.put("records", records);
        send(exchange, 200, answer.toJSONString());
    }

    private void insert(HttpExchange exchange, String object, JSONObject request) throws IOException {
        if (!org.containsKey(object)) {
            send(exchange, 400, error("INVALID_TYPE", "sObject type '" + object + "' is not supported."));
            return;
        }
        JSONArray results = new JSONArray();
        for (Object each : (JSONArray) request.get("records")) {
            JSONObject record = (JSONObject) each;
            JSONObject attributes = (JSONObject) record.remove("attributes");
            // Every inserted record gets the same "a00" prefix whatever its object, unlike
            // Salesforce, where an ID's first three characters identify the object type.
            record.put("Id", String.format("a00%015d", ++lastId));
            org.get(object).add(record);
            JSONObject result = new JSONObject();
            result.put("referenceId", attributes == null ? null : attributes.get("referenceId"));
            result.put("id", record.get("Id"));
            results.add(result);
        }
        JSONObject answer = new JSONObject();
        // Records are stored as sent, with no check of field names, types or required fields, so
        // hasErrors is always false, unlike Salesforce, which reports such errors.
        answer.put("hasErrors", false);
        answer.put("results", results);
        send(exchange, 201, answer.toJSONString());
    }

    private void batch(HttpExchange exchange, JSONObject request) throws IOException {
        JSONArray results = new JSONArray();
        boolean hasErrors = false;
        for (Object each : (JSONArray) request.get("batchRequests")) {
            JSONObject subrequest = (JSONObject) each;
            String[] url = String.valueOf(subrequest.get("url")).split("/");
            boolean updated = url.length == 4 && update(url[2], url[3], (JSONObject) subrequest.get("richInput"));
            hasErrors |= !updated;
            JSONObject result = new JSONObject();
            result.put("statusCode", updated ? 204 : 404);
            result.put("result", null);
            results.add(result);
        }
        JSONObject answer = new JSONObject();
        answer.put("hasErrors", hasErrors);
        answer.put("results", results);
        send(exchange, 200, answer.toJSONString());
    }

    /* Sets the fields of the object's record with the id; false when there is no such record */
    private boolean update(String object, String id, JSONObject fields) {
        JSONObject record = find(object, "Id", id);
        if (record == null) {
            return false;
        }
        for (Object name : fields.keySet()) {
            // Unknown field names are simply added to the record, unlike Salesforce, which rejects
            // an update naming a field the object lacks.
            record.put(field(record, (String) name), fields.get(name));
        }
        return true;
    }

    private JSONObject find(String object, String field, String value) {
        for (JSONObject record : org.getOrDefault(object, new ArrayList<>())) {
            if (value.equals(record.get(field(record, field)))) {
                return record;
            }
        }
        return null;
    }

    /* The record's own spelling of a field name, or the name itself when the record lacks it */
    private static String field(JSONObject record, String name) {
        for (Object key : record.keySet()) {
            if (name.equalsIgnoreCase((String) key)) {
                return (String) key;
            }
        }
        return name;
    }

    private static String error(String code, String message) {
        JSONObject error = new JSONObject();
        error.put("errorCode", code);
        error.put("message", message);
        JSONArray errors = new JSONArray();
        errors.add(error);
        return errors.toJSONString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
