package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's backend server (the server that com.seltavio.cca.core.api.Protocol talks
 * to). It runs on loopback only, keeps its state in memory and reads redeem codes, number locations
 * and caller types from its data file (data.json beside this folder's sources, or the file named
 * on the command line).
 *
 * Every request is an HTTP POST of a JSON object to /api/&lt;command&gt; with the device id in the
 * X-Device-Id header (and the device name in X-Device-Name). An answer is a JSON object; a refused
 * request answers with an HTTP status (403, 404, 409, 500...) and {"error": message}.
 *
 * Start: java -cp &lt;classes&gt; stubserver.StubServer [port] [data file]; from a test:
 * new StubServer(0).start() returns the port.
 */
public class StubServer {
	public static final int DEFAULT_PORT = 8787;

	/** Error answered with an HTTP status. */
	static final class Refusal extends RuntimeException {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static final class Account {
		String email;
		String password;
		/** Social sign-ins linked to the account: network code -> user id. */
		final Map<Long, String> networks = new HashMap<>();
	}

	static final class Device {
		final String id;
		String name = "";
		String advertisingId = "";
		Account account;
		long credits;
		Map<String, Object> backup;
		long backupTime;

		Device(String id) {
			this.id = id;
		}
	}

	private final int requestedPort;
	private final Map<String, Object> data;
	private HttpServer http;
	private ExecutorService executor;

	private final Map<String, Account> accountsByEmail = new HashMap<>();
	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final List<Map<String, Object>> reports = new ArrayList<>();
	private long lastReportTime;
	/** Calls the devices sent with their lookups (number, blocked, duration). */
	private final List<Map<String, Object>> calls = new ArrayList<>();
	/** Synced rules and settings per account (key "a:" + email) or per device without account. */
	private final Map<String, Map<String, Object>> syncState = new HashMap<>();
	private final List<Map<String, Object>> redeemed = new ArrayList<>();
	public final List<String> feedback = new ArrayList<>();
	public final List<Map<String, Object>> infoResponses = new ArrayList<>();
	public final List<Map<String, Object>> purchases = new ArrayList<>();

	public StubServer(int port) throws IOException {
		this(port, defaultDataFile());
	}

	public StubServer(int port, Path dataFile) throws IOException {
		this.requestedPort = port;
		this.data = Json.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
	}

	/** data.json next to the sources: found from the working directory (project root or this folder). */
	static Path defaultDataFile() {
		for (String candidate : new String[]{"stubs/server/data.json", "data.json", "../data.json"}) {
			Path p = Paths.get(candidate);
			if (Files.isRegularFile(p))
				return p;
		}
		throw new IllegalStateException("stubs/server/data.json not found from " + Paths.get("").toAbsolutePath());
	}

	/** Starts listening on 127.0.0.1 and returns the port. */
	public int start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
		http.createContext("/api/", this::handle);
		executor = Executors.newFixedThreadPool(4);
		http.setExecutor(executor);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		http = null;
		if (executor != null)
			executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		StubServer server = args.length > 1 ? new StubServer(port, Paths.get(args[1])) : new StubServer(port);
		System.out.println("Backend stand-in listening on http://127.0.0.1:" + server.start() + "/api/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		try {
			if (!"POST".equals(exchange.getRequestMethod()))
				throw new Refusal(405, "POST only");
			String command = exchange.getRequestURI().getPath().substring("/api/".length());
			String body = readAll(exchange.getRequestBody());
			Map<String, Object> request = body.trim().isEmpty() ? new HashMap<>() : Json.parseObject(body);
			String deviceId = exchange.getRequestHeaders().getFirst("X-Device-Id");
			if (deviceId == null || deviceId.isEmpty())
				throw new Refusal(400, "Missing device id");
			synchronized (this) {
				Device device = device(deviceId);
				String name = exchange.getRequestHeaders().getFirst("X-Device-Name");
				if (name != null)
					device.name = name;
				answer = dispatch(command, device, request);
			}
		} catch (Refusal r) {
			status = r.status;
			answer = error(r.getMessage());
		} catch (IllegalArgumentException e) {
			status = 400;
			answer = error("Bad request: " + e.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			answer = error("Internal error: " + e);
		}
		byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, Object> error(String message) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("error", message);
		return m;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	private Object dispatch(String command, Device device, Map<String, Object> rq) {
		switch (command) {
			case "connect": return connect(device, rq);
			case "lookup": return lookup(device, rq);
			case "reverse_lookup": return reverseLookup(device, rq);
			case "reports": return reportsPage(rq);
			case "report": return report(device, rq);
			case "redeem": return redeem(device, rq);
			case "community_stats": return communityStats();
			case "recent_activity": return recentActivity(device);
			case "sync": return sync(device, rq);
			case "devices": return deviceList(device);
			case "restore": return restore(device, rq);
			case "feedback": return feedback(rq);
			case "info_response": return infoResponse(device, rq);
			case "purchase": return purchase(device, rq);
			case "identification": return identification(device, rq);
			case "version": return version(rq);
			default: throw new Refusal(404, "Unknown command " + command);
		}
	}

	private Device device(String id) {
		Device d = devices.get(id);
		if (d == null) {
			d = new Device(id);
			d.credits = num(data.get("initial_credits"));
			devices.put(id, d);
		}
		return d;
	}

	// ---- accounts ----

	private Map<String, Object> connect(Device device, Map<String, Object> rq) {
		String intent = str(rq.get("intent"));
		long network = num(rq.get("network"));
		Account account;
		if (network == 0) {
			String email = str(rq.get("email")).trim().toLowerCase();
			String password = str(rq.get("password"));
			Account known = accountsByEmail.get(email);
			switch (intent) {
				case "REGISTER":
					if (known != null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty())
						throw new Refusal(403, "E-mail address taken or invalid");
					account = new Account();
					account.email = email;
					account.password = password;
					accountsByEmail.put(email, account);
					accounts.add(account);
					break;
				case "PASSWORD_RECOVERY":
					if (known == null)
						throw new Refusal(403, "Unknown e-mail address");
					// The recovery mail is what the real server sends; the stand-in only accepts.
					return new LinkedHashMap<>();
				case "LOGIN":
				case "REASSIGN":
					if (known == null || !known.password.equals(password))
						throw new Refusal(403, "Wrong e-mail address or password");
					account = known;
					break;
				default:
					throw new Refusal(400, "Unknown intent " + intent);
			}
		} else {
			String userId = str(rq.get("id"));
			if (userId.isEmpty() || str(rq.get("token")).isEmpty())
				throw new Refusal(403, "Sign-in token missing");
			account = null;
			for (Account a : accounts)
				if (userId.equals(a.networks.get(network)))
					account = a;
			if (account == null) {
				if ("PASSWORD_RECOVERY".equals(intent))
					throw new Refusal(403, "No password for this sign-in");
				// A first social sign-in joins the device's account, or makes a new one.
				account = device.account != null && !"REASSIGN".equals(intent) ? device.account : new Account();
				if (!accounts.contains(account))
					accounts.add(account);
				account.networks.put(network, userId);
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		if (device.account != null && device.account != account && !"REASSIGN".equals(intent)) {
			// The device belongs to another account: the client offers to merge (REASSIGN).
			Map<String, Object> conflict = new LinkedHashMap<>();
			Account other = device.account;
			long code = other.email != null ? 0 : other.networks.keySet().iterator().next();
			conflict.put("network_code", code);
			conflict.put("email", other.email != null ? other.email : "");
			answer.put("conflict", conflict);
			return answer;
		}
		device.account = account;
		answer.put("account_name", account.email != null ? account.email : "");
		return answer;
	}

	// ---- lookups and reports ----

	private static String number(Object entry) {
		return entry instanceof Map ? str(((Map<?, ?>) entry).get("phone_number")) : str(entry);
	}

	private List<Map<String, Object>> reportsOf(String number) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> r : reports)
			if (number.equals(r.get("phone_number")))
				list.add(r);
		return list;
	}

	/** 0 unknown, 1 suspicious (one or two net spam reports), 2 spam (three or more). */
	int spamLevel(String number) {
		long score = 0;
		for (Map<String, Object> r : reportsOf(number))
			score += num(r.get("report_type")) == 0 ? -1 : 1;
		return score <= 0 ? 0 : score < 3 ? 1 : 2;
	}

	private String mostReported(List<Map<String, Object>> list, String field) {
		Map<String, Integer> counts = new HashMap<>();
		String best = "";
		int bestCount = 0;
		for (Map<String, Object> r : list) {
			String v = str(r.get(field)).trim();
			if (v.isEmpty() || num(r.get("report_type")) == 0)
				continue;
			int c = counts.merge(v, 1, Integer::sum);
			if (c > bestCount) {
				best = v;
				bestCount = c;
			}
		}
		return best;
	}

	private String location(String number) {
		String best = "";
		int bestLength = 0;
		for (Object o : list(data.get("locations"))) {
			Map<?, ?> loc = (Map<?, ?>) o;
			String prefix = str(loc.get("prefix"));
			if (number.startsWith(prefix) && prefix.length() > bestLength) {
				best = str(loc.get("location"));
				bestLength = prefix.length();
			}
		}
		return best;
	}

	private String typeLabel(long typeId) {
		for (Object o : list(data.get("caller_types"))) {
			Map<?, ?> t = (Map<?, ?>) o;
			if (num(t.get("id")) == typeId)
				return str(t.get("label"));
		}
		return "";
	}

	private long blockedCalls(String number) {
		long n = 0;
		for (Map<String, Object> c : calls)
			if ((number == null || number.equals(c.get("phone_number"))) && num(c.get("blocked")) == 1)
				n++;
		return n;
	}

	private Map<String, Object> lookup(Device device, Map<String, Object> rq) {
		List<Object> results = new ArrayList<>();
		for (Object entry : list(rq.get("phone_number"))) {
			String number = number(entry);
			if (number.isEmpty())
				continue;
			Map<?, ?> e = (Map<?, ?>) entry;
			if (e.containsKey("blocked")) {
				Map<String, Object> call = new LinkedHashMap<>();
				call.put("phone_number", number);
				call.put("blocked", num(e.get("blocked")));
				call.put("duration", num(e.get("duration")));
				call.put("timestamp", num(e.get("timestamp")));
				calls.add(call);
			}
			List<Map<String, Object>> list = reportsOf(number);
			String type = mostReported(list, "type");
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("phone_number", number);
			r.put("spam_level", spamLevel(number));
			r.put("caller_name", mostReported(list, "caller_name"));
			r.put("caller_type_id", type.isEmpty() ? 0 : typeId(type));
			r.put("caller_type", type.isEmpty() ? "" : typeLabel(typeId(type)));
			r.put("location", location(number));
			r.put("complaints", (long) list.size());
			r.put("blocking_stats", blockedCalls(number));
			r.put("related_numbers", false);
			r.put("activity", monthlyActivity(list));
			r.put("details", type.isEmpty() ? "" : typeLabel(typeId(type)));
			long first = 0, last = 0;
			for (Map<String, Object> rep : list) {
				long t = num(rep.get("timestamp"));
				first = first == 0 ? t : Math.min(first, t);
				last = Math.max(last, t);
			}
			r.put("first_reported", first);
			r.put("last_reported", last);
			// Reported, but the spam and not-spam reports cancel out.
			r.put("suspect_flag", !list.isEmpty() && spamLevel(number) == 0 ? 1 : 0);
			results.add(r);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("credits", device.credits);
		answer.put("results", results);
		return answer;
	}

	/** A report's type is a caller type id, or its label. */
	private long typeId(String type) {
		if (type.matches("\\d+"))
			return Long.parseLong(type);
		for (Object o : list(data.get("caller_types"))) {
			Map<?, ?> t = (Map<?, ?>) o;
			if (type.equalsIgnoreCase(str(t.get("label"))))
				return num(t.get("id"));
		}
		return 0;
	}

	/** Reports per month over the last twelve months, oldest first. */
	private List<Object> monthlyActivity(List<Map<String, Object>> list) {
		long[] months = new long[12];
		long now = System.currentTimeMillis();
		for (Map<String, Object> r : list) {
			long age = (now - num(r.get("timestamp"))) / (30L * 24 * 3600 * 1000);
			if (age >= 0 && age < 12)
				months[11 - (int) age]++;
		}
		List<Object> out = new ArrayList<>();
		for (long m : months)
			out.add(m);
		return out;
	}

	private Map<String, Object> reverseLookup(Device device, Map<String, Object> rq) {
		List<Object> numbers = list(rq.get("phone_number"));
		if (numbers.isEmpty())
			throw new Refusal(400, "No number");
		// A number the user searched costs a credit; one looked up because it called ("called": 1) is free.
		long paid = 0;
		for (Object entry : numbers)
			if (!(entry instanceof Map) || num(((Map<?, ?>) entry).get("called")) == 0)
				paid++;
		if (device.credits < paid)
			throw new Refusal(403, "No lookup credits left");
		device.credits -= paid;
		List<Object> results = new ArrayList<>();
		for (Object entry : numbers) {
			String number = number(entry);
			List<Map<String, Object>> list = reportsOf(number);
			String type = mostReported(list, "type");
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("phone_number", number);
			r.put("real_name", mostReported(list, "caller_name"));
			r.put("location", location(number));
			r.put("details", type.isEmpty() ? "" : typeLabel(typeId(type)));
			r.put("spam_level", spamLevel(number));
			results.add(r);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("credits", device.credits);
		answer.put("results", results);
		return answer;
	}

	private Map<String, Object> reportRow(Map<String, Object> r) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("author", str(r.get("author")));
		row.put("text", str(r.get("comment")));
		row.put("timestamp", num(r.get("timestamp")));
		row.put("avatar_url", "");
		row.put("caller_name", str(r.get("caller_name")));
		return row;
	}

	private Map<String, Object> reportsPage(Map<String, Object> rq) {
		String number = str(rq.get("phone_number"));
		List<Map<String, Object>> withText = new ArrayList<>();
		for (Map<String, Object> r : reportsOf(number))
			if (!str(r.get("comment")).trim().isEmpty())
				withText.add(r);
		withText.sort(Comparator.comparingLong((Map<String, Object> r) -> num(r.get("timestamp"))).reversed());
		long offset = Math.max(0, num(rq.get("offset")));
		long limit = rq.containsKey("limit") ? num(rq.get("limit")) : 5;
		List<Object> page = new ArrayList<>();
		for (long i = offset; i < withText.size() && i < offset + limit; i++)
			page.add(reportRow(withText.get((int) i)));
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("total", (long) withText.size());
		// The top report is the longest comment.
		Map<String, Object> top = null;
		for (Map<String, Object> r : withText)
			if (top == null || str(r.get("comment")).length() > str(top.get("comment")).length())
				top = r;
		answer.put("top_report", top == null ? null : reportRow(top));
		answer.put("reports", page);
		return answer;
	}

	private Map<String, Object> report(Device device, Map<String, Object> rq) {
		String number = str(rq.get("phone_number")).trim();
		if (number.isEmpty())
			throw new Refusal(400, "No number to report");
		String comment = str(rq.get("comment")).trim();
		if (!comment.isEmpty() && comment.length() < 3)
			throw new Refusal(400, "Comment too short");
		Map<String, Object> r = new LinkedHashMap<>(rq);
		r.put("phone_number", number);
		r.put("comment", comment);
		r.put("report_type", rq.containsKey("report_type") ? num(rq.get("report_type")) : 1L);
		// Strictly increasing, so that reports keep their order also within one millisecond.
		lastReportTime = Math.max(System.currentTimeMillis(), lastReportTime + 1);
		r.put("timestamp", lastReportTime);
		r.put("device", device.id);
		r.put("author", device.account != null && device.account.email != null
				? device.account.email.replaceAll("@.*", "") : "");
		r.put("source", "CallControl");
		reports.add(r);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("spam_level", spamLevel(number));
		return answer;
	}

	// ---- redeem codes ----

	private Map<String, Object> redeem(Device device, Map<String, Object> rq) {
		String code = str(rq.get("code")).trim().toUpperCase();
		Map<?, ?> found = null;
		for (Object o : list(data.get("codes")))
			if (code.equals(str(((Map<?, ?>) o).get("code")).toUpperCase()))
				found = (Map<?, ?>) o;
		if (found == null)
			throw new Refusal(404, "Invalid code");
		if (LocalDate.parse(str(found.get("expires"))).isBefore(LocalDate.now()))
			throw new Refusal(403, "Code expired");
		for (Map<String, Object> r : redeemed)
			if (code.equals(r.get("code")) && device.id.equals(r.get("device")))
				throw new Refusal(403, "Code already used");
		Map<String, Object> use = new LinkedHashMap<>();
		use.put("code", code);
		use.put("device", device.id);
		redeemed.add(use);
		device.credits += num(found.get("credits"));
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("credits", device.credits);
		return answer;
	}

	// ---- statistics and activity ----

	private Map<String, Object> stats() {
		Map<String, Long> byType = new HashMap<>();
		Map<String, Boolean> numbers = new HashMap<>();
		for (Map<String, Object> r : reports) {
			numbers.put(str(r.get("phone_number")), true);
			if (num(r.get("report_type")) != 0 && !str(r.get("type")).isEmpty())
				byType.merge(str(r.get("type")), 1L, Long::sum);
		}
		String topType = "";
		long topCount = 0;
		for (Map.Entry<String, Long> e : byType.entrySet())
			if (e.getValue() > topCount) {
				topType = e.getKey();
				topCount = e.getValue();
			}
		long blocked = blockedCalls(null);
		Map<String, Object> s = new LinkedHashMap<>();
		s.put("callers_blocked", String.valueOf(blocked));
		s.put("calltype_blocked", String.valueOf(topCount));
		s.put("calltype_title", topType.isEmpty() ? "" : typeLabel(typeId(topType)));
		// A blocked call is counted as one minute saved.
		s.put("minutes", String.valueOf(blocked));
		s.put("reports", (long) reports.size());
		s.put("blocked_count", blocked);
		s.put("max_values_of_callers", (long) numbers.size());
		return s;
	}

	private Map<String, Object> communityStats() {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("stats", stats());
		return answer;
	}

	private Map<String, Object> activityRow(Map<String, Object> r) {
		Map<String, Object> row = new LinkedHashMap<>();
		long type = typeId(str(r.get("type")));
		row.put("phone_number", str(r.get("phone_number")));
		row.put("name", str(r.get("caller_name")));
		row.put("label", typeLabel(type));
		row.put("category", type);
		row.put("source", str(r.get("source")));
		row.put("timestamp", num(r.get("timestamp")));
		row.put("image", "");
		row.put("link", "");
		return row;
	}

	private Map<String, Object> recentActivity(Device device) {
		List<Map<String, Object>> sorted = new ArrayList<>(reports);
		sorted.sort(Comparator.comparingLong((Map<String, Object> r) -> num(r.get("timestamp"))).reversed());
		List<Object> recent = new ArrayList<>();
		List<Object> community = new ArrayList<>();
		List<Object> user = new ArrayList<>();
		for (Map<String, Object> r : sorted) {
			if (community.size() < 20)
				community.add(activityRow(r));
			if (num(r.get("report_type")) == 0)
				continue;
			if (recent.size() < 20)
				recent.add(activityRow(r));
			Device author = devices.get(str(r.get("device")));
			boolean mine = author == device || author != null && author.account != null && author.account == device.account;
			if (mine && user.size() < 20)
				user.add(activityRow(r));
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("stats", stats());
		answer.put("recent_reports", recent);
		answer.put("community", community);
		answer.put("user", user);
		return answer;
	}

	// ---- sync, devices, restore ----

	private String syncKey(Device device) {
		return device.account != null ? "a:" + accounts.indexOf(device.account) : "d:" + device.id;
	}

	private Map<String, Object> sync(Device device, Map<String, Object> rq) {
		String key = syncKey(device);
		Map<String, Object> stored = syncState.get(key);
		long clientTime = num(rq.get("modified_at"));
		if (stored == null || clientTime > num(stored.get("modified_at"))) {
			stored = new LinkedHashMap<>();
			stored.put("modified_at", clientTime);
			stored.put("rules", rq.containsKey("rules") ? rq.get("rules") : new ArrayList<>());
			stored.put("settings", rq.containsKey("settings") ? rq.get("settings") : new LinkedHashMap<>());
			syncState.put(key, stored);
		}
		device.backup = stored;
		device.backupTime = System.currentTimeMillis();
		Map<String, Object> answer = new LinkedHashMap<>(stored);
		answer.put("credits", device.credits);
		answer.put("stats", stats());
		answer.put("caller_types", list(data.get("caller_types")));
		if (rq.containsKey("community") && num(rq.get("community")) == 0)
			return answer;
		List<Object> community = new ArrayList<>();
		Map<String, Boolean> seen = new HashMap<>();
		for (Map<String, Object> r : reports) {
			String number = str(r.get("phone_number"));
			if (seen.put(number, true) != null || spamLevel(number) < 2)
				continue;
			Map<String, Object> e = new LinkedHashMap<>();
			String type = mostReported(reportsOf(number), "type");
			e.put("phone_number", number);
			e.put("caller_type_id", type.isEmpty() ? 0 : typeId(type));
			e.put("label", type.isEmpty() ? "" : typeLabel(typeId(type)));
			community.add(e);
		}
		answer.put("community", community);
		return answer;
	}

	private Map<String, Object> deviceList(Device device) {
		List<Object> list = new ArrayList<>();
		for (Device d : devices.values()) {
			boolean same = d == device || device.account != null && d.account == device.account;
			if (!same || d.backup == null)
				continue;
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", d.id);
			row.put("name", d.name);
			row.put("timestamp", d.backupTime);
			list.add(row);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("devices", list);
		return answer;
	}

	private Map<String, Object> restore(Device device, Map<String, Object> rq) {
		Device from = devices.get(str(rq.get("device_id")));
		if (from == null || from.backup == null || (from != device && (device.account == null || from.account != device.account)))
			throw new Refusal(404, "No backup for this device");
		return new LinkedHashMap<>(from.backup);
	}

	// ---- feedback, push answers, purchases, identification ----

	/**
	 * How the app's version stands against the data file's "app" entry: below min_version_code an
	 * update is required (2), below latest_version_code one is available (1), else 0.
	 */
	private Map<String, Object> version(Map<String, Object> rq) {
		long code = num(rq.get("version_code"));
		Object app = data.get("app");
		long latest = 0, min = 0;
		if (app instanceof Map) {
			latest = num(((Map<?, ?>) app).get("latest_version_code"));
			min = num(((Map<?, ?>) app).get("min_version_code"));
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("status", code < min ? 2 : code < latest ? 1 : 0);
		return r;
	}

	private Map<String, Object> feedback(Map<String, Object> rq) {
		String text = str(rq.get("text")).trim();
		if (text.isEmpty())
			throw new Refusal(400, "Empty feedback");
		feedback.add(text);
		return new LinkedHashMap<>();
	}

	private Map<String, Object> infoResponse(Device device, Map<String, Object> rq) {
		if (str(rq.get("token")).isEmpty())
			throw new Refusal(403, "No push token");
		Map<String, Object> r = new LinkedHashMap<>(rq);
		r.put("device", device.id);
		infoResponses.add(r);
		return new LinkedHashMap<>();
	}

	private Map<String, Object> purchase(Device device, Map<String, Object> rq) {
		if (str(rq.get("token")).isEmpty())
			throw new Refusal(400, "No purchase token");
		Map<String, Object> r = new LinkedHashMap<>(rq);
		r.put("device", device.id);
		purchases.add(r);
		// kept for the record only: this server cannot check a purchase with the store, so it
		// gives nothing for it; the answer carries the credits it counts, as its other answers do
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("credits", device.credits);
		return answer;
	}

	/**
	 * The device's advertising id changed: what another record holds under the old advertising id
	 * (an earlier installation) moves to this device, which is known by the new id from now on.
	 */
	private Map<String, Object> identification(Device device, Map<String, Object> rq) {
		String oldId = str(rq.get("old_id"));
		String newId = str(rq.get("new_id"));
		if (newId.isEmpty())
			throw new Refusal(400, "No new id");
		for (Device old : new ArrayList<>(devices.values())) {
			if (old == device || oldId.isEmpty() || !oldId.equals(old.advertisingId))
				continue;
			devices.remove(old.id);
			if (device.account == null)
				device.account = old.account;
			device.credits = Math.max(device.credits, old.credits);
			if (device.backup == null) {
				device.backup = old.backup;
				device.backupTime = old.backupTime;
			}
			for (Map<String, Object> r : reports)
				if (old.id.equals(r.get("device")))
					r.put("device", device.id);
		}
		device.advertisingId = newId;
		return new LinkedHashMap<>();
	}

	// ---- helpers ----

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	static long num(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o instanceof Boolean)
			return (Boolean) o ? 1 : 0;
		String s = str(o).trim();
		return s.matches("-?\\d+") ? Long.parseLong(s) : 0;
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : new ArrayList<>();
	}
}
