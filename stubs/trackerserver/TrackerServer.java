// Stand-in for the tracker web server that the app talks to (the real one can't be had here). It
// serves <base>/ajax/Account.php, Alert.php, Map.php, Contact.php, Locator.php and Watchtower.php on
// 127.0.0.1, answers each form post from the state it keeps (seeded from seed.json beside this
// file) and changes that state on the writes. A login sets a session cookie. The locators' devices
// are a plain stand-in inside it: a device that answers a find-me reports a new position at once.
package trackerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerServer {

	private static final String BASE_PATH = "/tracker";
	private static final String NOT_LOGGED_IN = "Not logged in";

	private final HttpServer mServer;
	private final JSONObject mSeed;
	private final Set<String> mSessions = new HashSet<String>();
	private final Map<Integer, JSONObject> mLocators = new TreeMap<Integer, JSONObject>();
	private final Map<Integer, List<JSONObject>> mPositions = new TreeMap<Integer, List<JSONObject>>();
	private final Map<Integer, Long> mFindMeRequests = new HashMap<Integer, Long>();
	private final List<JSONObject> mAlerts = new ArrayList<JSONObject>();
	private final Map<Integer, JSONObject> mBeacons = new TreeMap<Integer, JSONObject>();
	private final Map<Integer, JSONObject> mSchedules = new TreeMap<Integer, JSONObject>();
	private int mNextId = 100;

	public TrackerServer() throws IOException, JSONException {
		InputStream in = TrackerServer.class.getResourceAsStream("seed.json");
		mSeed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
		seed(System.currentTimeMillis());
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext(BASE_PATH + "/ajax/", this::handle);
		mServer.start();
	}

	/** The base address to give the app (Model's tracker.server.address setting). */
	public String getBaseAddress() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + BASE_PATH;
	}

	public void stop() {
		mServer.stop(0);
	}

	private static String time(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	private static long parseTime(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(text);
		}
	}

	private void seed(long now) throws JSONException {
		now = now / 1000 * 1000;
		JSONArray locators = mSeed.getJSONArray("locators");
		for (int i = 0; i < locators.length(); i++) {
			JSONObject locator = locators.getJSONObject(i);
			int id = locator.getInt("id");
			mLocators.put(id, locator);
			List<JSONObject> positions = new ArrayList<JSONObject>();
			int count = locator.getInt("count");
			double step = locator.getDouble("step");
			for (int j = 0; j < count; j++) {
				// Half a minute off the hour marks, so that a range of whole hours never cuts a position.
				long millis = now - (count - j) * locator.getLong("every_minutes") * 60000L + 30000L;
				String beacon = j == count - 1 ? locator.optString("at_beacon", "null") : "null";
				positions.add(position(locator.getDouble("lat") + j * step, locator.getDouble("lng") + j * step / 2,
						millis, j % 4 == 3, beacon));
			}
			mPositions.put(id, positions);
		}
		JSONArray alerts = mSeed.getJSONArray("alerts");
		for (int i = 0; i < alerts.length(); i++) {
			JSONObject alert = alerts.getJSONObject(i);
			addAlert(alert.getInt("locator_id"), alert.getInt("type"), alert.getString("desc"),
					now - alert.getLong("minutes_ago") * 60000L, alert.getString("acknowledged"));
		}
		JSONArray beacons = mSeed.getJSONArray("beacons");
		for (int i = 0; i < beacons.length(); i++) {
			JSONObject beacon = beacons.getJSONObject(i);
			beacon.put("timestamp", time(now));
			mBeacons.put(beacon.getInt("id"), beacon);
			JSONArray schedules = (JSONArray) beacon.remove("schedules");
			for (int j = 0; j < schedules.length(); j++) {
				JSONObject schedule = schedules.getJSONObject(j);
				schedule.put("id", mNextId++);
				schedule.put("watchtower_id", beacon.getInt("id"));
				mSchedules.put(schedule.getInt("id"), schedule);
			}
		}
	}

	private static JSONObject position(double latitude, double longitude, long millis, boolean agps, String beacon)
			throws JSONException {
		return new JSONObject().put("latitude", latitude).put("longitude", longitude).put("timestamp", time(millis))
				.put("agps", agps ? "yes" : "no").put("wt_name", beacon);
	}

	// The device side.
	///////////////////

	/** A locator's device reports an alert of the given type, as the device would. */
	public synchronized void raiseAlert(int locatorId, int alertTypeId, String description) throws JSONException {
		addAlert(locatorId, alertTypeId, description, System.currentTimeMillis(), "no");
	}

	/** A locator's device reports a new position. */
	public synchronized void reportPosition(int locatorId, double latitude, double longitude) throws JSONException {
		List<JSONObject> positions = mPositions.get(locatorId);
		long last = parseTime(positions.get(positions.size() - 1).getString("timestamp"));
		positions.add(position(latitude, longitude, Math.max(System.currentTimeMillis(), last + 1000), false, "null"));
	}

	private void addAlert(int locatorId, int alertTypeId, String description, long millis, String acknowledged)
			throws JSONException {
		String name = null;
		JSONArray types = mSeed.getJSONArray("alert_types");
		for (int i = 0; i < types.length(); i++) {
			if (types.getJSONObject(i).getInt("id") == alertTypeId) {
				name = types.getJSONObject(i).getString("name");
			}
		}
		mAlerts.add(new JSONObject().put("id", mNextId++).put("locator_id", locatorId).put("name", name)
				.put("desc", description).put("acknowledged", acknowledged).put("timestamp", time(millis)));
	}

	// HTTP.
	////////

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			Map<String, List<String>> form = new HashMap<String, List<String>>();
			for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				String[] parts = pair.split("=", 2);
				String key = URLDecoder.decode(parts[0], "UTF-8");
				String value = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
				form.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
			}
			String page = exchange.getRequestURI().getPath().substring((BASE_PATH + "/ajax/").length());
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			boolean loggedIn = false;
			for (String session : mSessions) {
				loggedIn |= cookie != null && cookie.contains("SESSID=" + session);
			}
			synchronized (this) {
				reply = answer(exchange, page, form, loggedIn);
			}
		} catch (JSONException | RuntimeException e) {
			reply = "Error: " + e;
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String field(Map<String, List<String>> form, String key) {
		List<String> values = form.get(key);
		return values == null ? null : values.get(0);
	}

	private String answer(HttpExchange exchange, String page, Map<String, List<String>> form, boolean loggedIn)
			throws JSONException {
		String action = field(form, "action");
		String desc = field(form, "desc");
		if ("Account.php".equals(page) && "login".equals(action)) {
			JSONObject account = mSeed.getJSONObject("account");
			if (account.getString("username").equals(field(form, "username"))
					&& account.getString("password").equals(field(form, "password"))) {
				String session = UUID.randomUUID().toString();
				mSessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", "SESSID=" + session + "; Path=/");
				return "";
			}
			return "No such user or wrong password";
		}
		if (!loggedIn) {
			return "Account.php".equals(page) ? "" : NOT_LOGGED_IN;
		}
		String locatorText = field(form, "locator_id");
		JSONObject locator = locatorText == null ? null : mLocators.get(Integer.valueOf(locatorText));
		switch (page) {
		case "Account.php":
			return "user preferences".equals(desc) ? mSeed.getJSONObject("preferences").toString() : null;
		case "Locator.php":
			return locatorPage(action, desc, form, locator);
		case "Alert.php":
			return alertPage(action, desc, form, locator);
		case "Contact.php":
			return contactPage(action, desc, form, locator);
		case "Map.php":
			return mapPage(desc, form);
		case "Watchtower.php":
			return watchtowerPage(action, form);
		default:
			return null;
		}
	}

	private String locatorPage(String action, String desc, Map<String, List<String>> form, JSONObject locator)
			throws JSONException {
		if ("get".equals(action) && desc == null) {
			JSONArray reply = new JSONArray();
			for (JSONObject each : mLocators.values()) {
				reply.put(new JSONObject().put("id", each.getInt("id")).put("name", each.getString("name")));
			}
			return reply.toString();
		}
		if ("operating mode list".equals(desc)) {
			return mSeed.getJSONArray("operating_modes").toString();
		}
		boolean set = "set".equals(action);
		switch (desc) {
		case "current operating mode id":
			return locator.getString("opmode");
		case "operating mode":
			locator.put("opmode", Integer.parseInt(field(form, "opmode_id")));
			return "";
		case "over speed threshold":
			if (set) {
				locator.put("over_speed", Integer.parseInt(field(form, "speed")));
				return "";
			}
			return locator.getString("over_speed");
		case "listen in state":
			if (set) {
				locator.put("listen_in", field(form, "state"));
				return "";
			}
			return locator.getString("listen_in");
		case "current position required":
			int id = locator.getInt("id");
			mFindMeRequests.put(id, System.currentTimeMillis() / 1000 * 1000);
			if (locator.getBoolean("answers")) {
				List<JSONObject> positions = mPositions.get(id);
				JSONObject last = positions.get(positions.size() - 1);
				reportPosition(id, last.getDouble("latitude") + 0.0004, last.getDouble("longitude") + 0.0004);
			}
			return "";
		case "position request status":
			List<JSONObject> positions = mPositions.get(locator.getInt("id"));
			Long requested = mFindMeRequests.get(locator.getInt("id"));
			long newest = parseTime(positions.get(positions.size() - 1).getString("timestamp"));
			return requested != null && newest >= requested ? "1" : "0";
		default:
			return null;
		}
	}

	private String alertPage(String action, String desc, Map<String, List<String>> form, JSONObject locator)
			throws JSONException {
		if ("alert list".equals(desc)) {
			return mSeed.getJSONArray("alert_types").toString();
		}
		if ("enabled alerts id".equals(desc)) {
			return locator.getJSONArray("enabled_alerts").toString();
		}
		if ("alert setting".equals(desc)) {
			JSONArray enabled = new JSONArray();
			for (String alertTypeId : form.getOrDefault("alerts_id[]", new ArrayList<String>())) {
				enabled.put(Integer.parseInt(alertTypeId));
			}
			locator.put("enabled_alerts", enabled);
			return "";
		}
		List<String> ids = form.getOrDefault("alert[id][]", new ArrayList<String>());
		if ("ack".equals(action) || "remove".equals(action)) {
			for (Iterator<JSONObject> i = mAlerts.iterator(); i.hasNext();) {
				JSONObject alert = i.next();
				if (ids.contains(alert.getString("id"))) {
					if ("ack".equals(action)) {
						alert.put("acknowledged", "yes");
					} else {
						i.remove();
					}
				}
			}
			return "";
		}
		if ("get".equals(action) && "date".equals(field(form, "sorted_by"))) {
			List<JSONObject> sorted = new ArrayList<JSONObject>(mAlerts);
			sorted.sort((a, b) -> b.optString("timestamp").compareTo(a.optString("timestamp")));
			return sorted.isEmpty() ? "null" : new JSONArray(sorted).toString();
		}
		return null;
	}

	private String contactPage(String action, String desc, Map<String, List<String>> form, JSONObject locator)
			throws JSONException {
		if ("contacts".equals(desc)) {
			JSONArray reply = new JSONArray();
			JSONArray contacts = mSeed.getJSONArray("contacts");
			for (int i = 0; i < contacts.length(); i++) {
				if (contacts.getJSONObject(i).getInt("iloc_id") == locator.getInt("id")) {
					reply.put(contacts.getJSONObject(i));
				}
			}
			return reply.length() == 0 ? "null" : reply.toString();
		}
		if ("emergency contact id".equals(desc)) {
			if ("set".equals(action)) {
				locator.put("contact", Integer.parseInt(field(form, "contact_id")));
				return "";
			}
			return locator.getString("contact");
		}
		return null;
	}

	private String mapPage(String desc, Map<String, List<String>> form) throws JSONException {
		JSONObject reply = new JSONObject();
		if ("current position".equals(desc)) {
			for (Map.Entry<Integer, List<JSONObject>> entry : mPositions.entrySet()) {
				List<JSONObject> positions = entry.getValue();
				JSONObject current = new JSONObject();
				if (!positions.isEmpty()) {
					current.put("position", positions.get(positions.size() - 1));
				}
				reply.put(entry.getKey().toString(), current);
			}
			return reply.toString();
		}
		if ("positions".equals(desc)) {
			long from = parseTime(field(form, "from"));
			long to = parseTime(field(form, "to"));
			int quantity = Integer.parseInt(field(form, "quantity"));
			for (Map.Entry<Integer, List<JSONObject>> entry : mPositions.entrySet()) {
				List<JSONObject> inRange = new ArrayList<JSONObject>();
				for (JSONObject position : entry.getValue()) {
					long time = parseTime(position.getString("timestamp"));
					if (time >= from && time <= to) {
						inRange.add(position);
					}
				}
				// The newest ones are returned when there are more than asked for.
				List<JSONObject> returned = inRange.subList(Math.max(0, inRange.size() - quantity), inRange.size());
				JSONObject locatorPositions = new JSONObject().put("total_position_count", String.valueOf(inRange.size()));
				if (!returned.isEmpty()) {
					locatorPositions.put("positions", new JSONArray(returned));
				}
				reply.put(entry.getKey().toString(), locatorPositions);
			}
			return reply.toString();
		}
		return null;
	}

	private String watchtowerPage(String action, Map<String, List<String>> form) throws JSONException {
		switch (action) {
		case "get_all":
			return mBeacons.isEmpty() ? "null" : new JSONArray(mBeacons.values()).toString();
		case "register":
		case "update":
			JSONArray saved = new JSONArray();
			JSONArray watchtowers = new JSONArray(field(form, "watchtowers"));
			for (int i = 0; i < watchtowers.length(); i++) {
				JSONObject sent = watchtowers.getJSONObject(i);
				JSONObject beacon = "register".equals(action) ? new JSONObject().put("id", mNextId++)
						: mBeacons.get(sent.getInt("id"));
				for (Iterator<String> keys = sent.keys(); keys.hasNext();) {
					String key = keys.next();
					beacon.put(key, "id".equals(key) ? beacon.get("id") : sent.get(key));
				}
				beacon.put("timestamp", time(System.currentTimeMillis()));
				mBeacons.put(beacon.getInt("id"), beacon);
				saved.put(beacon.getInt("id"));
			}
			return saved.toString();
		case "get":
		case "delete":
			JSONArray reply = new JSONArray();
			JSONArray macs = new JSONArray(field(form, "watchtower_mac_list"));
			for (int i = 0; i < macs.length(); i++) {
				String mac = macs.getJSONObject(i).getString("mac");
				JSONObject found = null;
				for (JSONObject beacon : mBeacons.values()) {
					found = mac.equalsIgnoreCase(beacon.getString("mac")) ? beacon : found;
				}
				if ("get".equals(action)) {
					if (found != null) {
						reply.put(new JSONObject().put("id", found.getInt("id")).put("mac", found.getString("mac")));
					}
				} else if (found != null) {
					int removedId = found.getInt("id");
					mBeacons.remove(removedId);
					mSchedules.values().removeIf(s -> s.optInt("watchtower_id") == removedId);
					reply.put(new JSONObject().put("mac", mac));
				} else {
					reply.put(new JSONObject().put("Unresolved", mac));
				}
			}
			return reply.toString();
		default:
			return schedulePage(action, form);
		}
	}

	private String schedulePage(String action, Map<String, List<String>> form) throws JSONException {
		int beaconId = Integer.parseInt(field(form, "watchtower_id"));
		switch (action) {
		case "get_schedules":
			JSONArray reply = new JSONArray();
			for (JSONObject schedule : mSchedules.values()) {
				if (schedule.getInt("watchtower_id") == beaconId) {
					reply.put(schedule);
				}
			}
			return reply.length() == 0 ? "null" : reply.toString();
		case "add_schedules":
		case "update_schedules":
			JSONArray schedules = new JSONArray(field(form, "schedules"));
			for (int i = 0; i < schedules.length(); i++) {
				JSONObject schedule = schedules.getJSONObject(i);
				int id = "add_schedules".equals(action) ? mNextId++ : schedule.getInt("id");
				schedule.put("id", id).put("watchtower_id", beaconId);
				mSchedules.put(id, schedule);
			}
			return "";
		case "delete_schedules":
			JSONArray ids = new JSONArray(field(form, "schedules_id_list"));
			for (int i = 0; i < ids.length(); i++) {
				mSchedules.remove(ids.getInt(i));
			}
			return "";
		default:
			return null;
		}
	}
}
