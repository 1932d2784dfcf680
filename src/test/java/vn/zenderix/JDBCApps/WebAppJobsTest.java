package vn.zenderix.JDBCApps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.JndiConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job of the engine through the real web app (src/main/webapp) in embedded Jetty, over HTTP. */
class WebAppJobsTest {
    static Server server;
    static String base;
    @TempDir
    static Path tmp;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    /** the example at /, the same with debug=true at /dev, a broken definition at /broken */
    @BeforeAll
    static void start() throws Exception {
        server = new Server();
        ServerConnector c = new ServerConnector(server);
        c.setHost("localhost");
        server.addConnector(c);
        server.setHandler(new ContextHandlerCollection(webapp("/", Map.of()), webapp("/dev", Map.of("debug", "true")),
                webapp("/broken", Map.of("rest.config.file", new File("src/test/resources/broken-app.xml").getAbsolutePath()))));
        server.start();
        base = "http://localhost:" + c.getLocalPort();
    }

    static WebAppContext webapp(String path, Map<String, String> params) throws Exception {
        WebAppContext w = new WebAppContext("src/main/webapp", path);
        w.setParentLoaderPriority(true); // app classes and H2 from the test classpath
        w.addConfiguration(new EnvConfiguration(), new PlusConfiguration(), new JndiConfiguration()); // jetty-env.xml, JNDI
        if (!params.isEmpty()) { // web.xml wins over setInitParameter, not over an override descriptor
            StringBuilder sb = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\">");
            params.forEach((k, v) -> sb.append("<context-param><param-name>").append(k).append("</param-name><param-value>")
                    .append(v).append("</param-value></context-param>"));
            Path f = Files.writeString(tmp.resolve(path.substring(1) + ".xml"), sb.append("</web-app>"));
            w.addOverrideDescriptor(f.toString());
        }
        return w;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static HttpResponse<String> call(int status, String user, String method, String path, String type, String body,
                                     String... headers) throws Exception {
        return call(HTTP, status, user, method, path, type, body, headers);
    }

    /** sends a request through client c (user: BASIC user with password = name, or null), asserts its status */
    static HttpResponse<String> call(HttpClient c, int status, String user, String method, String path, String type,
                                     String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null)
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
        if (type != null)
            b.header("Content-Type", type);
        if (headers.length > 0)
            b.headers(headers);
        HttpResponse<String> r = c.send(b.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, r.statusCode(), method + " " + path + ": " + r.body());
        return r;
    }

    static HttpResponse<String> get(int status, String path, String... headers) throws Exception {
        return call(status, "admin", "GET", path, null, null, headers);
    }

    static JsonObject json(HttpResponse<String> r) {
        return Json.createReader(new StringReader(r.body())).readObject();
    }

    static String error(HttpResponse<String> r) {
        return json(r).getJsonObject("error").getString("message");
    }

    static String header(HttpResponse<String> r, String name) {
        return r.headers().firstValue(name).orElse(null);
    }

    /** POST /items: a new item of this test, its id */
    static long create(String name, String price) throws Exception {
        return json(call(201, "admin", "POST", "/api/items", "application/json",
                "{\"name\":\"" + name + "\",\"price\":" + price + "}")).getJsonObject("item").getJsonNumber("id").longValue();
    }

    @Test
    void startAndLoad() throws Exception {
        assertTrue(json(get(200, "/api/items")).getJsonArray("items").size() >= 3);
        // mistake: a broken definition is kept as the load error and answered with 503
        assertTrue(get(503, "/broken/api/items").body().contains("unknown statement \"nope\""));
    }

    @Test
    void functionRead() throws Exception {
        assertEquals("{\"id\":1,\"name\":\"apple\",\"price\":1.20,\"created\":\"2024-01-10\"}",
                json(get(200, "/api/items/1")).getJsonObject("item").toString());
        HttpResponse<String> r = get(404, "/api/items/99");
        assertEquals("NOT_FOUND", json(r).getJsonObject("error").getString("code"));
        assertEquals("item 99 not found", error(r));
        // mistake: a failing <check> gives 400 with its thenError
        assertEquals("limit: at most 50", error(get(400, "/api/items?limit=99")));
        // mistake: an empty id: its value is the empty text, not the param's name
        assertEquals("'' is not a valid long", error(get(400, "/api/items?id=")));
    }

    @Test
    void functionWrite() throws Exception {
        long id = create("kiwi", "2.5");
        String u = "/api/items/" + id;
        String updated = "{\"id\":" + id + ",\"updated\":1}";
        assertEquals(updated, call(200, "admin", "PUT", u, "application/json", "{\"item\":{\"price\":9.99}}").body());
        // an XML body gives every param a value (NULL when absent), so it repeats the path's id
        assertEquals(updated, call(200, "admin", "PUT", u, "application/xml", "<item><id>" + id + "</id><name>kiwi2</name></item>").body());
        JsonObject item = json(get(200, u)).getJsonObject("item");
        assertEquals("kiwi2 9.99", item.getString("name") + " " + item.get("price"));
        // the step after the insert throws: rolled back
        assertTrue(error(call(409, "admin", "POST", "/api/items", "application/json", "{\"name\":\"rollback\"}")).endsWith("is rolled back"));
        assertEquals(0, json(get(200, "/api/items?name=rollback")).getJsonArray("items").size());
        // whole body into a clob / a blob
        call(200, "admin", "PUT", u + "/note", "text/plain", "a note");
        assertEquals("a note", json(get(200, u + "/note")).getJsonArray("item-note").getJsonObject(0).getString("note"));
        call(200, "admin", "PUT", u + "/picture", "application/octet-stream", "\u0001PNG");
        assertEquals(Base64.getEncoder().encodeToString("\u0001PNG".getBytes(StandardCharsets.UTF_8)),
                json(get(200, u + "/picture")).getJsonArray("item-picture").getJsonObject(0).getString("picture"));
        // mistake: a body type the function can not read
        assertEquals("Not supported content-type text/csv", error(call(415, "admin", "POST", "/api/items", "text/csv", "a,b")));
    }

    @Test
    void stepControl() throws Exception {
        String b = get(200, "/api/control?n=42").body();
        assertTrue(b.contains("<control><number>42</number><copy>hello</copy><size>big</size><limit>5</limit>"
                + "<flags><bigSize>big</bigSize><checked>5</checked></flags></control>"), b); // throw anyFlag="big": off by then
        b = get(200, "/api/control?n=3&mode=break").body();
        assertTrue(b.contains("<inBlock>before break</inBlock>") && !b.contains("<size>"), b);
        assertEquals("", get(204, "/api/control?mode=stop").body());
        // mistake: n is not a number: the cast gives NULL, the flag stays off
        b = get(200, "/api/control?n=x").body();
        assertTrue(b.contains("<number></number>") && b.contains("<size>small</size>"), b);
    }

    @Test
    void httpStepsAndSession() throws Exception {
        get(202, "/api/http?do=status");
        assertEquals("items/1", header(get(303, "/api/http?do=redirect&id=1"), "Location"));
        assertEquals("Basic realm=\"JDBCApps demo\"", header(get(401, "/api/http?do=unauthorized"), "WWW-Authenticate"));
        assertEquals("Basic realm=authenticate, charset=UTF-8", header(get(401, "/api/http?do=challenge"), "WWW-Authenticate"));
        // a session value, imported by the next request (with sessionid), then the session invalidated
        HttpClient c = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        session(c, "?do=session&who=bob");
        JsonObject o = session(c, "");
        assertEquals("bob", o.getString("who"));
        assertFalse(o.getString("sessionid").isEmpty());
        session(c, "?do=logout");
        assertFalse(session(c, "").containsKey("who"));
        // mistake: a path value that does not parse
        assertEquals("'x' is not a valid long", error(get(400, "/api/http?do=redirect&id=x")));
    }

    static JsonObject session(HttpClient c, String query) throws Exception {
        return json(call(c, 200, "admin", "GET", "/api/http" + query, null, null));
    }

    @Test
    void paging() throws Exception {
        JsonObject o = json(get(200, "/api/items?limit=2&page=2"));
        assertEquals("[3, 4]", o.getJsonArray("items").getValuesAs(JsonObject.class).stream().map(i -> i.getInt("id")).collect(Collectors.toList()).toString());
        JsonObject p = o.getJsonObject("itemsPagingInfo");
        assertEquals("2 2 2 0 4", p.getInt("limit") + " " + p.getInt("offset") + " " + p.getInt("page") + " "
                + p.getInt("prevOffset") + " " + p.getInt("nextOffset"));
        // mistake: an offset that is not an int
        assertEquals("'x' is not a valid int", error(get(400, "/api/items?limit=2&offset=x")));
    }

    @Test
    void bulk() throws Exception {
        String rows = "\"rows\":[{\"name\":\"fig\",\"price\":1},{\"name\":\"grape\",\"price\":2}]}";
        JsonObject o = json(call(200, "admin", "POST", "/api/bulk", "application/json", "{" + rows));
        assertEquals(2, o.getInt("loadedRows"));
        assertEquals(2, o.getJsonArray("generatedIds").size());
        assertEquals(2, json(call(200, "admin", "POST", "/api/bulk", "application/json", "{\"batch\":true," + rows)).getInt("loadedRows"));
        String doc = "{\"doc\":{\"items\":[{\"name\":\"melon\",\"price\":3}]}}";
        assertEquals(1, json(call(200, "admin", "POST", "/api/bulk", "application/json", doc)).getInt("loadedRows"));
        assertEquals("Invalid JSON Array of variable doc: $.items",
                error(call(400, "admin", "POST", "/api/bulk", "application/json", doc.replace("items", "rows"))));
        // mistake: rows is not an array
        assertEquals("Invalid JSON input", error(call(400, "admin", "POST", "/api/bulk", "application/json", "{\"rows\":\"fig\"}")));
        // the rows under the input-wrap key; without that key nothing is loaded
        assertEquals(2, json(call(200, "admin", "PUT", "/api/bulk", "application/json", "{\"load\":{" + rows + "}")).getInt("loadedRows"));
        assertFalse(json(call(200, "admin", "PUT", "/api/bulk", "application/json", "{" + rows)).containsKey("loadedRows"));
    }

    @Test
    void stringMethods() throws Exception {
        assertEquals("{\"first\":\"red\",\"second\":\"green\",\"third\":\"blue\",\"head\":\"W\",\"rest\":\"or\",\"whole\":\"World\","
                        + "\"firstIsWho\":false,\"compared\":11,\"hasSecond\":true,\"hasWho\":false,\"reversed\":\"blue+green+red\",\"upper\":\"WORLD\","
                        + "\"formatted\":\"Hello World, first is red\",\"templated\":\"World likes green\",\"normalized\":\"red green blue\"}",
                get(200, "/api/methods/string?text=red,green,blue&who=World").body());
        // equal and contain ignore case by default
        JsonObject ci = json(get(200, "/api/methods/string?text=world,green,blue&who=World"));
        assertTrue(ci.getBoolean("firstIsWho") && ci.getBoolean("hasWho"), ci.toString());
        // mistake: no who and one item only: the methods give NULL or empty parts, no failure
        JsonObject o = json(get(200, "/api/methods/string?text=red"));
        assertTrue(o.isNull("upper") && !o.containsKey("second") && o.getString("templated").equals(" likes "), o.toString());
    }

    @Test
    void jsonMethods() throws Exception {
        assertEquals("{\"created\":\"{\\\"x\\\":\\\"one\\\",\\\"y\\\":2}\",\"docName\":\"kiwi\",\"docPrice\":2,\"docWidth\":null,\"listNames\":\"\","
                        + "\"merged\":\"{\\\"x\\\":\\\"one\\\",\\\"y\\\":2,\\\"name\\\":\\\"kiwi\\\",\\\"price\\\":2}\"}",
                get(200, "/api/methods/json?doc=%7B%22name%22:%22kiwi%22,%22price%22:2%7D").body());
        // a nested key path; a columnar extract of an empty list
        JsonObject o = json(get(200, "/api/methods/json?doc=%7B%22size%22:%7B%22w%22:3%7D%7D&list=%5B%5D"));
        assertEquals("3 []", o.get("docWidth") + " " + o.get("listNames"));
        // mistake: doc is not JSON
        assertEquals("doc[null]: Reading error", error(get(500, "/api/methods/json?doc=kiwi")));
    }

    @Test
    void commonMethods() throws Exception {
        JsonObject o = json(get(200, "/api/methods/common?text=hello"));
        assertEquals("aGVsbG8= 68656c6c6f true", o.getString("b64") + " " + o.getString("decodedHex") + " " + o.getBoolean("same"));
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", o.getString("sha256"));
        // key: the context param "key" (demo-secret); signs its only named value, text
        assertEquals("2d202fd8969c3ba34fa1956d674cbe8cba425cf86b63c78641fd199d350e089d", o.getString("hmac"));
        assertEquals(System.getenv("HOME"), o.isNull("home") ? null : o.getString("home"));
        assertEquals("bef6a523-4644-3b3c-92b0-d2b649624325", o.getString("nameUuid")); // context param uuid-name
        assertTrue(o.getString("randomHex").matches("[0-9a-f]{16}") && o.getString("uuid").matches("[0-9a-f-]{36}"), o.toString());
        // mistake: a key that is not hex
        assertTrue(error(get(500, "/api/methods/common?text=hello&key=zz")).contains("CalcHashOrHmac"));
    }

    @Test
    void exceptionWrite() throws Exception {
        assertTrue(get(422, "/api/control?n=x&mode=fail").body().endsWith("<control><error><status>422</status><code>E_MODE</code>"
                + "<message>mode fail failed for n=x</message></error><failedRequest><mode>fail</mode><n>x</n></failedRequest></control>"));
    }

    @Test
    void statementActions() throws Exception {
        long id = create("doomed", "5");
        assertEquals("{\"updatedRows\":1}", call(200, "admin", "DELETE", "/api/items/" + id, null, null).body());
        get(404, "/api/items/" + id); // committed
        assertEquals("{\"count\":1}", get(200, "/api/count?max=1").body()); // call statement: only banana
        String b = get(200, "/api/report?limit=1&offset=1").body(); // a paged query: the page only
        assertTrue(b.contains("<td>banana</td>") && !b.contains("<td>apple</td>"), b);
        // mistake: a method the entity does not have
        assertEquals("Method POST is not allowed on /count", error(call(405, "admin", "POST", "/api/count", null, null)));
    }

    @Test
    void accessControl() throws Exception {
        call(200, "user", "GET", "/api/items/1", null, null);
        assertEquals("basic realm=\"JDBCApps\"", header(call(401, null, "GET", "/api/items/1", null, null), "WWW-Authenticate"));
        // mistake: a user the permission block denies
        assertEquals("permission checking returns false.", error(call(403, "guest", "GET", "/api/items/1", null, null)));
    }

    @Test
    void imports() throws Exception {
        HttpResponse<String> r = get(200, "/api/http?do=header", "X-Count", "7", "X-Trace", "abc",
                "If-Modified-Since", "Wed, 21 Oct 2015 07:28:00 GMT");
        JsonObject o = json(r);
        assertEquals("7 abc admin", o.getInt("count") + " " + o.getString("trace") + " " + o.getString("auth-user"));
        assertTrue(o.getString("since").startsWith("2015-10-2"), o.toString()); // local time
        assertEquals("7 abc", header(r, "X-Count-Seen") + " " + header(r, "X-Trace-Seen"));
        // mistake: an int header that is not a number
        assertEquals("For input string: \"seven\"", error(get(400, "/api/http?do=header", "X-Count", "seven")));
    }

    @Test
    void filter() throws Exception {
        HttpResponse<String> r = call(200, null, "GET", "/static/hello.txt", null, null);
        assertTrue(r.body().startsWith("Hello from a static file"));
        assertEquals("JDBCApps example", header(r, "X-App"));
        // mistake: blocked=yes: 403 from the pre-parsing block, the chain stopped
        assertEquals("", call(403, null, "GET", "/static/hello.txt?blocked=yes", null, null).body());
    }

    @Test
    void devHelp() throws Exception {
        String b = get(200, "/dev/api/").body();
        for (String s : new String[]{"Welcome to \"JDBCApps example\"", "Items in a shop", "/items/{id}", "items-read", "item-delete", "/items/note"})
            assertTrue(b.contains(s), s);
        assertFalse(json(get(200, "/dev/api/items/1")).getJsonArray("debug").isEmpty());
        // mistake: a failing check; the error document carries the debug list too
        JsonObject o = json(get(400, "/dev/api/items?limit=99"));
        assertTrue(o.containsKey("debug") && o.containsKey("error"), o.toString());
    }

    @Test
    void swagger() throws Exception {
        JsonObject o = json(get(200, "/api/?swagger"));
        assertEquals(base.substring(7) + " /api [\"http\"]", o.getString("host") + " " + o.getString("basePath") + " " + o.get("schemes"));
        // mistake: not the swagger parameter: the index file
        assertTrue(get(200, "/api/?swaggerx").body().contains("<h1>JDBCApps example</h1>"));
    }

    @Test
    void outputFormats() throws Exception {
        HttpResponse<String> r = get(200, "/api/items?limit=2", "Accept", "text/csv");
        assertTrue(r.body().replace("\r", "").startsWith("id,name,price,day\n1,apple,1.20,10/01/2024\n"), r.body());
        assertEquals("text/csv; charset=UTF-8 Accept", header(r, "Content-Type") + " " + header(r, "Vary"));
        assertTrue(get(200, "/api/items/1", "Accept", "application/xml").body().contains("<items><item><id>1</id><name>apple</name>"));
        r = get(200, "/api/report");
        assertTrue(header(r, "Content-Type").startsWith("text/html") && r.body().contains("<td>apple</td>"), r.body());
        // the function's own XML writer, whatever the Accept
        assertTrue(get(200, "/api/control?n=1", "Accept", "text/csv").body().contains("<control><number>1</number>"));
        // mistake: an Accept no writer offers: the first (JSON)
        assertEquals(1, json(get(200, "/api/items/1", "Accept", "image/png")).getJsonObject("item").getInt("id"));
    }

    @Test
    void indexFile() throws Exception {
        HttpResponse<String> r = get(200, "/api/");
        assertTrue(header(r, "Content-Type").startsWith("text/html") && r.body().contains("<h1>JDBCApps example</h1>"));
        // mistake: an unknown entity
        assertEquals("No entity at /nothing", error(get(404, "/api/nothing")));
    }
}
