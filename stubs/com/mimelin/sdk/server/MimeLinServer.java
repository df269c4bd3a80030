/*
 * checkVersion gives the URL, the APK's lowercase MD5 and sdk_version only when the country's
 * published versionCode exceeds version_code, building the URL from the request's Host header.
 * /plugin/<country>.apk sends that file, and getAds answers only type=push. Both maps are
 * concurrent, so publishing can run while requests are served.
 */
package com.mimelin.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身：厂商的后台（插件服务器和广告服务器），监听本机 80 端口。
 * 运行者用 publishPlugin / publishPushAds 发布插件和推送配置；
 * 域名 ads.example 由 stubs/hosts（-Djdk.net.hosts.file）指向本机。
 */
public class MimeLinServer {
	private final HttpServer server;
	/** 国家 -> 发布的插件 */
	private final Map<String, Plugin> plugins = new ConcurrentHashMap<String, Plugin>();
	/** game_id -> 推送配置（data 的 JSON） */
	private final Map<String, String> pushAds = new ConcurrentHashMap<String, String>();

	private static class Plugin {
		int versionCode;
		String sdkVersion;
		File apk;
	}

	public MimeLinServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/api_plugin/checkVersion", exchange -> {
			Map<String, String> query = query(exchange);
			String country = query.get("country");
			Plugin plugin = plugins.get(country);
			if (plugin == null || plugin.versionCode <= Integer.parseInt(query.get("version_code"))) {
				reply(exchange, 200, "{\"status\":0,\"msg\":\"no newer plugin\"}");
				return;
			}
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/plugin/" + country + ".apk";
			reply(exchange, 200, String.format("{\"status\":1,\"data\":{\"url\":\"%s\",\"md5\":\"%s\",\"sdk_version\":\"%s\"}}",
					url, md5(plugin.apk), plugin.sdkVersion));
		});
		server.createContext("/plugin/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/plugin/".length());
			Plugin plugin = plugins.get(name.replace(".apk", ""));
			if (plugin == null) {
				reply(exchange, 404, "not found");
			} else {
				reply(exchange, 200, Files.readAllBytes(plugin.apk.toPath()));
			}
		});
		server.createContext("/api_advert/getAds", exchange -> {
			Map<String, String> query = query(exchange);
			String data = "push".equals(query.get("type")) ? pushAds.get(query.get("game_id")) : null;
			reply(exchange, 200, data == null ? "{\"status\":0,\"msg\":\"no push ads\"}"
					: "{\"status\":1,\"data\":" + data + "}");
		});
		server.start();
	}

	/** 发布某个国家的插件 */
	public void publishPlugin(String country, int versionCode, String sdkVersion, File apk) {
		Plugin plugin = new Plugin();
		plugin.versionCode = versionCode;
		plugin.sdkVersion = sdkVersion;
		plugin.apk = apk;
		plugins.put(country, plugin);
	}

	/** 发布某个游戏的推送配置 */
	public void publishPushAds(String gameId, String dataJson) {
		pushAds.put(gameId, dataJson);
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		return query;
	}

	private static String md5(File file) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		reply(exchange, code, body.getBytes("UTF-8"));
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
