// Stand-in for the app's own servers (book list, prices, purchase check, book versions, order sync, pay signing and
// the download host): a small HTTP server on 127.0.0.1 serving the endpoints the app calls from a data folder.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class AppServer implements HttpHandler {
    private final File dataDir;
    private final HttpServer server;
    private final Set<String> boundOrders = new HashSet<>();
    private int prepayCount;

    private AppServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts serving dataDir on 127.0.0.1:port (0 = any free port). */
    public static AppServer start(File dataDir, int port) throws IOException {
        return new AppServer(dataDir, port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/files/")) {
                File file = new File(dataDir, "files/" + URLDecoder.decode(path.substring(7), "UTF-8"));
                boolean inside = file.getCanonicalPath().startsWith(new File(dataDir, "files").getCanonicalPath() + File.separator);
                if (!inside || !file.isFile()) {
                    send(exchange, 404, "{\"code\":404}");
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            } else if (path.equals("/book/index/get_hsd_list")) {
                send(exchange, 200, bookList().toString());
            } else if (path.equals("/book/bookInfo/price")) {
                JSONObject book = findBook(params.get("book_id"));
                if (book == null) {
                    send(exchange, 404, "{\"code\":404}");
                } else {
                    send(exchange, 200, ok(new JSONObject().put("price", book.getDouble("price"))));
                }
            } else if (path.equals("/pay/productionManager/check_my_book")) {
                send(exchange, 200, ok(new JSONObject().put("purchased", false)));
            } else if (path.equals("/book/bookInfo/getBookDownloadUrl")) {
                String downPath = new URL(params.get("down_url")).getPath();
                send(exchange, 200, ok(baseUrl() + "/files" + downPath));
            } else if (path.equals("/book/bookInfo/getBookVersion")) {
                send(exchange, 200, ok(new JSONObject().put("version", newestVersion(params.get("book_id")))));
            } else if (path.equals("/pay/sync/unbindOrderByDevice")) {
                JSONArray orders = new JSONArray(read("orders.json"));
                JSONArray unbound = new JSONArray();
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject order = orders.getJSONObject(i);
                    if (!order.getString("device_id").equals(params.get("device_id"))) continue;
                    synchronized (boundOrders) {
                        if (!boundOrders.contains(order.getString("trado_no"))) {
                            unbound.put(order);
                        }
                    }
                }
                send(exchange, 200, new JSONObject().put("data", unbound).toString());
            } else if (path.equals("/pay/sync/bindOrderByUser")) {
                synchronized (boundOrders) {
                    for (String tradeNo : params.get("trado_no").split(",")) {
                        boundOrders.add(tradeNo);
                    }
                }
                System.out.println("AppServer: orders " + params.get("trado_no") + " bound to " + params.get("username"));
                send(exchange, 200, "{\"message\":\"success\"}");
            } else if (path.equals("/pay/weixin/preOrder")) {
                synchronized (this) {
                    prepayCount++;
                }
                send(exchange, 200, ok(new JSONObject().put("prepay_id", "prepay-" + prepayCount + "-" + params.get("out_trade_no"))));
            } else if (path.equals("/pay/alipay/sign")) {
                String orderInfo = "out_trade_no=\"" + params.get("out_trade_no") + "\"&subject=\"" + params.get("subject")
                        + "\"&total_fee=\"" + params.get("total_fee") + "\"&body=\"" + params.get("body") + "\"";
                send(exchange, 200, ok(orderInfo));
            } else {
                send(exchange, 404, "{\"code\":404}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "{\"code\":500}");
        }
    }

    /** The book list with "{server}" in its urls replaced by this server's base url. */
    private JSONObject bookList() throws IOException, JSONException {
        return new JSONObject(read("get_hsd_list.json").replace("{server}", baseUrl()));
    }

    private JSONObject findBook(String bookId) throws IOException, JSONException {
        JSONArray books = bookList().getJSONArray("data");
        for (int i = 0; i < books.length(); i++) {
            if (books.getJSONObject(i).getString("id").equals(bookId)) {
                return books.getJSONObject(i);
            }
        }
        return null;
    }

    /** The highest N with files/db/version/N/book_<id>.db, 0 when there is none. */
    private int newestVersion(String bookId) {
        int newest = 0;
        File[] versions = new File(dataDir, "files/db/version").listFiles();
        if (versions != null) {
            for (File dir : versions) {
                if (dir.getName().matches("\\d+") && new File(dir, "book_" + bookId + ".db").isFile()) {
                    newest = Math.max(newest, Integer.parseInt(dir.getName()));
                }
            }
        }
        return newest;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String ok(Object data) throws JSONException {
        return new JSONObject().put("code", 200).put("data", data).toString();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
