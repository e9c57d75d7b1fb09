/*
 * Stand-in for the game's high score server, which can't be had: it keeps submitted scores in
 * memory for as long as it runs, on localhost. Start it with
 *     java stubs/scoreserver/ScoreServer.java 8765
 * (the port that bombs.jad's ProvisionX-Highscore-Url names).
 *
 * A request, as ScoreUploadThread posts it: an int request id, two UTF strings, then UTF
 * key/value pairs to the end (playerName, ap-returnScoreGroup, scoreGroup, score). Request 1
 * submits a score, request 2 only fetches. Both are answered with a long, the int 3, an int, the
 * level count, then per level its name, an entry count and name/score UTF pairs, best (lowest)
 * first. A request it cannot read is answered with a long, an int other than 3, an int code and
 * the reason.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {
	/** The levels, in the order of HighScores.levelNames. */
	static final String[] levels = { "easy", "normal", "hard" };

	static final int maxEntries = 10;

	/** Per level: its entries as {name, score}, best first. */
	private final Map<String, List<String[]>> tables = new HashMap<String, List<String[]>>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("Score server stand-in on http://localhost:" + server.getAddress().getPort() + "/hiscore/in");
	}

	/** Listens on localhost at the given port (0: a free one). */
	public static HttpServer start(int port) throws IOException {
		final ScoreServer scores = new ScoreServer();
		for (String level : levels)
			scores.tables.put(level, new ArrayList<String[]>());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/hiscore/in", exchange -> scores.handle(exchange));
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		try {
			reply = answer(new DataInputStream(exchange.getRequestBody()));
		} catch (IOException | RuntimeException e) {
			reply = error(1, "unreadable request: " + e);
		}
		System.out.println("Score server: answered with " + reply.length + " bytes");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream body = exchange.getResponseBody();
		body.write(reply);
		body.close();
	}

	private synchronized byte[] answer(DataInputStream in) throws IOException {
		int requestId = in.readInt();
		in.readUTF();
		in.readUTF();
		Map<String, String> fields = new HashMap<String, String>();
		while (true) {
			String key;
			try {
				key = in.readUTF();
			} catch (EOFException end) {
				break;
			}
			fields.put(key, in.readUTF());
		}
		if (requestId != 1 && requestId != 2)
			return error(2, "unknown request " + requestId);
		if (requestId == 1) {
			List<String[]> table = tables.get(fields.get("scoreGroup"));
			String name = fields.get("playerName");
			String score = fields.get("score");
			if (table == null || name == null || score == null)
				return error(3, "no score group, player name or score");
			int time = Integer.parseInt(score);
			int at = 0;
			while (at < table.size() && Integer.parseInt(table.get(at)[1]) <= time)
				at++;
			table.add(at, new String[] { name, score });
			System.out.println("Score server: " + name + " " + score + " in " + fields.get("scoreGroup"));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(3);
		out.writeInt(requestId);
		out.writeInt(levels.length);
		for (String level : levels) {
			List<String[]> table = tables.get(level);
			int count = Math.min(table.size(), maxEntries);
			out.writeUTF(level);
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeUTF(table.get(i)[0]);
				out.writeUTF(table.get(i)[1]);
			}
		}
		return bytes.toByteArray();
	}

	private static byte[] error(int code, String reason) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(-1);
		out.writeInt(code);
		out.writeUTF(reason);
		return bytes.toByteArray();
	}
}
