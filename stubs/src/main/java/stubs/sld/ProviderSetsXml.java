package stubs.sld;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.sld.SldServer.ODataError;
import stubs.sld.SldServer.Req;

/**
 * Stands in for the SLD server's checks on the installer's Atom-XML requests to the service-provider
 * entity sets (licence servers, mailers, analytics, xApp, web, backup and the other SP sets) and to the
 * service-unit bindings: a $filter ("Prop eq 'value'" clauses joined by and) or a request body that
 * names a property the set does not have is refused with 400. Creating, filtering, MERGE and
 * DELETE themselves are the server's entity-set handling on {@link SldStore}.
 */
final class ProviderSetsXml {

	private static final Pattern CLAUSE = Pattern.compile("\\s*([\\w/]+)\\s+eq\\s+'[^']*'\\s*");
	private static final Pattern SEGMENT = Pattern.compile("^(\\w+)(\\(.*\\))?$");

	private static final List<String> COMMON = Arrays.asList("ID", "Name", "Description", "Status",
			"LifeCycleStatus", "Machine", "MetaData", "Version", "ServerType", "ServiceUnit", "ServerDetail");

	/** Set name -> its properties and links. */
	private static final Map<String, Set<String>> SETS = new LinkedHashMap<>();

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

	/** What a MERGE of a service unit may set: the links to the sets not bound from their own side. */
	private static final Set<String> UNIT_MERGE = new HashSet<>(
			Arrays.asList("ID", "XAppService", "AnalyticsService", "CommonDBService"));

	private ProviderSetsXml() {
	}

	private static void props(String set, String... own) {
		Set<String> s = new HashSet<>(COMMON);
		s.addAll(Arrays.asList(own));
		SETS.put(set, s);
	}

	/** Throws 400 when an XML request to one of these sets names a property the set does not have. */
	static void check(Req r) {
		if (r.acceptsJson() || r.path.size() != 1)
			return;
		Matcher m = SEGMENT.matcher(r.path.get(0));
		if (!m.matches())
			return;
		Set<String> known = SETS.get(m.group(1));
		if (known == null && m.group(1).equals("ServiceUnits") && r.method.equals("MERGE"))
			known = UNIT_MERGE;
		if (known == null)
			return;
		String filter = r.query.get("$filter");
		if (filter != null)
			for (String clause : filter.split("\\s+and\\s+")) {
				Matcher c = CLAUSE.matcher(clause);
				if (!c.matches() || !known.contains(c.group(1).split("/")[0]))
					throw new ODataError(400, "Invalid filter for " + m.group(1) + ": " + clause);
			}
		for (String k : r.body.keySet())
			if (!k.equals("__metadata") && !known.contains(k))
				throw new ODataError(400, m.group(1) + " has no property " + k);
	}
}
