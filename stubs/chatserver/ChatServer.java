// Chat server stand-in, JDK only: api/chat.php (messages kept in memory), and the files of a folder (the pictures).
// Start: java -cp target/classes chatserver.ChatServer PORT FOLDER
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatServer {
	// each: the fields posted, with id, chat_id, time and sender
	public final List<Map<String, String>> messages = new ArrayList<>();
	final Map<String, String> chats = new HashMap<>(); // "uid fid", in order -> chat id
	final HttpServer server;

	public ChatServer(int port, File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange, folder));
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new ChatServer(Integer.parseInt(args[0]), new File(args[1]));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	synchronized void handle(HttpExchange exchange, File folder) throws IOException {
		File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
		byte[] body = "Not found".getBytes(UTF_8);
		int status = 404;
		if (exchange.getRequestMethod().equals("POST")) {
			String key = parse(exchange.getRequestURI().getRawQuery()).get("key");
			body = ("{\"response\":" + answer(key, parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8))) + "}").getBytes(UTF_8);
			status = 200;
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			status = 200;
		}
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	String answer(String key, Map<String, String> form) {
		if ("messages".equals(key)) {
			List<String> list = new ArrayList<>();
			for (Map<String, String> message : messages) {
				if (message.get("chat_id").equals(form.get("chat_id"))) {
					List<String> fields = new ArrayList<>();
					for (String field : new String[] {"id", "chat_id", "message", "time", "sender"}) {
						fields.add(quote(field) + ":" + quote(message.get(field)));
					}
					list.add("{" + String.join(",", fields) + "}");
				}
			}
			return "\"success\",\"list\":[" + String.join(",", list) + "]";
		}
		if (!"add_message".equals(key)) {
			return quote("unknown key");
		}
		String uid = form.get("uid"), fid = form.get("fid");
		Map<String, String> message = new HashMap<>(form);
		message.put("id", String.valueOf(messages.size() + 1));
		message.put("chat_id", chats.computeIfAbsent(uid.compareTo(fid) < 0 ? uid + " " + fid : fid + " " + uid,
				pair -> String.valueOf(chats.size() + 1)));
		message.put("time", new Date().toString());
		message.put("sender", uid);
		messages.add(message);
		return "\"success\"";
	}

	static Map<String, String> parse(String text) {
		Map<String, String> form = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] parts = pair.split("=", 2);
			form.put(URLDecoder.decode(parts[0], UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], UTF_8));
		}
		return form;
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
