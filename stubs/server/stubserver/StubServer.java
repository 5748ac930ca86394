// Stands in for the app's two servers, which can't be had here: the API (TelriNorApp.APIUrl,
// https://api.game.example/android/?) and the updates server (https://demo.updates.example/check.php
// and the APK it names). In-memory, seeded from stubs/server/data.json; HTTPS on port 443.
//
// API: a POST whose body is the JSON payload (API.getBasicPayload plus "action"). Every answer holds
// "status" (ok/error), "acv", and "update": {"state": RECOMMENDED|MANDATORY} when "appvercode" is
// below data.json's versions.recommended|versions.mandatory. The credentials are "email" and "token"; actions marked * need them to
// match an account, else status error, errtype BAD_TOKEN. Actions and the fields read:
//   LOGIN  email, password -> email, token, firstname, birthdate and the SYNC sections;
//          refused: errtype BAD_LOGIN, "errmsg" (text to show)
//   CREATE email, password, firstname, birthdate -> as LOGIN; refused: errtype MISSING_FIELD or
//          EMAIL_TAKEN, "errmsg"
//   FBAUTH fbtoken -> as LOGIN, for the account holding that fbtoken (made on its first use)
//   SYNC*; PING* rev; UPDATE* updates; FLASH* qrcontent, geoloc; REGISTER* regid, debug (push id
//   kept per account); UNREGISTER regid; GET_PROXPOS geoloc; GET_POS cid; GET_LOGO, GET_SCRATCHPAD hash
// QR codes: http(s)://fnw.bz/CODE (or telrinor.com, *.telrinor.com); any other form: BAD_QR_URL,
// an unknown CODE: BAD_QR_ARG; no location or one beyond the campaign's radius: BAD_LOC; the same
// CODE again within the campaign's cooldown (s): NOT_COOL. A flash wins with the campaign's odds.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
	static JSONObject data;
	static final Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
	static final Random random = new Random();
	static int nextMid = 1000;

	public static synchronized void start() {
		if (System.getProperty("stubserver.started") != null)
			return;
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json"))), StandardCharsets.UTF_8));
			JSONArray seeds = data.getJSONArray("accounts");
			for (int i = 0; i < seeds.length(); i++)
				init(seeds.getJSONObject(i));
			char[] pw = "changeit".toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File(System.getProperty("stubserver.keystore", "target/stubserver.jks")), pw), pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", StubServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
			// Started from a daemon thread, so the server's own dispatcher thread is a daemon too.
			Thread t = new Thread(server::start);
			t.setDaemon(true);
			t.start();
			t.join();
			System.setProperty("stubserver.started", "true");
		} catch (java.net.BindException e) {
			// Already up in this JVM, started by another Robolectric sandbox's copy of this class.
		} catch (Exception e) {
			throw new IllegalStateException("stub server not started", e);
		}
	}

	static synchronized void handle(HttpExchange x) {
		int code = 200;
		byte[] out;
		try {
			String path = x.getRequestURI().getPath();
			JSONObject build = data.getJSONObject("build");
			String id = build.getString("id");
			// The APK: the build id repeated to the size the data file names.
			byte[] apk = new byte[build.getInt("size")];
			for (int i = 0; i < apk.length; i++)
				apk[i] = (byte) id.charAt(i % id.length());
			if (path.startsWith("/android/"))
				out = api(new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8);
			else if (path.equals("/check.php"))
				out = new JSONObject().put("uptodate", ("currentBuild=" + id).equals(x.getRequestURI().getQuery()))
					.put("size", apk.length).put("apk", build.getString("apk")).toString().getBytes(StandardCharsets.UTF_8);
			else if (path.equals("/" + build.getString("apk")))
				out = apk;
			else {
				code = 404;
				out = "not found".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			out = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		try {
			x.sendResponseHeaders(code, out.length);
			x.getResponseBody().write(out);
		} catch (Exception e) {
		}
		x.close();
	}

	static JSONObject api(JSONObject p) throws Exception {
		String action = p.optString("action");
		JSONObject r = new JSONObject().put("status", "ok").put("acv", data.getInt("acv"));
		int vercode = p.optInt("appvercode", Integer.MAX_VALUE);
		JSONObject versions = data.getJSONObject("versions");
		if (vercode < versions.getInt("recommended"))
			r.put("update", new JSONObject().put("state", vercode < versions.getInt("mandatory") ? "MANDATORY" : "RECOMMENDED"));
		JSONObject a = accounts.get(p.optString("email"));
		switch (action) {
		case "LOGIN":
			if (a == null || !p.optString("password").equals(a.opt("password")))
				return error(r, "BAD_LOGIN", "E-mail ou mot de passe incorrect.");
			return account(r, a);
		case "CREATE":
			for (String f : new String[] {"email", "password", "firstname", "birthdate"})
				if (p.optString(f).isEmpty())
					return error(r, "MISSING_FIELD", "Champ manquant : " + f);
			if (a != null)
				return error(r, "EMAIL_TAKEN", "Cette adresse e-mail a déjà un compte.");
			return account(r, init(new JSONObject().put("email", p.getString("email")).put("password", p.getString("password"))
				.put("firstname", p.getString("firstname")).put("birthdate", p.getString("birthdate"))));
		case "FBAUTH":
			String fbtoken = p.optString("fbtoken");
			if (fbtoken.isEmpty())
				return error(r, "BAD_FBTOKEN", "Connexion Facebook refusée.");
			for (JSONObject b : accounts.values())
				if (fbtoken.equals(b.optString("fbtoken")))
					return account(r, b);
			return account(r, init(new JSONObject().put("email", "fb" + Integer.toHexString(fbtoken.hashCode()) + "@facebook.example")
				.put("fbtoken", fbtoken).put("firstname", "Facebook").put("birthdate", "")));
		case "GET_LOGO":
		case "GET_SCRATCHPAD":
			String hash = p.optString("hash");
			BufferedImage im = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 32 * 32; i++)
				im.setRGB(i % 32, i / 32, hash.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(hash, 16) : hash.hashCode());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(im, "png", png);
			return r.put("img", Base64.getEncoder().encodeToString(png.toByteArray()));
		case "GET_PROXPOS":
		case "GET_POS":
			List<JSONObject> points = new ArrayList<JSONObject>();
			JSONArray pos = data.getJSONArray("pos");
			JSONObject geo = p.optJSONObject("geoloc");
			boolean located = geo != null && geo.has("lat");
			for (int i = 0; i < pos.length(); i++) {
				JSONObject o = new JSONObject(pos.getJSONObject(i).toString());
				if (action.equals("GET_POS") && o.getInt("cid") != p.optInt("cid"))
					continue;
				JSONObject c = find(data.getJSONArray("clients"), "cid", o.get("cid"));
				points.add(o.put("client", c.get("cname")).put("logohash", c.get("logo")));
				if (located)
					o.put("dist", Math.round(dist(geo, o)));
			}
			if (located)
				points.sort((o1, o2) -> Long.compare(o1.optLong("dist"), o2.optLong("dist")));
			JSONObject gifts = new JSONObject();
			JSONArray campaigns = data.getJSONArray("campaigns");
			for (int i = 0; i < campaigns.length(); i++)
				gifts.accumulate(campaigns.getJSONObject(i).getString("cid"), campaigns.getJSONObject(i).getString("prize"));
			return r.put("points", new JSONArray(points)).put("gifts", gifts);
		case "UNREGISTER":
			for (JSONObject b : accounts.values())
				b.getJSONObject("regids").remove(p.optString("regid"));
			return r;
		}
		if (a == null || !a.getString("token").equals(p.optString("token")))
			return error(r, "BAD_TOKEN", null);
		switch (action) {
		case "SYNC":
			return sections(r, a);
		case "PING":
			return p.optInt("rev", -1) == a.getInt("rev") ? r.put("rev", a.getInt("rev")) : sections(r, a);
		case "UPDATE":
			JSONArray updates = p.optJSONArray("updates");
			for (int i = 0; updates != null && i < updates.length(); i++) {
				JSONObject u = updates.getJSONObject(i);
				JSONObject m = find(a.getJSONArray("messages"), "id", u.opt("mid"));
				if ("updateSub".equals(u.optString("action")))
					a.getJSONObject("subs").put(u.getString("cid"), "true".equals(u.optString("value")) ? 1 : 0);
				else if ("markAsRead".equals(u.optString("action")) && m != null)
					m.put("read", 1);
				else if ("markAsRedeemed".equals(u.optString("action")) && m != null)
					m.put("redeemed", u.optInt("ts", now()));
			}
			return r.put("rev", a.put("rev", a.getInt("rev") + 1).getInt("rev"));
		case "FLASH":
			return flash(r, a, p);
		case "REGISTER":
			a.getJSONObject("regids").put(p.getString("regid"), p.optBoolean("debug"));
			return r;
		}
		return error(r, "BAD_ACTION", action);
	}

	static JSONObject flash(JSONObject r, JSONObject a, JSONObject p) throws Exception {
		URL url;
		try {
			url = new URL(p.optString("qrcontent"));
		} catch (Exception e) {
			return error(r, "BAD_QR_URL", null);
		}
		String host = url.getHost().toLowerCase();
		if (!(host.equals("fnw.bz") || host.equals("telrinor.com") || host.endsWith(".telrinor.com")) || !url.getPath().matches("/\\w+"))
			return error(r, "BAD_QR_URL", null);
		String code = url.getPath().substring(1);
		JSONObject k = find(data.getJSONArray("campaigns"), "code", code);
		if (k == null)
			return error(r, "BAD_QR_ARG", null);
		double nearest = Double.POSITIVE_INFINITY;
		JSONArray pos = data.getJSONArray("pos");
		for (int i = 0; i < pos.length(); i++)
			if (pos.getJSONObject(i).getInt("cid") == k.getInt("cid"))
				nearest = Math.min(nearest, dist(p.optJSONObject("geoloc"), pos.getJSONObject(i)));
		// NaN (no location) fails this test too.
		if (!(nearest <= k.getDouble("radius")))
			return error(r, "BAD_LOC", null);
		JSONObject flashes = a.getJSONObject("flashes");
		if (now() - flashes.optInt(code) < k.getInt("cooldown"))
			return error(r, "NOT_COOL", null);
		flashes.put(code, now());
		boolean won = random.nextDouble() < k.getDouble("odds");
		a.put(won ? "won" : "lost", a.getInt(won ? "won" : "lost") + 1);
		JSONObject c = find(data.getJSONArray("clients"), "cid", k.get("cid"));
		a.getJSONObject("subs").put(c.getString("cid"), a.getJSONObject("subs").optInt(c.getString("cid"), 1));
		r.put("cid", c.get("cid")).put("cname", c.get("cname")).put("logo", c.get("logo")).put("bgscratch", c.get("bgscratch"));
		r.put("prize", flashed(message(a, c.getInt("cid"), 1, k, won)).put("won", won));
		if (k.has("fid"))
			r.put("fid", flashed(message(a, c.getInt("cid"), 2, k.getJSONObject("fid"), true)));
		return r.put("rev", a.put("rev", a.getInt("rev") + 1).getInt("rev"));
	}

	// A message as FLASH gives it: the prize text only when won.
	static JSONObject flashed(JSONObject m) throws Exception {
		JSONObject f = new JSONObject();
		for (String key : new String[] {"v", "ttl", "scratch", "bct", "bcp"})
			f.put(key, m.get(key));
		return f.put("mid", m.get("id")).putOpt("prize", m.get("prize") == JSONObject.NULL ? null : m.get("prize"));
	}

	// Stores a new message drawn from src (message, prize, ttl, scratch, bct); a lost one has no prize
	// and no barcode.
	static JSONObject message(JSONObject a, int cid, int type, JSONObject src, boolean won) throws Exception {
		int mid = nextMid++;
		String bct = won ? src.optString("bct") : "";
		JSONObject m = new JSONObject().put("id", mid).put("v", 1).put("cid", cid).put("type", type).put("message", src.getString("message"))
			.put("redeemed", 0).put("read", src.optInt("read")).put("prize", won ? src.get("prize") : JSONObject.NULL)
			.put("recvdate", now()).put("ttl", src.getInt("ttl")).put("scratch", src.optString("scratch")).put("bct", bct)
			.put("bcp", bct.isEmpty() ? "" : "FNW" + mid);
		a.getJSONArray("messages").put(m);
		return m;
	}

	static JSONObject init(JSONObject a) throws Exception {
		a.put("token", a.optString("token", UUID.randomUUID().toString())).put("rev", 1).put("won", a.optInt("won")).put("lost", a.optInt("lost"));
		for (String key : new String[] {"subs", "regids", "flashes"})
			a.put(key, a.has(key) ? a.get(key) : new JSONObject());
		JSONArray seeds = a.optJSONArray("messages");
		a.put("messages", new JSONArray());
		for (int i = 0; seeds != null && i < seeds.length(); i++)
			message(a, seeds.getJSONObject(i).getInt("cid"), seeds.getJSONObject(i).getInt("type"), seeds.getJSONObject(i), seeds.getJSONObject(i).has("prize"));
		accounts.put(a.getString("email"), a);
		return a;
	}

	static JSONObject account(JSONObject r, JSONObject a) throws Exception {
		return sections(r.put("email", a.get("email")).put("token", a.get("token")).put("firstname", a.get("firstname")).put("birthdate", a.get("birthdate")), a);
	}

	// The account's sections as SYNC gives them: one array per column.
	static JSONObject sections(JSONObject r, JSONObject a) throws Exception {
		JSONObject subs = columns("cid", "cname", "sub", "logo", "bgscratch");
		for (Iterator<String> it = a.getJSONObject("subs").keys(); it.hasNext();) {
			String cid = it.next();
			JSONObject c = new JSONObject(find(data.getJSONArray("clients"), "cid", cid).toString()).put("sub", a.getJSONObject("subs").getInt(cid));
			for (Iterator<String> keys = subs.keys(); keys.hasNext();) {
				String key = keys.next();
				subs.getJSONArray(key).put(c.get(key));
			}
		}
		JSONObject messages = columns("id", "v", "cid", "type", "message", "redeemed", "read", "prize", "recvdate", "ttl", "scratch", "bct", "bcp");
		JSONArray mine = a.getJSONArray("messages");
		for (int i = 0; i < mine.length(); i++)
			for (Iterator<String> keys = messages.keys(); keys.hasNext();) {
				String key = keys.next();
				messages.getJSONArray(key).put(mine.getJSONObject(i).get(key));
			}
		JSONObject vars = new JSONObject().put("variable", new JSONArray().put("flash_won").put("flash_lost"))
			.put("svalue", new JSONArray().put("").put("")).put("ivalue", new JSONArray().put(a.getInt("won")).put(a.getInt("lost")));
		return r.put("rev", a.getInt("rev")).put("vars", vars).put("subscriptions", subs).put("messages", messages)
			.put("profile", new JSONObject().put("birthdate", a.get("birthdate")));
	}

	static JSONObject error(JSONObject r, String errtype, String message) throws Exception {
		return r.put("status", "error").put("errtype", errtype).putOpt("errmsg", message);
	}

	static JSONObject columns(String... names) throws Exception {
		JSONObject o = new JSONObject();
		for (String name : names)
			o.put(name, new JSONArray());
		return o;
	}

	static JSONObject find(JSONArray array, String key, Object value) throws Exception {
		for (int i = 0; i < array.length(); i++)
			if (String.valueOf(array.getJSONObject(i).opt(key)).equals(String.valueOf(value)))
				return array.getJSONObject(i);
		return null;
	}

	// Metres between a geoloc {lat, long} and a point of sale; NaN without a location.
	static double dist(JSONObject geo, JSONObject pos) {
		if (geo == null)
			return Double.NaN;
		double la1 = Math.toRadians(geo.optDouble("lat")), la2 = Math.toRadians(pos.optDouble("lat"));
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(pos.optDouble("long") - geo.optDouble("long")) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}
}
