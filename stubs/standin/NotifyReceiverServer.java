/*
 * Stand-in for the server that receives the queued notifications (the queue item's notify URL), an outside
 * server that can't be had here. It reads the NotifyRequest JSON that NotifyRestClient posts on loopback, keeps
 * what it received, and answers a NotifyResponse: code 0000 when the request names its notify type and object id,
 * code 0002 with a message when it does not.
 * Run: java -cp "target/classes:target/dependency/*" standin.NotifyReceiverServer [port]
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zalmeno.notify.bean.NotifyRequest;
import zalmeno.notify.bean.NotifyResponse;

public class NotifyReceiverServer {

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<NotifyRequest> received = new CopyOnWriteArrayList<NotifyRequest>();
    private final HttpServer server;

    public NotifyReceiverServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/notify";
    }

    public List<NotifyRequest> getReceived() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        NotifyResponse response = new NotifyResponse();
        response.setCode("0002");
        response.setMsg("notifyType e objectId obbligatori");
        try {
            NotifyRequest request = mapper.readValue(exchange.getRequestBody(), NotifyRequest.class);
            received.add(request);
            if (notEmpty(request.getNotifyType()) && notEmpty(request.getObjectId())) {
                response.setCode("0000");
                response.setMsg("OK");
            }
        } catch (IOException ex) {
            response.setMsg("request non valida: " + ex.getMessage());
        }
        byte[] body = mapper.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static boolean notEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static void main(String[] args) throws IOException {
        NotifyReceiverServer receiver = new NotifyReceiverServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Notify receiver stand-in: notify_url=" + receiver.getUrl());
    }
}
