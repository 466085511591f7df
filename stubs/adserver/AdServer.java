/*
 * Stand-in for the ad server of the ad form (unnamed.AdForm), for runs and tests on this machine:
 * a small HTTP server on 127.0.0.1, on the port given. Every request comes to the gateway with
 * the real target in the request header Url and a form-urlencoded body. It answers the login
 * (/Login: one entry whose headers hold a new UserName, PasswordHash and SubscriberID, and a
 * welcome page), the "st" and "en" ad placements (/GetAd: a page with text, a link, images and a
 * small form, and a menu-options entry that asks for another "st" ad), "mx" (/GetAd: four ads to
 * cache, two for the game's start and two for the exit), /Page (a plain page) and /Submit (a page
 * showing the fields sent). Anything else is 404. Answers carry Content-Length, never chunked
 * encoding.
 *
 * Start: java -cp target/classes adserver.AdServer PORT
 */
package adserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class AdServer implements HttpHandler {
	/** How long, in ms, the cached ads last before new ones are downloaded. */
	public static final long MIN_AD_TTL = 600000L;

	/** The parameters of each request received, in order, with its target under "Url". */
	public final Vector requests = new Vector();

	private final HttpServer server;
	private final String base;
	private int subscribers;
	private int transactions;

	public AdServer(int port) throws IOException {
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
				port), 0);
		this.server.createContext("/", this);
		this.server.start();
		this.base = "http://127.0.0.1:" + port + "/";
	}

	public static void main(String[] args) throws IOException {
		new AdServer(Integer.parseInt(args[0]));
	}

	public void stop() {
		this.server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		final String url = URLDecoder.decode(exchange.getRequestHeaders().getFirst("Url"), "UTF-8");
		final Hashtable params = new Hashtable();
		params.put("Url", url);
		final URL target = new URL(url);
		parse(target.getQuery(), params);
		parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
		this.requests.addElement(params);
		final String path = target.getPath();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		String type = "application/vnd.hovr.responses";
		if (path.equals("/Login")) {
			final String user = "player" + ++this.subscribers;
			out.writeBytes("BinaryResponses");
			entry(out, new String[] {"UserName", user, "PasswordHash",
				Integer.toHexString(user.hashCode()), "SubscriberID", "" + this.subscribers},
				"application/vnd.hovr.binary+xhtml", page("Welcome", new String[] {
					"Signed in as " + user + " for game " + params.get("GameID") + "."}));
		} else if (path.equals("/GetAd") && "mx".equals(params.get("GamePlacement"))) {
			type = "application/vnd.hovr.ad+response";
			out.writeBytes("BinaryResponses");
			final String[] placements = {"st", "st", "en", "en"};
			for (int i = 0; i < placements.length; i++) {
				final String id = "" + ++this.transactions;
				entry(out, new String[] {"Url", this.base + "Page", "TransactionID", id,
					"GamePlacement", placements[i], "MinAdTTL", "" + MIN_AD_TTL},
					"application/vnd.hovr.binary+xhtml", page("Cached ad", new String[] {
						"Ad " + id + " (" + placements[i] + ")"}));
			}
		} else if (path.equals("/GetAd")) {
			type = "application/vnd.hovr.binary+xhtml+response";
			out.writeBytes("BinaryResponses");
			entry(out, new String[0], "application/vnd.hovr.binary+xhtml",
					adPage((String) params.get("GamePlacement")));
			final ByteArrayOutputStream menuBytes = new ByteArrayOutputStream();
			final DataOutputStream menu = new DataOutputStream(menuBytes);
			menu.writeBytes("MenuOptions");
			menu.writeUTF("1");
			menu.writeByte(-1);
			menu.writeByte(-1);
			menu.writeUTF(this.base + "GetAd?GamePlacement=st");
			menu.writeUTF("");
			menu.writeUTF("More ads");
			entry(out, new String[0], "application/vnd.hovr.menu+options",
					menuBytes.toByteArray());
		} else if (path.equals("/Page")) {
			type = "application/vnd.hovr.binary+xhtml";
			out.write(page("Page", new String[] {"A page of the ad server."}));
		} else if (path.equals("/Submit")) {
			type = "application/vnd.hovr.binary+xhtml";
			out.write(page("Sent", new String[] {"Name=" + params.get("Name"), "Pin="
				+ params.get("Pin"), "Color=" + params.get("Color"), "Placement="
				+ params.get("Placement")}));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}

	private static void parse(String query, Hashtable params) throws UnsupportedEncodingException {
		if (query == null || query.length() == 0) {
			return;
		}
		final String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			final int eq = pairs[i].indexOf('=');
			params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
					URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	/** One entry of a BinaryResponses body: headers (name, value, ...), content type, body. */
	private static void entry(DataOutputStream out, String[] headers, String type, byte[] body)
			throws IOException {
		out.writeBytes("Content");
		for (int i = 0; i < headers.length; i++) {
			out.writeUTF(headers[i]);
		}
		out.writeUTF("");
		out.writeUTF(type);
		out.writeLong(body.length);
		out.write(body);
	}

	/** A BinaryXHTML page of plain text lines. */
	private static byte[] page(String title, String[] lines) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = start(bytes, title);
		for (int i = 0; i < lines.length; i++) {
			text(out, 0, lines[i]);
			out.write(4);
		}
		return bytes.toByteArray();
	}

	private static DataOutputStream start(ByteArrayOutputStream bytes, String title)
			throws IOException {
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("BinaryXHTML");
		out.writeUTF(title);
		out.writeInt(0);
		return out;
	}

	/** Element 0, or 1 with a link: colour, style, size, face, text. */
	private static void text(DataOutputStream out, int element, String text) throws IOException {
		out.write(element);
		out.writeInt(0);
		out.writeByte(element == 0 ? 1 : 4);
		out.writeByte(2);
		out.writeUTF("PROPORTIONAL");
		out.writeUTF(text);
	}

	/**
	 * The page of an "st" or "en" ad: styled text, a link, an image, an image link, and a form
	 * with a hidden field, a text field, a password field, a choice and a submit button.
	 */
	private byte[] adPage(String placement) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = start(bytes, "Ad " + placement);
		text(out, 0, "An ad of the stand-in server.");
		text(out, 1, "More");
		out.writeUTF(this.base + "Page");
		out.writeUTF("");
		out.write(2);
		entry(out, new String[0], "image/png", png());
		out.write(3);
		entry(out, new String[0], "image/png", png());
		out.writeUTF(this.base + "Page");
		out.writeUTF("");
		out.write(4);
		out.write(5);
		out.writeUTF("signup");
		out.writeUTF(this.base + "Submit");
		out.write(7);
		out.writeUTF("Placement");
		out.writeUTF(placement);
		out.write(8);
		out.writeUTF("Name");
		out.writeUTF("");
		out.writeInt(20);
		out.write(9);
		out.writeUTF("Pin");
		out.writeUTF("");
		out.writeInt(8);
		out.write(10);
		out.writeUTF("Color");
		out.writeInt(2);
		out.writeUTF("Red");
		out.writeUTF("red");
		out.writeUTF("Blue");
		out.writeUTF("blue");
		out.write(11);
		out.writeUTF("Send");
		out.write(6);
		return bytes.toByteArray();
	}

	private static byte[] png() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", bytes);
		return bytes.toByteArray();
	}
}
