package stubs.sld;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import stubs.sld.SldServer.ODataError;
import stubs.sld.SldServer.Req;
import stubs.sld.SldStore.Entity;

/**
 * Stands in for the SLD server's service operations that the installer tool calls: the dynamic key, the
 * SLD certificate (also published as SystemInformation saml2_certificate), database instances with
 * their common database and service unit (add, delete, backup path, update, PAL permission), the
 * central log folder and the site user's password change. Only an administrator's session may call them,
 * except DeleteDatabaseInstance, which a service user's session may call too. Each works on what {@link SldStore} holds;
 * errors carry the SLD's numeric codes (500 no such database instance, 502 parameter missing, 506
 * already registered).
 */
final class InstallerOps {

	/** Returned by {@link #route} for a request that is none of these operations. */
	static final JsonElement NOT_MINE = new JsonPrimitive("not mine");
	private static final List<String> OPS = Arrays.asList("GetDynamicKey", "GetSLDCertificate", "AddDatabaseInstance",
			"DeleteDatabaseInstance", "AddBackupPathToDatabaseInstance", "UpdateDatabaseInstance",
			"EnablePALPermission", "AddCentralLogFolder");

	/** Each server's dynamic key, made on the first GetDynamicKey. */
	private static final Map<SldStore, String> KEYS = Collections.synchronizedMap(new WeakHashMap<SldStore, String>());

	private InstallerOps() {
	}

	/** Publishes the server's certificate as SystemInformation saml2_certificate (called once at start). */
	static void init(SldServer s) {
		JsonObject o = new JsonObject();
		o.addProperty("Name", "saml2_certificate");
		o.addProperty("Value", certificate(s));
		s.store().create("SystemInformation", o);
	}

	static JsonElement route(SldServer s, Req r) {
		String op = r.path.get(0);
		if (r.path.size() == 2 && op.equals("ServiceUserBindings") && r.path.get(1).equals("CreateServiceUserAndLoginToken")) {
			r.path.remove(0); // the installer's address of the same operation
			return NOT_MINE;
		}
		boolean password = r.path.size() == 2 && op.equals("NamedUserBindings(1)") && r.path.get(1).equals("ChangePassword");
		if (!password && (r.path.size() != 1 || !OPS.contains(op)))
			return NOT_MINE;
		if (r.session == null)
			throw new ODataError(401, "Not logged on or the session has expired");
		if (!r.session.admin && !op.equals("DeleteDatabaseInstance"))
			throw new ODataError(403, "Only an administrator may call " + op);
		if (!r.method.equals(op.equals("GetDynamicKey") ? "GET" : "POST"))
			throw new ODataError(405, op + " does not take " + r.method);
		SldStore store = s.store();
		JsonObject d = new JsonObject();
		if (password) {
			boolean ok = s.opt.adminPassword.equals(str(r.body, "OldPassword")) && str(r.body, "NewPassword") != null;
			if (ok)
				s.opt.adminPassword = str(r.body, "NewPassword");
			d.addProperty("ChangePassword", ok);
			return d;
		}
		switch (op) {
		case "GetDynamicKey":
			d.add(op, dynamicKey(store));
			return d;
		case "GetSLDCertificate":
			d.addProperty(op, certificate(s));
			return d;
		case "AddCentralLogFolder":
			String uri = need(r.body, "RootUri");
			if (!store.filter(store.list("CentralLogFolders"), "RootUri eq '" + uri + "'").isEmpty())
				throw new ODataError(400, 506, "The central log folder " + uri + " is already registered");
			return json(store.create("CentralLogFolders", r.body));
		case "AddDatabaseInstance":
			return addDatabaseInstance(store, r.body);
		default:
			break;
		}
		Entity db = instance(store, need(r.body, "DBInstance"));
		JsonObject e = json(db);
		switch (op) {
		case "DeleteDatabaseInstance":
			for (Entity common : store.navigate(db, "CommonDatabase")) {
				for (Entity unit : store.navigate(common, "ServiceUnit"))
					store.delete(unit);
				store.delete(common);
			}
			store.delete(db);
			return e;
		case "EnablePALPermission":
			db.props.addProperty("PALPermission", "Y");
			return json(db);
		case "AddBackupPathToDatabaseInstance":
			for (String k : new String[] { "Username", "Password", "BackupFilePath" })
				if (r.body.has(k))
					db.props.add(k, r.body.get(k));
			return json(db);
		default: // UpdateDatabaseInstance
			for (Map.Entry<String, JsonElement> p : r.body.entrySet())
				if (!p.getKey().equals("DBInstance"))
					db.props.add(p.getKey(), p.getValue());
			return json(db);
		}
	}

	/** A new database instance, its common database and the service unit holding that. */
	private static JsonObject addDatabaseInstance(SldStore store, JsonObject body) {
		String name = need(body, "DBInstance");
		if (!store.filter(store.list("DatabaseInstances"), "Name eq '" + name + "'").isEmpty())
			throw new ODataError(400, 506, "The database instance " + name + " is already registered");
		JsonObject props = new JsonObject();
		props.addProperty("Name", name);
		for (Map.Entry<String, JsonElement> p : body.entrySet())
			if (!p.getKey().equals("DBInstance") && !p.getKey().equals("CommonDB"))
				props.add(p.getKey(), p.getValue());
		Entity db = store.create("DatabaseInstances", props);
		JsonObject c = new JsonObject();
		c.addProperty("Name", str(body, "CommonDB") == null ? "SBOCOMMON" : str(body, "CommonDB"));
		Entity common = store.create("CommonDatabases", c);
		store.link(common, "DatabaseInstance", db);
		JsonObject u = new JsonObject();
		u.addProperty("Name", name);
		store.link(store.create("ServiceUnits", u), "CommonDatabase", common);
		return json(db);
	}

	/** The dynamic key: the algorithm the server reports (encrypt_algorithm) and a key made on first ask. */
	private static JsonObject dynamicKey(SldStore store) {
		String key = KEYS.get(store);
		if (key == null) {
			byte[] b = new byte[24];
			new SecureRandom().nextBytes(b);
			KEYS.put(store, key = Base64.getEncoder().encodeToString(b));
		}
		JsonObject k = new JsonObject();
		k.addProperty("Algorithm", store.filter(store.list("SystemInformation"), "Name eq 'encrypt_algorithm'").get(0).str("Value"));
		k.addProperty("Key", key);
		return k;
	}

	private static Entity instance(SldStore store, String name) {
		List<Entity> l = store.filter(store.list("DatabaseInstances"), "Name eq '" + name + "'");
		if (l.isEmpty())
			throw new ODataError(404, 500, "The database instance " + name + " does not exist");
		return l.get(0);
	}

	/** Base64 DER of the certificate the server's HTTPS side presents. */
	private static String certificate(SldServer s) {
		Path dir = s.opt.workDir.toAbsolutePath();
		try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
			KeyStore k = KeyStore.getInstance("PKCS12");
			k.load(in, new String(Files.readAllBytes(dir.resolve("server.pass")), StandardCharsets.UTF_8).trim().toCharArray());
			return Base64.getEncoder().encodeToString(k.getCertificate("sld").getEncoded());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** An entity in OData verbose JSON, as SldServer writes it. */
	static JsonObject json(Entity e) {
		JsonObject o = new JsonObject();
		JsonObject meta = new JsonObject();
		meta.addProperty("uri", e.uri());
		o.add("__metadata", meta);
		for (Map.Entry<String, JsonElement> p : e.props.entrySet())
			o.add(p.getKey(), p.getValue());
		return o;
	}

	private static String need(JsonObject body, String name) {
		String v = str(body, name);
		if (v == null || v.isEmpty())
			throw new ODataError(400, 502, "The parameter " + name + " is missing");
		return v;
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}
}
