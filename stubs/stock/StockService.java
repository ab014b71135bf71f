/*
 * Заглушка HTTP-сервиса склада 1С (hs/stock) для тестов и запуска под Robolectric.
 * Настоящий сервис 1С здесь недоступен: эта замена на com.sun.net.httpserver слушает 127.0.0.1,
 * берет каталог товаров из stubs/stock/goods.tsv (штрихкод, код, наименование)
 * и держит в памяти корзину на каждую ячейку.
 */
package stock;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StockService {

    public static final String PATH = "/sm.ut/hs/stock";

    private final String authorization;
    private final Map<String, String[]> catalogue = new HashMap<String, String[]>(); // штрихкод -> {код, наименование}
    private final Map<Integer, Map<String, Integer>> baskets = new HashMap<Integer, Map<String, Integer>>(); // ячейка -> штрихкод -> количество
    private HttpServer server;

    public StockService(String userPassword) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
        for (String line : Files.readAllLines(Paths.get("stubs/stock/goods.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            catalogue.put(f[0], new String[]{f[1], f[2]});
        }
    }

    // запускает сервис на свободном порту и возвращает его адрес (base_path приложения)
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH + "/takeout", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                    exchange.close();
                    return;
                }
                JsonObject request = new Gson().fromJson(
                        new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                byte[] answer = new Gson().toJson(takeout(request.get("cell").getAsInt(),
                        request.get("mode").getAsInt(), request.get("barcode").getAsString())).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream body = exchange.getResponseBody();
                body.write(answer);
                body.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    // mode 0 - ждем ячейку, mode 1 - товары в ячейку
    synchronized Map<String, Object> takeout(int cell, int mode, String barcode) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        String[] good = mode == 1 ? catalogue.get(barcode) : null;
        if (good != null) {
            int count = basket(cell).merge(barcode, 1, Integer::sum);
            answer.put("name", good[1]);
            answer.put("message", "добавлено в ячейку " + cell + ": " + count);
        } else if (barcode.matches("\\d{1,6}")) {
            cell = Integer.parseInt(barcode);
            answer.put("name", "");
            answer.put("message", "ячейка " + cell);
        } else {
            answer.put("error", true);
            answer.put("errordesc", (mode == 0 ? "не ячейка: " : "неизвестный штрихкод: ") + barcode);
            return answer;
        }
        answer.put("error", false);
        answer.put("cell", cell);
        answer.put("mode", 1);
        answer.put("mode_name", "Товар");
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, Integer> e : basket(cell).entrySet()) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("id", catalogue.get(e.getKey())[0]);
            row.put("name", catalogue.get(e.getKey())[1]);
            row.put("count", e.getValue().toString());
            list.add(row);
        }
        answer.put("list", list);
        return answer;
    }

    private Map<String, Integer> basket(int cell) {
        return baskets.computeIfAbsent(cell, c -> new LinkedHashMap<String, Integer>());
    }
}
