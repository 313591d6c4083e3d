package stubs.sld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory OData entity sets of the SLD stand-in ({@link SldServer}): set name -> id -> entity, each
 * entity an ordered property map plus navigation links to other entities. It holds only what calls
 * created and what the data file loaded; nothing else.
 * <p>
 * A navigation value, in a request body as in the data file, is written as OData writes a link:
 * {@code {"__metadata":{"uri":"ServiceUnits(1)"}}} (any prefix before the last segment is ignored), or
 * an array of such for a collection.
 */
public final class SldStore {

	/** One entity: its properties in order and its links (an Entity, or a List of them). */
	public static final class Entity {
		public final String set;
		public final String id;
		public final JsonObject props = new JsonObject();
		public final Map<String, Object> links = new LinkedHashMap<>();

		Entity(String set, String id) {
			this.set = set;
			this.id = id;
		}

		public String uri() {
			return set + "(" + id + ")";
		}

		public String str(String name) {
			JsonElement e = props.get(name);
			return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}
	}

	private static final Pattern URI = Pattern.compile("(\\w+)\\('?([^')]*)'?\\)$");
	private static final Pattern CLAUSE = Pattern.compile("([\\w/]+)\\s+eq\\s+(?:'([^']*)'|([^\\s)]+))");

	private final Map<String, Map<String, Entity>> sets = new LinkedHashMap<>();

	public SldStore(Collection<String> setNames) {
		for (String s : setNames)
			sets.put(s, new LinkedHashMap<String, Entity>());
	}

	public boolean hasSet(String set) {
		return sets.containsKey(set);
	}

	public Collection<Entity> list(String set) {
		return sets.get(set).values();
	}

	public Entity get(String set, String id) {
		Map<String, Entity> s = sets.get(set);
		return s == null ? null : s.get(id);
	}

	/** Creates an entity with the next free numeric ID (unless the body names one) from the body. */
	public Entity create(String set, JsonObject body) {
		Entity e = add(set, body);
		setProps(e, body, true);
		return e;
	}

	private Entity add(String set, JsonObject body) {
		Map<String, Entity> s = sets.get(set);
		JsonElement given = body.get("ID");
		long id = 1;
		if (given != null && given.isJsonPrimitive()) {
			id = Long.parseLong(given.getAsString());
		} else {
			for (String k : s.keySet())
				id = Math.max(id, Long.parseLong(k) + 1);
		}
		Entity e = new Entity(set, String.valueOf(id));
		e.props.addProperty("ID", id);
		s.put(e.id, e);
		return e;
	}

	/** OData MERGE: the body's properties and links replace those of the same name. */
	public void merge(Entity e, JsonObject body) {
		setProps(e, body, true);
	}

	private void setProps(Entity e, JsonObject body, boolean withLinks) {
		for (Map.Entry<String, JsonElement> p : body.entrySet()) {
			String k = p.getKey();
			if (k.equals("ID") || k.equals("__metadata"))
				continue;
			if (isLink(p.getValue())) {
				if (withLinks)
					link(e, k, p.getValue());
			} else {
				e.props.add(k, p.getValue());
			}
		}
	}

	private static boolean isLink(JsonElement v) {
		if (v.isJsonArray())
			return v.getAsJsonArray().size() > 0 && isLink(v.getAsJsonArray().get(0));
		return v.isJsonObject() && v.getAsJsonObject().has("__metadata")
				&& v.getAsJsonObject().getAsJsonObject("__metadata").has("uri");
	}

	private void link(Entity from, String nav, JsonElement v) {
		if (v.isJsonArray()) {
			List<Entity> to = new ArrayList<>();
			for (JsonElement x : v.getAsJsonArray())
				to.add(resolve(x.getAsJsonObject().getAsJsonObject("__metadata").get("uri").getAsString()));
			from.links.put(nav, to);
		} else {
			link(from, nav, resolve(v.getAsJsonObject().getAsJsonObject("__metadata").get("uri").getAsString()));
		}
	}

	/**
	 * Sets a single link and its way back: the target gets a link named after the source's set in the
	 * singular (B1WebServers(5).ServiceUnit -> ServiceUnits(1) also gives ServiceUnits(1).B1WebServer).
	 */
	public void link(Entity from, String nav, Entity to) {
		from.links.put(nav, to);
		to.links.put(from.set.substring(0, from.set.length() - 1), from);
	}

	/** Finds the entity a link URI names; throws NotFound if there is none. */
	public Entity resolve(String uri) {
		Matcher m = URI.matcher(uri);
		Entity e = m.find() ? get(m.group(1), m.group(2)) : null;
		if (e == null)
			throw new NotFound(uri);
		return e;
	}

	public void delete(Entity e) {
		sets.get(e.set).remove(e.id);
		for (Map<String, Entity> s : sets.values())
			for (Entity o : s.values()) {
				o.links.values().removeIf(l -> l == e);
				for (Object l : o.links.values())
					if (l instanceof List)
						((List<?>) l).remove(e);
			}
	}

	/** The entities a navigation property leads to (empty if there is no link). */
	@SuppressWarnings("unchecked")
	public List<Entity> navigate(Entity e, String nav) {
		Object l = e.links.get(nav);
		List<Entity> r = new ArrayList<>();
		if (l instanceof Entity)
			r.add((Entity) l);
		else if (l instanceof List)
			r.addAll((List<Entity>) l);
		return r;
	}

	/** OData $filter as the callers send it: clauses {@code Path/To/Prop eq 'value'} joined by or (or all by and). */
	public List<Entity> filter(Collection<Entity> in, String filter) {
		boolean all = filter.contains(" and ");
		List<Entity> out = new ArrayList<>();
		for (Entity e : in) {
			Matcher m = CLAUSE.matcher(filter);
			boolean hit = all;
			while (m.find()) {
				String want = m.group(2) != null ? m.group(2) : m.group(3);
				hit = values(e, m.group(1).split("/"), 0).contains(want);
				if (hit != all)
					break;
			}
			if (hit)
				out.add(e);
		}
		return out;
	}

	private List<String> values(Entity e, String[] path, int i) {
		List<String> r = new ArrayList<>();
		if (i == path.length - 1) {
			String v = e.str(path[i]);
			if (v != null)
				r.add(v);
		} else {
			for (Entity n : navigate(e, path[i]))
				r.addAll(values(n, path, i + 1));
		}
		return r;
	}

	/**
	 * Loads a data file: a JSON object of set name -> array of entities. Links are set after all
	 * entities exist, so they may point forward.
	 */
	public void load(Path file) throws IOException {
		JsonObject root;
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(r).getAsJsonObject();
		}
		List<Object[]> pending = new ArrayList<>();
		for (Map.Entry<String, JsonElement> s : root.entrySet()) {
			if (!hasSet(s.getKey()))
				sets.put(s.getKey(), new LinkedHashMap<String, Entity>());
			for (JsonElement x : (JsonArray) s.getValue()) {
				Entity e = add(s.getKey(), x.getAsJsonObject());
				setProps(e, x.getAsJsonObject(), false);
				pending.add(new Object[] { e, x });
			}
		}
		for (Object[] p : pending)
			for (Map.Entry<String, JsonElement> k : ((JsonElement) p[1]).getAsJsonObject().entrySet())
				if (isLink(k.getValue()))
					link((Entity) p[0], k.getKey(), k.getValue());
	}

	/** An entity or set that does not exist. */
	public static final class NotFound extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public NotFound(String what) {
			super("Resource not found for the segment '" + what + "'.");
		}
	}
}
