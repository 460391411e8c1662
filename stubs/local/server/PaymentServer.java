/*
 * Stand-in for the payment server and the media channel's billing backend, on 127.0.0.1 at the
 * port of the SDK config's payment_server_url. It keeps the orders it is sent, gives each
 * pre-order a fresh order id, and answers every order unpaid unless a test marks it paid.
 */
package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer {
    private static PaymentServer running;

    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final AtomicInteger orderCount = new AtomicInteger();

    /**
     * Starts the server on the port of the URL, once per process.
     */
    public static synchronized PaymentServer start(String url) throws IOException {
        if (running == null) {
            PaymentServer server = new PaymentServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(url).getPort()), 0);
            http.createContext("/", server::handle);
            http.start();
            running = server;
        }
        return running;
    }

    /**
     * The form fields the order was created with, and "paid" and "delivered".
     */
    public Map<String, String> order(String orderId) {
        return orders.get(orderId);
    }

    public void markPaid(String orderId) {
        orders.get(orderId).put("paid", "true");
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), StandInHttp.form(exchange));
        } catch (JSONException e) {
            answer = new JSONObject();
        }
        StandInHttp.json(exchange, answer.length() == 0 ? 404 : 200, answer.toString());
    }

    private JSONObject answer(String path, Map<String, String> form) throws JSONException {
        JSONObject answer = new JSONObject().put("status", 1);
        switch (path) {
            case "/payment/generate_channel_order/": {
                String amount = form.getOrDefault("amount", "");
                if (!amount.matches("\\d+(\\.\\d+)?") || Double.parseDouble(amount) <= 0) {
                    return new JSONObject().put("status", 0).put("data", new JSONObject().put("code", 4001)
                            .put("message", "invalid amount '" + amount + "' for " + form.get("product_id")));
                }
                String orderId = "PO" + orderCount.incrementAndGet();
                form.put("paid", "false");
                form.put("delivered", "false");
                orders.put(orderId, form);
                return answer.put("order_id", orderId);
            }
            case "/channel/products/": {
                JSONArray ids = new JSONArray(form.get("product_ids"));
                JSONArray details = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    details.put(new JSONObject().put("productId", ids.getString(i)).put("title", ids.getString(i)).put("currency", "CNY"));
                }
                return answer.put("productids_detail", details);
            }
            case "/channel/pay/": {
                Map<String, String> order = orders.get(form.get("order_id"));
                if (order == null || !"true".equals(order.get("paid"))) {
                    return new JSONObject().put("status", 0).put("msg", "order " + form.get("order_id") + (order == null ? " unknown" : " unpaid"));
                }
                order.put("delivered", "true");
                return answer.put("order_id", form.get("order_id"));
            }
            case "/channel/incomplete_orders/": {
                JSONArray paid = new JSONArray();
                for (Map.Entry<String, Map<String, String>> entry : orders.entrySet()) {
                    Map<String, String> order = entry.getValue();
                    if (order.get("uid").equals(form.get("uid")) && "true".equals(order.get("paid")) && "false".equals(order.get("delivered"))) {
                        order.put("delivered", "true");
                        paid.put(new JSONObject(order).put("order_id", entry.getKey()));
                    }
                }
                return answer.put("orders", paid);
            }
            default:
                return new JSONObject();
        }
    }
}
