package stubs.sld;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.sld.SldServer.Req;
import stubs.sld.SldStore.Entity;

/**
 * Stands in for the SLD server's Atom XML (OData v2) side: what {@link SldServer} would answer in JSON,
 * written as a feed, an entry, a service operation's result or an error body, for a request that does
 * not accept JSON. The prefixes are literally d: and m:, the root element comes first, an entry's id
 * (…Set(N)) is the first bracketed text, a primitive result is a root element holding the text alone,
 * and an error body's text starts with its numeric code.
 */
final class AtomXml {

	static final String D = "http://schemas.microsoft.com/ado/2007/08/dataservices";
	static final String M = D + "/metadata";
	private static final String NS = " xmlns:d=\"" + D + "\" xmlns:m=\"" + M + "\"";
	private static final String ATOM = " xmlns=\"http://www.w3.org/2005/Atom\"";
	private static final Pattern ROOT = Pattern.compile("^(/sld/sld(?:0100)?\\.svc/)");
	private static final Pattern SEGMENT = Pattern.compile("^(\\w+)");

	private AtomXml() {
	}

	/** Sends d (or the error in it) as XML with r's status; SldServer calls this instead of writing JSON. */
	static void reply(SldServer server, Req r, JsonElement d) throws IOException {
		String xml;
		String root = root(r);
		String set = r.path.isEmpty() ? "" : segment(r.path.get(r.path.size() - 1));
		if (r.status >= 400) {
			JsonObject err = d.getAsJsonObject().getAsJsonObject("error");
			xml = error(err.get("code").getAsString(), err.getAsJsonObject("message").get("value").getAsString());
		} else if (d == null && r.method.equals("MERGE")) {
			// the callers of (stateless) MERGE read a body: the entity as it now is
			Entity e = server.store().resolve(r.path.get(0));
			r.status = 200;
			xml = entry(root, e.set, InstallerOps.json(e), true);
		} else if (d == null) {
			r.x.sendResponseHeaders(r.status, -1);
			r.x.close();
			return;
		} else if (logonRefused(server, r, d)) {
			// the on-demand server refuses a logon with its error code 4053
			r.status = 401;
			xml = error("4053", "Logon failed: the account or the password is not correct");
		} else {
			xml = body(root, set, d.getAsJsonObject());
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		r.x.getResponseHeaders().set("Content-Type",
				xml.startsWith("<feed") ? "application/atom+xml;type=feed;charset=utf-8"
						: xml.startsWith("<entry") ? "application/atom+xml;type=entry;charset=utf-8"
								: "application/xml;charset=utf-8");
		r.x.sendResponseHeaders(r.status, body.length);
		try (OutputStream os = r.x.getResponseBody()) {
			os.write(body);
		}
	}

	private static boolean logonRefused(SldServer server, Req r, JsonElement d) {
		String op = r.path.get(0);
		return server.opt.onDemand && op.startsWith("LogonBy") && d.getAsJsonObject().has(op)
				&& !d.getAsJsonObject().get(op).getAsBoolean();
	}

	/** The service root the request was sent to, e.g. https://localhost:18443/sld/sld.svc/. */
	private static String root(Req r) {
		Matcher m = ROOT.matcher(r.x.getRequestURI().getRawPath());
		return (r.https ? "https" : "http") + "://" + r.x.getRequestHeaders().getFirst("Host") + (m.find() ? m.group(1) : "/");
	}

	private static String segment(String s) {
		Matcher m = SEGMENT.matcher(s);
		return m.find() ? m.group(1) : s;
	}

	private static String body(String root, String set, JsonObject d) {
		if (d.has("results") && d.get("results").isJsonArray()) {
			StringBuilder sb = new StringBuilder("<feed xml:base=\"").append(esc(root)).append("\"").append(ATOM)
					.append(NS).append("><id>").append(esc(root + set)).append("</id><title type=\"text\">")
					.append(esc(set)).append("</title><updated>").append(now()).append("</updated>");
			for (JsonElement e : d.getAsJsonArray("results"))
				sb.append(entry(root, set, e.getAsJsonObject(), false));
			return sb.append("</feed>").toString();
		}
		if (d.has("__metadata"))
			return entry(root, set, d, true);
		Map.Entry<String, JsonElement> only = d.entrySet().iterator().next();
		if (only.getValue().isJsonObject())
			return "<d:" + only.getKey() + NS + ">" + properties(only.getValue().getAsJsonObject()) + "</d:"
					+ only.getKey() + ">";
		return "<" + only.getKey() + " xmlns=\"" + D + "\">" + esc(only.getValue().getAsString()) + "</"
				+ only.getKey() + ">";
	}

	private static String entry(String root, String set, JsonObject e, boolean isRoot) {
		String self = e.has("__metadata") ? e.getAsJsonObject("__metadata").get("uri").getAsString()
				: set + "(" + e.get("ID").getAsString() + ")";
		StringBuilder sb = new StringBuilder("<entry");
		if (isRoot)
			sb.append(" xml:base=\"").append(esc(root)).append("\"").append(ATOM).append(NS);
		return sb.append("><id>").append(esc(root + self)).append("</id><title type=\"text\"/><updated>").append(now())
				.append("</updated><link rel=\"edit\" title=\"").append(esc(segment(self))).append("\" href=\"")
				.append(esc(self)).append("\"/><content type=\"application/xml\"><m:properties>")
				.append(properties(e)).append("</m:properties></content></entry>").toString();
	}

	/** The d: properties; a nested object is a complex property, links and arrays are left out. */
	private static String properties(JsonObject o) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, JsonElement> p : o.entrySet()) {
			JsonElement v = p.getValue();
			String k = p.getKey();
			if (k.equals("__metadata") || v.isJsonArray() || v.isJsonObject() && v.getAsJsonObject().has("__metadata"))
				continue;
			if (v.isJsonNull())
				sb.append("<d:").append(k).append(" m:null=\"true\"/>");
			else
				sb.append("<d:").append(k).append(">")
						.append(v.isJsonObject() ? properties(v.getAsJsonObject()) : esc(v.getAsString()))
						.append("</d:").append(k).append(">");
		}
		return sb.toString();
	}

	private static String error(String code, String message) {
		return "<error xmlns=\"" + M + "\"><code>" + esc(code) + "</code><message xml:lang=\"en-US\">" + esc(message)
				+ "</message></error>";
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
