// Stand-in for the game's credit server, which is not rebuilt here: an HTTP server on loopback that holds the sponsor
// credits ({tierName: [names]}), answers each request with them, and first adds a POSTed {nickname, tier} to its tier.
package com.fenroren.creditserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditServer {
    public static final JSONObject credits = new JSONObject();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                byte[] body;
                synchronized (credits) {
                    if ("POST".equals(exchange.getRequestMethod())) {
                        try {
                            JSONObject post = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                            String tier = post.getString("tier");
                            JSONArray names = credits.has(tier) ? credits.getJSONArray(tier) : new JSONArray();
                            credits.put(tier, names.put(post.getString("nickname")));
                        } catch (Exception e) {
                            status = 400;
                        }
                    }
                    body = credits.toString().getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
