/*
 * Stand-in for the library-list server (cgi-bin/webappwrapper) and for the libraries' catalogue
 * look-ups, which are not reachable from this machine. A small HTTP server on 127.0.0.1 that serves
 * the lists of stubs/libraries.xml: op=getliblist (public), op=getliblistintern (second list) and
 * op=getliblisttest (only for the test user and password it was started with; an empty list
 * otherwise). Each library's path answers cgi-bin/m2?mode=nfcoppslag&strek=<item id> with 0 when
 * it holds the item and -1 when it does not. Tests and the start command point the app at it
 * through the bibliofil.listserver setting.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import libraries.CountyLoader;

public final class ListServer implements AutoCloseable {

    private final HttpServer server;
    private final String testUser;
    private final String testPassword;
    private final Document data;
    private volatile boolean failing;

    private ListServer(String testUser, String testPassword) throws Exception {
        this.testUser = testUser;
        this.testPassword = testPassword;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String text = new String(Files.readAllBytes(Paths.get("stubs", "libraries.xml")), StandardCharsets.UTF_8);
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new org.xml.sax.InputSource(new java.io.StringReader(text.replace("{base}", url()))));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on a free port and points the app's list-server setting at it. */
    public static ListServer start(String testUser, String testPassword) throws Exception {
        ListServer listServer = new ListServer(testUser, testPassword);
        System.setProperty(CountyLoader.SERVER_PROPERTY, listServer.url());
        return listServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** While failing, every request is answered 503, as by a server that is down. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty(CountyLoader.SERVER_PROPERTY);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String body = null;
        if (!failing && uri.getPath().endsWith("/cgi-bin/webappwrapper")) {
            body = list(query);
        } else if (!failing && "nfcoppslag".equals(query.get("mode"))) {
            body = lookup(uri.getPath(), query.get("strek"));
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? (failing ? 503 : 404) : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String list(Map<String, String> query) {
        String op = query.get("op");
        if ("getliblisttest".equals(op) && !(testUser.equals(query.get("testuser"))
                && testPassword.equals(query.get("testpwd")))) {
            return "<counties/>";
        }
        Element list = findList(op);
        if (list == null) {
            return null;
        }
        StringBuilder out = new StringBuilder("<counties>");
        NodeList counties = list.getElementsByTagName("county");
        for (int i = 0; i < counties.getLength(); i++) {
            out.append(serialize(counties.item(i)));
        }
        return out.append("</counties>").toString();
    }

    private Element findList(String op) {
        NodeList lists = data.getElementsByTagName("list");
        for (int i = 0; i < lists.getLength(); i++) {
            Element list = (Element) lists.item(i);
            if (list.getAttribute("op").equals(op)) {
                return list;
            }
        }
        return null;
    }

    /** The library whose url lies under the requested path answers for its items. */
    private String lookup(String path, String itemId) {
        String base = path.substring(0, path.indexOf("cgi-bin"));
        NodeList libraries = data.getElementsByTagName("library");
        for (int i = 0; i < libraries.getLength(); i++) {
            Element library = (Element) libraries.item(i);
            if (URI.create(library.getAttribute("url")).getPath().startsWith(base)) {
                return Arrays.asList(library.getAttribute("items").split(" ")).contains(itemId) ? "0" : "-1";
            }
        }
        return null;
    }

    private static String serialize(Node node) {
        try {
            StringWriter writer = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
