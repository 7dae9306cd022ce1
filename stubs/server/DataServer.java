/*
 * Stand-in, on this machine, for the two servers the app talks to: the weather data server's
 * READY pages that the app reads (/ready2-bin/main.pl, metcycle.pl, metgram1.pl, metgram2.pl,
 * profile1.pl, profile2.pl, the security-code images and charts under /data/ready/usr/) and the
 * app's own auth server (/auth). It keeps the user ids, data ranges, security codes and charts it
 * issues and checks each request against them. Drawing real meteorograms and soundings is the data
 * server's work: its charts are plain images that differ by point, cycle and product.
 * Start: java stubs/server/DataServer.java [port]   (8089 unless given, as res/values/strings.xml)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class DataServer {

	public static final int PORT = 8089;
	private static final String USR = "/data/ready/usr/";
	private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
	private static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("MMM dd yyyy", Locale.US);
	/** Lit segments a-g (bits 0-6) of the digits 0-9 on a seven-segment display. */
	private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();
	/** user id -> {Lat, Lon} */
	private final Map<String, String[]> users = new ConcurrentHashMap<>();
	/** user id -> data ranges offered to it */
	private final Map<String, Set<String>> ranges = new ConcurrentHashMap<>();
	/** proc -> {product, Lat, Lon} of a chart request waiting for its security code */
	private final Map<String, String[]> requests = new ConcurrentHashMap<>();
	/** security-code image name -> the code drawn in it */
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	/** chart path -> {product, Lat, Lon, metdate} */
	private final Map<String, String[]> charts = new ConcurrentHashMap<>();

	public DataServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/auth", ex -> send(ex, "text/plain", UUID.randomUUID().toString().getBytes()));
		http.createContext("/ready2-bin/main.pl", ex -> send(ex, location(form(ex))));
		http.createContext("/ready2-bin/metcycle.pl", ex -> send(ex, range(query(ex))));
		http.createContext("/ready2-bin/metgram1.pl", ex -> send(ex, cycles("meteorogram", form(ex))));
		http.createContext("/ready2-bin/profile1.pl", ex -> send(ex, cycles("profile", form(ex))));
		http.createContext("/ready2-bin/metgram2.pl", ex -> send(ex, chart("meteorogram", form(ex))));
		http.createContext("/ready2-bin/profile2.pl", ex -> send(ex, chart("profile", form(ex))));
		http.createContext(USR, this::image);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new DataServer(port).start();
		System.out.println("Listening on http://localhost:" + port);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/** The code drawn in the security-code image of that name, once the image has been fetched. */
	public String issuedCode(String imageName) {
		return codes.get(imageName);
	}

	/** main.pl: a new user id for a valid point. */
	private String location(Map<String, String> form) {
		try {
			double lat = Double.parseDouble(form.get("Lat"));
			double lon = Double.parseDouble(form.get("Lon"));
			if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) {
				String userid = token();
				users.put(userid, new String[] {form.get("Lat"), form.get("Lon")});
				return "<a href=\"/ready2-bin/metcycle.pl?userid=" + userid + "&metdata=GFS\">GFS</a>\n";
			}
		} catch (RuntimeException e) {
			// not a number: no user id
		}
		return "<p>Invalid location</p>\n";
	}

	/** metcycle.pl: the data ranges of the last two days for a known user. */
	private String range(Map<String, String> query) {
		String userid = query.get("user_id");
		StringBuilder page = new StringBuilder("<select name=\"metcyc\">\n");
		if (userid != null && users.containsKey(userid)) {
			Set<String> offered = ranges.computeIfAbsent(userid, id -> ConcurrentHashMap.newKeySet());
			LocalDate today = LocalDate.now(ZoneOffset.UTC);
			for (int days = 0; days < 2; days++) {
				String day = today.minusDays(days).format(DAY);
				offered.add(day);
				page.append("<option value=\"").append(day).append("\">GFS ").append(day).append("</option>\n");
			}
		}
		return page.append("</select>\n").toString();
	}

	/** metgram1.pl and profile1.pl: the security-code image, the cycles and the hidden fields. */
	private String cycles(String product, Map<String, String> form) {
		String userid = form.get("userid");
		String range = form.get("metcyc");
		Set<String> offered = userid == null ? null : ranges.get(userid);
		if (offered == null || range == null || !offered.contains(range)) {
			return "<p>Unknown user or data range</p>\n";
		}
		String proc = token();
		requests.put(proc, new String[] {product, form.get("Lat"), form.get("Lon")});
		StringBuilder page = new StringBuilder("<select name=\"metdate\">\n");
		LocalDate day = LocalDate.parse(range, DAY);
		for (int days = 0; days < 2; days++) {
			for (String hour : new String[] {"00", "06", "12", "18"}) {
				page.append("<option>").append(day.minusDays(days).format(LABEL)).append(" at ").append(hour).append(" UTC\n");
			}
		}
		page.append("</select>\n");
		page.append("   <img src=\"" + USR + proc + ".png\" ALT=\"Security Code\" width=\"216\" height=\"108\">\n");
		page.append("<input type=\"HIDDEN\" name=\"metfil\" value=\"gfsf." + range + "\">\n");
		page.append("<input type=\"HIDDEN\" name=\"metdir\" value=\"/data/gfs/\">\n");
		page.append("<input type=\"HIDDEN\" name=\"proc\" value=\"" + proc + "\">\n");
		return page.toString();
	}

	/** metgram2.pl and profile2.pl: the chart's path when the security code is the one issued. */
	private String chart(String product, Map<String, String> form) {
		String proc = form.get("proc");
		String[] request = proc == null ? null : requests.get(proc);
		String code = proc == null ? null : codes.remove(proc + ".png");
		if (request == null || code == null || !request[0].equals(product) || !code.equals(form.get("password1"))) {
			return "<p>Wrong security code</p>\n";
		}
		String path = USR + proc + "_" + product + ".png";
		charts.put(path, new String[] {product, request[1], request[2], form.get("metdate")});
		return product.equals("profile")
				? "<IMG SRC=\"" + path + "\" ALT=\"Profile\" width=\"600\" height=\"400\">\n"
				: "<img src=\"" + path + "\" ALT=\"meteorogram\">\n";
	}

	/** /data/ready/usr/: a new security code drawn for a pending request, or a chart issued. */
	private void image(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(USR.length());
		BufferedImage image;
		if (name.endsWith(".png") && requests.containsKey(name.substring(0, name.length() - 4))) {
			String code = String.format("%05d", random.nextInt(100000));
			codes.put(name, code);
			image = draw(216, 108, Color.WHITE, code);
		} else if (charts.containsKey(path)) {
			String[] chart = charts.get(path);
			Color paper = chart[0].equals("profile") ? new Color(0xF5, 0xEC, 0xD0) : new Color(0xDD, 0xE8, 0xF5);
			image = draw(600, 400, paper, chart[1], chart[2], chart[3]);
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(ex, "image/png", png.toByteArray());
	}

	/** Draws each line's digits, minus signs and points as seven-segment figures; other characters leave a gap. */
	private static BufferedImage draw(int width, int height, Color paper, String... lines) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(paper);
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0x20, 0x20, 0x40));
		int h = Math.min(48, (height - 24) / lines.length - 12), w = h / 2, t = Math.max(3, w / 5);
		for (int row = 0; row < lines.length; row++) {
			int x = 12, y = 12 + row * (h + 12);
			for (char c : lines[row].toCharArray()) {
				int lit = c >= '0' && c <= '9' ? SEGMENTS[c - '0'] : c == '-' ? 0x40 : 0;
				int[][] rects = {{x, y, w, t}, {x + w - t, y, t, h / 2}, {x + w - t, y + h / 2, t, h / 2},
						{x, y + h - t, w, t}, {x, y + h / 2, t, h / 2}, {x, y, t, h / 2}, {x, y + (h - t) / 2, w, t}};
				for (int s = 0; s < 7; s++) {
					if ((lit & (1 << s)) != 0) {
						g.fillRect(rects[s][0], rects[s][1], rects[s][2], rects[s][3]);
					}
				}
				if (c == '.') {
					g.fillRect(x, y + h - t, t, t);
				}
				x += lit != 0 ? w + w / 2 : c == '.' ? 2 * t : w / 2;
			}
		}
		g.dispose();
		return image;
	}

	private String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		return fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
	}

	private static Map<String, String> query(HttpExchange ex) {
		return fields(ex.getRequestURI().getRawQuery());
	}

	private static Map<String, String> fields(String encoded) {
		Map<String, String> fields = new HashMap<>();
		for (String field : (encoded == null ? "" : encoded).split("&")) {
			String[] pair = field.split("=", 2);
			fields.put(URLDecoder.decode(pair[0], StandardCharsets.ISO_8859_1),
					pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.ISO_8859_1) : "");
		}
		return fields;
	}

	private static void send(HttpExchange ex, String page) throws IOException {
		send(ex, "text/html", ("<html><body>\n" + page + "</body></html>\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
