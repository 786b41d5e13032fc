/*
 * Stand-in for the plate maker's web service (stubs/; the real one can't be had here): an HTTP server that answers
 * the app's form posts to <server>/{OemApp|ServiceApp|PlateApp}/MobileAndroidApp.asmx/<Method> and its SOAP 1.1
 * posts to .../MobileAndroidApp.asmx, all from one Store.
 * Run: mvn -q compile exec:java -Dexec.args="PORT [DATA_FILE]"  (DATA_FILE defaults to stubs/store.txt)
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * handle tells the two call styles apart by the SOAPAction header. A SOAP call takes its method
 * from the action's last path segment and its parameters from the child elements of the body's
 * method element. A form post takes its method from the URL path and its parameters from the
 * URL-encoded body. Store.answer gives the text, wrapped in a methodResponse/methodResult envelope
 * or in a bare string element. A null answer becomes 404 and any exception becomes 500 with its
 * message.
 */
public class MobileAndroidAppServer implements HttpHandler {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Store store;

    public MobileAndroidAppServer(Store store) {
        this.store = store;
    }

    /** Serves the store on 127.0.0.1 at that port (0: any free one). */
    public static HttpServer start(int port, Store store) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        MobileAndroidAppServer handler = new MobileAndroidAppServer(store);
        for (String app : new String[]{"OemApp", "ServiceApp", "PlateApp"}) {
            server.createContext("/" + app + "/MobileAndroidApp.asmx", handler);
        }
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Store store = new Store();
        store.load(args.length > 1 ? args[1] : "stubs/store.txt");
        HttpServer server = start(Integer.parseInt(args[0]), store);
        System.out.println("Web-service replacement on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            String reply;
            if (soapAction != null) {
                String action = soapAction.replace("\"", "");
                String method = action.substring(action.lastIndexOf('/') + 1);
                String answer = store.answer(method, soapParameters(body));
                reply = answer == null ? null : "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                        + SOAP_ENV + "\"><soap:Body><" + method + "Response xmlns=\"http://tempuri.org/\"><" + method
                        + "Result>" + escape(answer) + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
            } else {
                String path = exchange.getRequestURI().getPath();
                String answer = store.answer(path.substring(path.lastIndexOf('/') + 1), formParameters(new String(body, "UTF-8")));
                reply = answer == null ? null : "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tempuri.org/\">"
                        + escape(answer) + "</string>";
            }
            send(exchange, reply == null ? 404 : 200, reply == null ? "Unknown web method" : reply);
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    private static Map<String, String> formParameters(String body) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    /** The child elements of the method element in the SOAP body, by local name. */
    private static Map<String, String> soapParameters(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node method = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body))
                .getElementsByTagNameNS(SOAP_ENV, "Body").item(0).getFirstChild();
        while (method.getNodeType() != Node.ELEMENT_NODE) {
            method = method.getNextSibling();
        }
        Map<String, String> parameters = new HashMap<String, String>();
        for (Node child = method.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                parameters.put(child.getLocalName(), child.getTextContent());
            }
        }
        return parameters;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
