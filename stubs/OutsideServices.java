/*
 * Stand-in for the two outside servers the authentication service calls and that can't be had
 * here: the email service (POST /api/email-service, multipart from, to, subject, body, cc, bcc,
 * attachments) and the SMS gateway (POST /api/sms, form fields to and message). It prints every
 * message it receives, so the OTPs and reset links can be read off its output.
 *
 * Run: java stubs/OutsideServices.java [port]   (default 8090)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class OutsideServices {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/email-service", exchange -> {
            Map<String, String> parts = multipart(exchange);
            print("EMAIL to " + parts.get("to") + " from " + parts.get("from"), "subject: " + parts.get("subject") + "\n" + parts.get("body"));
            answer(exchange);
        });
        server.createContext("/api/sms", exchange -> {
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : body(exchange).split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            print("SMS to " + fields.get("to"), fields.get("message"));
            answer(exchange);
        });
        server.start();
        System.out.println("email service and SMS gateway stand-in listening on 127.0.0.1:" + port);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The text parts of a multipart/form-data body by name; a repeated name keeps its values joined by commas. */
    private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : body(exchange).split(boundary)) {
            int nameAt = part.indexOf("name=\"");
            int headersEnd = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || headersEnd < 0) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headersEnd + 4).replaceAll("\r\n$", "");
            parts.merge(name, value, (a, b) -> a + "," + b);
        }
        return parts;
    }

    private static synchronized void print(String heading, String text) {
        System.out.println("---- " + heading + "\n" + text + "\n");
    }

    private static void answer(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }
}
