/*
 * Stand-in for every HTTP server the app calls (content, users, usage actions, agenda, bookings,
 * other guides, weather). One handler set listens on 127.0.0.1 ports 80 and 1314; the app's host
 * names reach it through the hosts file beside this directory (-Djdk.net.hosts.file). Answers are
 * computed from the data set in its data directory; what clients send (users, tokens, actions,
 * bookings, codes) is kept in memory. The SMS it "sends" is printed on stdout.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@SuppressWarnings("unchecked")
public class StandInServer implements HttpHandler {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String[] LISTS = {"languages", "keywords", "categories", "itineraries", "points"};

	private final File dataDir;
	private final Map<String, Object> content;
	private final Map<String, Object> agenda;
	private final List<Map<String, String>> apps;
	private final List<Map<String, String>> weather;
	private final byte[] contentZip;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final Random random = new Random();

	private final Map<String, String> users = new HashMap<String, String>();
	private final Map<String, String> tokens = new LinkedHashMap<String, String>();
	private final List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();
	private final Map<String, Map<String, Object>> bookings = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private String lastSms;
	private int lastBookingId;

	private StandInServer(String dataDir) throws IOException {
		this.dataDir = new File(dataDir);
		content = read("content.json");
		agenda = read("events.json");
		apps = (List<Map<String, String>>) read("apps.json").get("apps");
		weather = (List<Map<String, String>>) read("weather.json").get("readings");
		contentZip = buildZip();
	}

	/** Starts listening on 127.0.0.1 ports 80 and 1314; an IOException (data unreadable, port taken) is rethrown unchecked. */
	public static StandInServer start(String dataDir) {
		StandInServer standIn = null;
		try {
			standIn = new StandInServer(dataDir);
			for (int port : new int[] {80, 1314}) {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
				server.createContext("/", standIn);
				server.start();
				standIn.servers.add(server);
			}
			return standIn;
		} catch (IOException e) {
			if (standIn != null) {
				standIn.stop();
			}
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "stubs/standin/data");
		System.out.println("Stand-in server listening on 127.0.0.1:80 and 127.0.0.1:1314");
		Thread.currentThread().join();
	}

	/** userId to push token, for the users whose notifications are on. */
	public synchronized Map<String, String> tokens() {
		return new LinkedHashMap<String, String>(tokens);
	}

	/** Every action received, each with the sender's "userId" added. */
	public synchronized List<Map<String, Object>> actions() {
		return new ArrayList<Map<String, Object>>(actions);
	}

	/** The bookings not cancelled: id, userId, pointId, reservationDate, numPersons, state, name, email, phone, request. */
	public synchronized List<Map<String, Object>> bookings() {
		return new ArrayList<Map<String, Object>>(bookings.values());
	}

	public synchronized String lastSms() {
		return lastSms;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/app_dev.php/")) {
				path = path.substring("/app_dev.php".length());
			}
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String charset = type != null && type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).trim() : "UTF-8";
			String body = new String(exchange.getRequestBody().readAllBytes(), charset);
			Map<String, String> params = new HashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params, "UTF-8");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(body, params, charset);
			}
			String host = exchange.getRequestHeaders().getFirst("Host");

			if (path.startsWith("/images/points/")) {
				byte[] image = image(path.substring("/images/points/".length()));
				send(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
			} else if (path.equals("/api/content/file/content.zip")) {
				send(exchange, 200, "application/zip", contentZip);
			} else if (path.startsWith("/api/content/getContentDifferenceSince")) {
				String since = path.length() > "/api/content/getContentDifferenceSince/".length() ? path.substring("/api/content/getContentDifferenceSince/".length()) : "";
				if (since.length() > 0 && since.compareTo((String) content.get("date")) >= 0) {
					send(exchange, 200, "text/plain; charset=utf-8", "voy".getBytes(StandardCharsets.UTF_8));
				} else {
					json(exchange, contentJson(since.length() > 0));
				}
			} else {
				json(exchange, answer(path, params, body, host));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object answer(String path, Map<String, String> params, String body, String host) throws IOException {
		if (path.equals("/api/user/add")) {
			String userId = users.get(params.get("udid"));
			if (userId == null) {
				userId = String.valueOf(users.size() + 1);
				users.put(params.get("udid"), userId);
			}
			return ok(map("userId", userId));
		} else if (path.equals("/api/user/addToken")) {
			if (params.get("token") == null || params.get("token").length() == 0) {
				tokens.remove(params.get("userId"));
			} else {
				tokens.put(params.get("userId"), params.get("token"));
			}
			return ok(null);
		} else if (path.startsWith("/api/content/getUpdate/")) {
			return ok(map("version", content.get("version"), "date", map("date", content.get("date")),
					"file", "http://" + host + "/api/content/file/content.zip"));
		} else if (path.equals("/api/action/sendAll")) {
			for (Map<String, Object> action : (List<Map<String, Object>>) JSON.readValue(body, List.class)) {
				action.put("userId", params.get("userId"));
				actions.add(action);
			}
			return ok(null);
		} else if (path.equals("/cityguide/getApps")) {
			List<Map<String, String>> sorted = new ArrayList<Map<String, String>>(apps);
			sorted.sort((a, b) -> Integer.parseInt(a.get("order_position")) - Integer.parseInt(b.get("order_position")));
			return sorted;
		} else if (path.equals("/data/2.5/weather")) {
			return weather(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon")));
		} else if (path.equals("/api/event/getNextDays")) {
			return days();
		} else if (path.equals("/api/event/getCategories")) {
			return agenda.get("categories");
		} else if (path.equals("/api/event/getByParameters")) {
			return events(params.get("dateStart"), params.get("dateEnd"), params.get("category"));
		} else if (path.equals("/api/reservation/validate")) {
			String code = "";
			for (int i = 0; i < 3; i++) {
				code += "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36));
			}
			codes.put(params.get("phone"), code);
			lastSms = code;
			System.out.println("SMS to " + params.get("phone") + ": " + code);
			return ok(map("code", code));
		} else if (path.equals("/api/reservation/add")) {
			if (params.get("code") == null || !params.get("code").equals(codes.get(params.get("phone")))) {
				return map("status", "error");
			}
			String id = String.valueOf(++lastBookingId);
			bookings.put(id, map("id", id, "userId", params.get("userId"), "pointId", params.get("pointId"),
					"reservationDate", params.get("date") + " " + params.get("time") + ":00", "numPersons", params.get("numPersons"), "state", "0",
					"name", params.get("name"), "email", params.get("email"), "phone", params.get("phone"), "request", params.get("request")));
			return ok(map("id", id));
		} else if (path.equals("/api/reservation/get")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> booking : bookings.values()) {
				if (booking.get("userId").equals(params.get("userId"))) {
					list.add(map("id", booking.get("id"), "point_id", booking.get("pointId"), "reservationDate", booking.get("reservationDate"),
							"numPersons", booking.get("numPersons"), "state", booking.get("state")));
				}
			}
			return ok(list);
		} else if (path.equals("/api/reservation/cancel")) {
			return bookings.remove(params.get("reservationId")) == null ? map("status", "error") : ok(params.get("reservationId"));
		}
		return null;
	}

	/** The content JSON that ContentParser reads: everything as added, or as updated for a client that has older content. */
	private String contentJson(boolean update) throws IOException {
		Map<String, Object> all = new LinkedHashMap<String, Object>();
		Map<String, Object> none = new LinkedHashMap<String, Object>();
		for (String list : LISTS) {
			all.put(list, content.get(list));
			none.put(list, new ArrayList<Object>());
		}
		return JSON.writeValueAsString(map("lastVersion", content.get("version"), "settings", content.get("settings"),
				"added", update ? none : all, "updated", update ? all : none, "deleted", none));
	}

	private byte[] buildZip() throws IOException {
		TreeSet<String> images = new TreeSet<String>();
		for (Map<String, String> category : (List<Map<String, String>>) content.get("categories")) {
			images.add(category.get("imageFile"));
			images.add(category.get("iconFile"));
		}
		for (Map<String, Object> point : (List<Map<String, Object>>) content.get("points")) {
			images.add((String) point.get("imagePromo"));
			for (Map<String, String> image : (List<Map<String, String>>) point.get("images")) {
				images.add(image.get("file"));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("content.json"));
		zip.write(contentJson(false).getBytes(StandardCharsets.UTF_8));
		for (String name : images) {
			File file = new File(dataDir, "images/" + name);
			if (name.length() > 0 && file.isFile()) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(Files.readAllBytes(file.toPath()));
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** "[WxH/]name": the image, scaled to fit in WxH when a size is given; null when there is none. */
	private byte[] image(String path) throws IOException {
		String[] parts = path.split("/");
		File file = new File(dataDir, "images/" + parts[parts.length - 1]);
		if (parts.length > 2 || parts[parts.length - 1].startsWith(".") || !file.isFile()) {
			return null;
		}
		if (parts.length == 1) {
			return Files.readAllBytes(file.toPath());
		}
		String[] size = parts[0].split("x");
		BufferedImage image = ImageIO.read(file);
		double scale = Math.min(Double.parseDouble(size[0]) / image.getWidth(), Double.parseDouble(size[1]) / image.getHeight());
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", bytes);
		return bytes.toByteArray();
	}

	/** The reading nearest to lat, lon; temperatures are kept in Celsius (units=metric). */
	private Object weather(double lat, double lon) {
		Map<String, String> nearest = null;
		double best = Double.MAX_VALUE;
		for (Map<String, String> reading : weather) {
			double dLat = Double.parseDouble(reading.get("lat")) - lat;
			double dLon = (Double.parseDouble(reading.get("lon")) - lon) * Math.cos(Math.toRadians(lat));
			if (dLat * dLat + dLon * dLon < best) {
				best = dLat * dLat + dLon * dLon;
				nearest = reading;
			}
		}
		// Only main.temp and one weather icon are returned, unlike the OpenWeatherMap
		// current-weather answer, which also carries coordinates, wind, clouds, humidity and more
		// fields for the requested place.
		return map("main", map("temp", Double.parseDouble(nearest.get("temp"))), "weather", Arrays.asList(map("icon", nearest.get("icon"))));
	}

	/** Every day from the first event's to the last event's, split into days with and without events. */
	private Object days() {
		TreeSet<String> eventful = new TreeSet<String>();
		for (Map<String, Object> event : (List<Map<String, Object>>) agenda.get("events")) {
			eventful.add(((String) event.get("dateStart")).substring(0, 10));
		}
		List<String> eventless = new ArrayList<String>();
		if (!eventful.isEmpty()) {
			for (java.time.LocalDate day = java.time.LocalDate.parse(eventful.first()); day.isBefore(java.time.LocalDate.parse(eventful.last())); day = day.plusDays(1)) {
				if (!eventful.contains(day.toString())) {
					eventless.add(day.toString());
				}
			}
		}
		return map("eventful", new ArrayList<String>(eventful), "eventless", eventless);
	}

	/** The events starting between the two dates ("yyyy-MM-dd HH:mm:ss") in the categories listed as "[1, 2]". */
	private Object events(String dateStart, String dateEnd, String categories) {
		List<String> categoryIds = Arrays.asList(categories.replaceAll("[\\[\\] ]", "").split(","));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> event : (List<Map<String, Object>>) agenda.get("events")) {
			String start = (String) event.get("dateStart");
			if (start.compareTo(dateStart) >= 0 && start.compareTo(dateEnd) <= 0 && categoryIds.contains(event.get("category_id"))) {
				found.add(event);
			}
		}
		found.sort((a, b) -> ((String) a.get("dateStart")).compareTo((String) b.get("dateStart")));
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> event : found) {
			Object category = null;
			for (Map<String, Object> candidate : (List<Map<String, Object>>) agenda.get("categories")) {
				if (candidate.get("id").equals(event.get("category_id"))) {
					category = candidate;
				}
			}
			List<Object> images = new ArrayList<Object>();
			for (String file : (List<String>) event.get("images")) {
				images.add(map("file", file));
			}
			list.add(map("id", event.get("id"), "title", event.get("title"), "category", category, "point", map("id", event.get("point_id")),
					"description", event.get("description"), "webAddress", event.get("webAddress"), "email", event.get("email"),
					"facebook", event.get("facebook"), "twitter", event.get("twitter"), "dateStart", map("date", event.get("dateStart")),
					"dateEnd", map("date", event.get("dateEnd")), "images", images));
		}
		return list;
	}

	private Map<String, Object> read(String name) throws IOException {
		return JSON.readValue(new File(dataDir, name), LinkedHashMap.class);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static Map<String, Object> ok(Object content) {
		return content == null ? map("status", "ok") : map("status", "ok", "content", content);
	}

	private static void parseForm(String form, Map<String, String> params, String charset) throws IOException {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), charset);
			params.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), charset));
		}
	}

	private void json(HttpExchange exchange, Object answer) throws IOException {
		if (answer == null) {
			send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
		} else {
			String text = answer instanceof String ? (String) answer : JSON.writeValueAsString(answer);
			send(exchange, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
