package stubs.sld;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SLD server's Atom-XML side of the service-provider entity sets (licence servers,
 * mailers, analytics, xApp, web, backup and the other SP sets) and of the service-unit bindings:
 * create, $filter (eq joined by and), MERGE, PUT with a reply body, DELETE. A filter or a body that
 * names a property the set does not have is refused with 400. Answers from the store only.
 */
final class ProviderSetsXml {

	private static final Pattern CLAUSE = Pattern.compile("\\s*([\\w/]+)\\s+eq\\s+'([^']*)'\\s*");

	private static final List<String> COMMON = Arrays.asList("ID", "Name", "Description", "Status",
			"LifeCycleStatus", "Machine", "MetaData", "Version", "ServerType", "ServiceUnit", "ServerDetail");

	/** Set name -> the properties (and links) it has besides the common ones. */
	static final Map<String, Set<String>> SETS = new LinkedHashMap<>();

	/** Links a service unit takes to the sets that are not bound from their own side. */
	private static final Set<String> UNIT_LINKS = new HashSet<>(
			Arrays.asList("XAppService", "AnalyticsService", "CommonDBService"));

	static {
		props("LicenseServers", "Port", "AccessURL", "SiteUsername", "SiteUserPassword", "LicenseFiles", "HardwareKey");
		props("Mailers", "Port", "AccessURL");
		props("AnalyticsServices", "URL", "AccessURL");
		props("PresentationServers", "Port", "AccessURL");
		props("XAppServices", "Port", "Link");
		props("RSPServices", "Port", "AccessURL");
		props("B1WebServers", "URL", "AccessURL", "ExtAccessURL");
		props("B1ServiceLayers", "URL", "AccessURL");
		props("BackupServices", "Port", "Link");
		props("MobileServices", "Port", "AccessURL");
		props("UAPServices", "Port", "AccessURL");
		props("WorkflowServers", "Port", "AccessURL");
		props("CommonDBServices", "CommonDB", "DBInstance", "Username", "Password", "BackupFilePath");
	}

	private static void props(String set, String... own) {
		Set<String> s = new HashSet<>(COMMON);
		s.addAll(Arrays.asList(own));
		SETS.put(set, s);
	}

	/** A reply: status and body (null for none). */
	static final class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private ProviderSetsXml() {
	}

	/** True for the requests this class answers: the SP sets, and MERGE of a service unit. */
	static boolean handles(String method, String set, String id) {
		return SETS.containsKey(set) || (set.equals("ServiceUnits") && id != null && method.equals("MERGE"));
	}

	/**
	 * @param svcRoot the service root the request came to, ending in "/"
	 * @param method  GET, POST, PUT, DELETE or MERGE (X-HTTP-METHOD)
	 * @param filter  the decoded $filter, or null
	 */
	static Reply handle(SldStore store, String svcRoot, String method, String set, String id, String filter, String body) {
		if (set.equals("ServiceUnits")) {
			return bindUnit(store, id, body);
		}
		Set<String> known = SETS.get(set);
		if (id == null) {
			if (method.equals("GET")) {
				List<Map<String, ?>> rows = new ArrayList<>();
				Collection<SldStore.Entity> all = store.list(set);
				List<String[]> clauses = filter == null ? new ArrayList<String[]>() : clauses(filter, known);
				if (clauses == null) {
					return error(400, "Invalid filter: " + filter);
				}
				for (SldStore.Entity e : all) {
					if (matches(store, e, clauses)) {
						rows.add(map(e.props));
					}
				}
				return new Reply(200, AtomXml.feed(svcRoot, set, rows));
			}
			if (method.equals("POST")) {
				JsonObject json = body(body, known);
				if (json == null) {
					return error(400, "The request body names a property that " + set + " does not have");
				}
				json.remove("ID");
				SldStore.Entity e = store.create(set, json);
				return new Reply(201, AtomXml.entry(svcRoot, set, map(e.props)));
			}
			return error(405, "Method not allowed");
		}
		SldStore.Entity e = store.get(set, id);
		if (e == null) {
			return error(404, "Resource not found for the segment '" + set + "(" + id + ")'.");
		}
		switch (method) {
		case "GET":
			return new Reply(200, AtomXml.entry(svcRoot, set, map(e.props)));
		case "DELETE":
			store.delete(e);
			return new Reply(204, null);
		case "MERGE":
		case "PUT": {
			JsonObject json = body(body, known);
			if (json == null) {
				return error(400, "The request body names a property that " + set + " does not have");
			}
			if (method.equals("MERGE")) {
				store.merge(e, json);
				return new Reply(204, null);
			}
			store.replace(e, json);
			return new Reply(200, AtomXml.entry(svcRoot, set, map(e.props)));
		}
		default:
			return error(405, "Method not allowed");
		}
	}

	/** MERGE ServiceUnits(N) with an xApp, analytics or common-DB service link. */
	private static Reply bindUnit(SldStore store, String id, String body) {
		SldStore.Entity unit = store.get("ServiceUnits", id);
		if (unit == null) {
			return error(404, "Resource not found for the segment 'ServiceUnits(" + id + ")'.");
		}
		JsonObject json = JsonParser.parseString(body).getAsJsonObject();
		for (Map.Entry<String, JsonElement> p : json.entrySet()) {
			if (!p.getKey().equals("ID") && !UNIT_LINKS.contains(p.getKey())) {
				return error(400, "The request body names a property that ServiceUnits does not have");
			}
		}
		try {
			store.merge(unit, json);
		} catch (SldStore.NotFound nf) {
			return error(404, nf.getMessage());
		}
		return new Reply(204, null);
	}

	/** The body's properties, or null when one of them is not a property of the set. */
	private static JsonObject body(String body, Set<String> known) {
		JsonObject json = JsonParser.parseString(body).getAsJsonObject();
		for (String k : json.keySet()) {
			if (!k.equals("__metadata") && !known.contains(k)) {
				return null;
			}
		}
		return json;
	}

	/** Clauses "Prop eq 'value'" joined by "and" as {path, value}; null if one is malformed or unknown. */
	private static List<String[]> clauses(String filter, Set<String> known) {
		List<String[]> out = new ArrayList<>();
		for (String part : filter.split("\\s+and\\s+")) {
			Matcher m = CLAUSE.matcher(part);
			if (!m.matches() || !known.contains(m.group(1).split("/")[0])) {
				return null;
			}
			out.add(new String[] { m.group(1), m.group(2) });
		}
		return out;
	}

	private static boolean matches(SldStore store, SldStore.Entity e, List<String[]> clauses) {
		for (String[] c : clauses) {
			if (store.filter(java.util.Collections.singletonList(e), c[0] + " eq '" + c[1] + "'").isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** The properties as AtomXml takes them: a nested object becomes a map. */
	private static Map<String, Object> map(JsonObject o) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> p : o.entrySet()) {
			JsonElement v = p.getValue();
			m.put(p.getKey(), v.isJsonNull() ? null : v.isJsonObject() ? map(v.getAsJsonObject()) : v.getAsString());
		}
		return m;
	}

	private static Reply error(int status, String message) {
		return new Reply(status, AtomXml.error(status, message));
	}
}
