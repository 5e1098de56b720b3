package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Robin device cloud, the server behind www.robinwatch.squid.Squid's HTTP calls
 * (the real one can't be had here). It listens on 127.0.0.1 only, keeps users, SMS codes, tokens
 * and bound devices in memory, and answers every path of www.robinwatch.squid.Config (under the
 * "/rainbow" base) in the JSON shape that the app reads: {"code":"10000","result":...} on
 * success, else the code of the fault it found (20001 user exists, 20002 no such device for
 * this user, 20003 wrong user name or password, 20004 wrong SMS code, 20005 bad token,
 * 20007 device offline, 20008 SMS code still valid, 21001 already bound, 21002 bound to another
 * user, 30000 no firmware). The SMS codes it "sends" are kept in sms. Devices that connect to it
 * (RobinDevice.connect) are online and take its commands. It also serves the firmware images and
 * the app's APK that it lists, and records the app-use reports that Iceberg posts (through the
 * JVM's HTTP proxy setting).
 */
public class DeviceCloud implements HttpHandler {

	static final long SMS_VALID = 120000;

	static class User {
		int id;
		String name, pwd;
	}

	final Map<String, User> users = new ConcurrentHashMap<String, User>();
	public final Map<String, String> sms = new ConcurrentHashMap<String, String>();
	final Map<String, Long> smsTime = new ConcurrentHashMap<String, Long>();
	final Map<String, User> tokens = new ConcurrentHashMap<String, User>();
	public final Map<String, Integer> bound = new ConcurrentHashMap<String, Integer>();
	public final Map<String, RobinDevice> online = new ConcurrentHashMap<String, RobinDevice>();
	public final Map<String, String> lastState = new ConcurrentHashMap<String, String>();
	/** The parameters of the last request on each path. */
	public final Map<String, Map<String, String>> last = new ConcurrentHashMap<String, Map<String, String>>();
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	final Map<String, TreeMap<Integer, String>> firmwareNotes = new ConcurrentHashMap<String, TreeMap<Integer, String>>();
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public volatile String appVersion = "1.1", appDesc = "Version 1.1: faster device list.";
	public volatile boolean print;
	public int port;
	private HttpServer server;
	private final Random random = new Random();

	public DeviceCloud start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		this.port = server.getAddress().getPort();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Lists a firmware image for a device type, to be served under /fw/. */
	public void addFirmware(String devType, int version, String note, byte[] image) {
		TreeMap<Integer, String> notes = firmwareNotes.get(devType);
		if (notes == null) {
			notes = new TreeMap<Integer, String>();
			firmwareNotes.put(devType, notes);
		}
		notes.put(version, note);
		files.put("/fw/" + devType + "v" + version + ".bin", image);
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (files.containsKey(path)) {
				body = files.get(path);
			} else if (path.equals("/app/robinmanage.apk")) {
				body = ("APK " + appVersion).getBytes();
			} else {
				Map<String, String> params = form(exchange.getRequestBody());
				last.put(path, params);
				body = answer(path.replaceFirst("^/rainbow", ""), params,
						exchange.getRequestHeaders().getFirst("Host")).getBytes("utf-8");
			}
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	private static Map<String, String> form(InputStream in) throws Exception {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			text.write(buffer, 0, n);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text.toString("utf-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
			}
		}
		return params;
	}

	String answer(String path, Map<String, String> p, String host) throws Exception {
		if (path.equals("/pizza/pizza.php/AppUseRecord/appUseRecord")) {
			synchronized (reports) {
				reports.add(p);
				return ok(reports.size());
			}
		}
		if (path.equals("/api/login")) {
			User user = users.get(value(p, "user_name"));
			if (user == null || !user.pwd.equals(p.get("pwd"))) {
				return code("20003");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, user);
			return ok(new JSONObject().put("user_id", user.id).put("token", token));
		}
		if (path.equals("/api/getSmsIdentificationCode")) {
			String phone = value(p, "phone");
			Long sent = smsTime.get(phone);
			if (sent != null && System.currentTimeMillis() - sent < SMS_VALID) {
				return code("20008");
			}
			String smsCode = String.format("%06d", random.nextInt(1000000));
			sms.put(phone, smsCode);
			smsTime.put(phone, System.currentTimeMillis());
			if (print) {
				System.out.println("SMS to " + phone + ": " + smsCode);
			}
			return ok(SMS_VALID / 1000);
		}
		if (path.equals("/api/register") || path.equals("/api/forgetPwd")) {
			String name = value(p, "user_name");
			User user = users.get(name);
			if (path.equals("/api/register") && user != null) {
				return code("20001");
			}
			if (path.equals("/api/forgetPwd") && user == null) {
				return code("20003");
			}
			if (!value(p, "authNum").equals(sms.get(name))) {
				return code("20004");
			}
			sms.remove(name);
			if (user == null) {
				user = new User();
				user.id = users.size() + 1;
				user.name = name;
				users.put(name, user);
			}
			user.pwd = value(p, "pwd");
			return ok(user.id);
		}
		if (path.equals("/api/appUpdate")) {
			return ok(new JSONObject().put("ver", appVersion).put("desc", appDesc)
					.put("androidpath", "http://" + host + "/app/robinmanage.apk"));
		}
		User user = tokens.get(value(p, "token"));
		if (user == null || (p.containsKey("user_id") && !p.get("user_id").equals("" + user.id))) {
			return code("20005");
		}
		if (path.equals("/api/modifyPwd")) {
			if (!user.pwd.equals(p.get("oldPwd"))) {
				return code("20003");
			}
			user.pwd = value(p, "newPwd");
			return ok(user.id);
		}
		if (path.equals("/api/OTAUpdate")) {
			TreeMap<Integer, String> notes = firmwareNotes.get(value(p, "dev_type"));
			if (notes == null) {
				return code("30000");
			}
			JSONArray list = new JSONArray();
			for (Map.Entry<Integer, String> fw : notes.entrySet()) {
				list.put(new JSONObject().put("ver", "" + fw.getKey()).put("dev_type", p.get("dev_type"))
						.put("path", "http://" + host + "/fw/" + p.get("dev_type") + "v" + fw.getKey() + ".bin")
						.put("note", fw.getValue()));
			}
			return ok(list);
		}
		if (path.equals("/api/getDevState")) {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, Integer> device : bound.entrySet()) {
				if (device.getValue() == user.id) {
					String id = device.getKey();
					RobinDevice lamp = online.get(id);
					String io = lamp != null ? lamp.ioState() : lastState.containsKey(id) ? lastState.get(id) : "0";
					list.put(new JSONObject().put("dev_id", id).put("hw_ver", "1")
							.put("dev_state", lamp != null ? "1" : "0").put("io_state", io));
				}
			}
			return list.length() == 0 ? code("20002") : ok(list);
		}
		String id = p.containsKey("dev_id") ? p.get("dev_id") : value(p, "topic");
		Integer owner = bound.get(id);
		if (path.equals("/api/bindDevice")) {
			if (id.length() != 16) {
				return code("20002");
			}
			if (owner != null) {
				return code(owner == user.id ? "21001" : "21002");
			}
			bound.put(id, user.id);
			return ok("");
		}
		if (owner == null || owner != user.id) {
			return code("20002");
		}
		if (path.equals("/api/delDevice")) {
			bound.remove(id);
			return ok("");
		}
		RobinDevice lamp = online.get(id);
		if (lamp == null) {
			return code("20007");
		}
		byte[] data = new byte[16];
		if (path.equals("/api/led")) {
			data[0] = number(p, "R");
			data[1] = number(p, "G");
			data[2] = number(p, "B");
		} else if (path.equals("/api/RwDelayOff")) {
			data[0] = number(p, "value");
		} else if (path.equals("/api/guard")) {
			data[0] = number(p, "value");
		} else if (path.equals("/api/alarm")) {
			data[0] = number(p, "off_hour");
			data[1] = number(p, "off_minute");
			data[2] = (byte) Integer.parseInt(value(p, "off_week"), 16);
			data[3] = number(p, "on_hour");
			data[4] = number(p, "on_minute");
			data[5] = (byte) Integer.parseInt(value(p, "on_week"), 16);
		} else if (path.equals("/api/charge")) {
			data[0] = number(p, "user_state");
			data[1] = number(p, "flag");
			data[2] = number(p, "delaytime");
		}
		return lamp.apply(Integer.parseInt(value(p, "mode")), data) ? ok("") : code("20002");
	}

	private static String value(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	private static byte number(Map<String, String> p, String key) {
		return (byte) Integer.parseInt(value(p, key));
	}

	private static String code(String code) {
		return "{\"code\":\"" + code + "\"}";
	}

	private static String ok(Object result) throws Exception {
		return new JSONObject().put("code", "10000").put("result", result).toString();
	}

	/** Runs the cloud alone: DeviceCloud [PORT] */
	public static void main(String[] args) throws Exception {
		DeviceCloud cloud = new DeviceCloud().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		cloud.print = true;
		System.out.println("Device cloud on 127.0.0.1:" + cloud.port);
	}
}
