/*
 * Stand-in for the HCPA SOAP service, which cannot be had here: a small HTTP server on loopback,
 * JDK classes only. Start it with
 *     java stubs/HcpaService.java [port]      (default 8181; 0 takes a free port)
 * A SIRI SubscriptionRequest gets a new SubscriptionRef, recorded with its subscriber. A
 * TerminateSubscriptionRequest for a recorded ref removes it and answers that ref; for a ref it
 * does not hold, the answer carries none. Any other body gets HTTP 400. Each action is printed.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HcpaService {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SIRI = "http://www.siri.org.uk/siri";

    private static final Map<String, String> subscriberPerRef = new ConcurrentHashMap<>();
    private static final AtomicLong lastRef = new AtomicLong();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", HcpaService::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("HCPA stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            String answer;
            try (InputStream in = exchange.getRequestBody()) {
                answer = answer(parse(in));
            } catch (Exception e) {
                answer = null;
            }
            byte[] body = (answer == null ? "Unknown request" : answer).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer == null ? "text/plain" : "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(in);
    }

    /** Returns the SOAP answer to the request, or null when the body is none of the two requests. */
    private static String answer(Document request) {
        Element root = request.getDocumentElement();
        if (!SOAP.equals(root.getNamespaceURI()) || !"Envelope".equals(root.getLocalName())) {
            return null;
        }
        Element subscription = first(root, "SubscriptionRequest");
        if (subscription != null) {
            String subscriber = text(subscription, "SubscriberRef");
            List<String> stops = new ArrayList<>();
            NodeList refs = subscription.getElementsByTagNameNS(SIRI, "MonitoringRef");
            for (int i = 0; i < refs.getLength(); i++) {
                stops.add(refs.item(i).getTextContent().trim());
            }
            String ref = "HCPA-" + lastRef.incrementAndGet();
            subscriberPerRef.put(ref, subscriber);
            System.out.println("subscribed " + ref + " for " + subscriber + " to " + String.join(",", stops));
            return envelope("<SubscriptionResponse><ResponseStatus><SubscriptionRef>" + ref
                    + "</SubscriptionRef><Status>true</Status></ResponseStatus></SubscriptionResponse>");
        }
        Element termination = first(root, "TerminateSubscriptionRequest");
        if (termination == null) {
            return null;
        }
        String ref = text(termination, "SubscriptionRef");
        String subscriber = subscriberPerRef.remove(ref);
        if (subscriber == null) {
            System.out.println("unknown " + ref);
            return envelope("<TerminateSubscriptionResponse><TerminationResponseStatus><Status>false</Status>"
                    + "</TerminationResponseStatus></TerminateSubscriptionResponse>");
        }
        System.out.println("terminated " + ref + " of " + subscriber);
        return envelope("<TerminateSubscriptionResponse><TerminationResponseStatus><SubscriptionRef>" + ref
                + "</SubscriptionRef><Status>true</Status></TerminationResponseStatus></TerminateSubscriptionResponse>");
    }

    private static Element first(Element parent, String siriName) {
        return (Element) parent.getElementsByTagNameNS(SIRI, siriName).item(0);
    }

    private static String text(Element parent, String siriName) {
        Element element = first(parent, siriName);
        return element == null ? "" : element.getTextContent().trim();
    }

    private static String envelope(String body) {
        return "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body xmlns=\"" + SIRI + "\">" + body
                + "</soap:Body></soap:Envelope>";
    }
}
