/*
 * Stand-in for the SMS gateway that sendsms_url points at, an outside server that can't be had here.
 * It speaks what SmsTemplateManager sends, JSON over HTTP POST on loopback:
 * a send (recipient and message) is accepted with a new external identifier, which it remembers;
 * a status request (smsExternalIdentifier) for a known identifier answers its recipient, DELIVERED and the
 * delivery date as yyyyMMddHHmmss; an unknown identifier or a malformed request gets result KO.
 * Run: java -cp "target/classes:target/dependency/*" standin.SmsGatewayServer [port]
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGatewayServer {

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String> recipientsById = new ConcurrentHashMap<String, String>();
    private final HttpServer server;

    public SmsGatewayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/sms";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ObjectNode answer = mapper.createObjectNode().put("result", "KO");
        try {
            JsonNode request = mapper.readTree(exchange.getRequestBody());
            if (request != null && request.hasNonNull("smsExternalIdentifier")) {
                String recipient = recipientsById.get(request.get("smsExternalIdentifier").asText());
                if (recipient != null) {
                    answer.put("result", "OK").putArray("recipients").addObject()
                            .put("destination", recipient)
                            .put("status", "DELIVERED")
                            .put("delivery_date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                }
            } else if (request != null && request.hasNonNull("recipient") && request.hasNonNull("message")) {
                String id = UUID.randomUUID().toString();
                recipientsById.put(id, request.get("recipient").asText());
                answer.put("result", "OK").put("smsExternalIdentifier", id);
            }
        } catch (IOException ex) {
            // request malformata: result KO
        }
        byte[] body = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SmsGatewayServer gateway = new SmsGatewayServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SMS gateway stand-in: sendsms_url=" + gateway.getUrl());
    }
}
