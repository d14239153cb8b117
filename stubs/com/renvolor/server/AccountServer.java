// Stand-in for the game's account server (not rebuilt here): a small HTTP server that reads the
// DES-encrypted POST body "params=..." that WebRequest sends and answers
// {"error_code":0,"accountid":"..."}, one account id for each uuid, or for each access_token when
// one comes. Run it alone with: java stubs/com/renvolor/server/AccountServer.java PORT
package com.renvolor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AccountServer implements HttpHandler {
	private final Map<String, String> mAccounts = new HashMap<>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new AccountServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Account server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		try {
			String params = URLDecoder.decode(body.substring(body.indexOf("params=") + 7), StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("aa1234aa".getBytes(StandardCharsets.UTF_8))));
			String query = new String(cipher.doFinal(Base64.getDecoder().decode(params)), StandardCharsets.UTF_8);
			Map<String, String> fields = new HashMap<>();
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String uuid = fields.get("uuid");
			String token = fields.get("access_token");
			if (uuid == null || uuid.isEmpty()) {
				answer = "{\"error_code\":1,\"accountid\":\"\"}";
			}
			else {
				String key = token != null ? "access_token:" + token : "uuid:" + uuid;
				String accountId;
				synchronized (mAccounts) {
					accountId = mAccounts.computeIfAbsent(key, k -> "R" + (100000001 + mAccounts.size()));
				}
				answer = "{\"error_code\":0,\"accountid\":\"" + accountId + "\"}";
			}
		} catch (Exception e) {
			answer = "{\"error_code\":2,\"accountid\":\"\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
