package stubs.sld;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the SLD server's Atom XML (OData v2) replies, sent when a request does not accept
 * JSON: feeds, entries, service-operation results and error bodies, with the literal prefixes d:
 * and m: that the installer's namespace-unaware parsing looks up.
 */
public final class AtomXml {

    static final String D = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    static final String M = D + "/metadata";
    private static final String NS = " xmlns:d=\"" + D + "\" xmlns:m=\"" + M + "\"";

    private AtomXml() {
    }

    /** A feed whose own id and title hold no bracket, so the first "(N)" of its text is its first entry's. */
    static String feed(String svcRoot, String set, List<? extends Map<String, ?>> entries) {
        StringBuilder sb = new StringBuilder("<feed xml:base=\"").append(esc(svcRoot))
                .append("\" xmlns=\"http://www.w3.org/2005/Atom\"").append(NS).append(">")
                .append("<id>").append(esc(svcRoot + set)).append("</id><title type=\"text\">").append(esc(set))
                .append("</title><updated>").append(now()).append("</updated>");
        for (Map<String, ?> e : entries) {
            sb.append(entryBody(svcRoot, set, e, false));
        }
        return sb.append("</feed>").toString();
    }

    /** One entity as the root element; its id "…Set(N)" is the first text. */
    static String entry(String svcRoot, String set, Map<String, ?> e) {
        return entryBody(svcRoot, set, e, true);
    }

    private static String entryBody(String svcRoot, String set, Map<String, ?> e, boolean root) {
        String self = set + "(" + e.get("ID") + ")";
        StringBuilder sb = new StringBuilder("<entry");
        if (root) {
            sb.append(" xml:base=\"").append(esc(svcRoot)).append("\" xmlns=\"http://www.w3.org/2005/Atom\"").append(NS);
        }
        sb.append("><id>").append(esc(svcRoot + self)).append("</id><title type=\"text\"/><updated>").append(now())
                .append("</updated><link rel=\"edit\" title=\"").append(esc(set)).append("\" href=\"").append(esc(self))
                .append("\"/><content type=\"application/xml\"><m:properties>").append(properties(e))
                .append("</m:properties></content></entry>");
        return sb.toString();
    }

    /** d:Name elements for the values; a nested map becomes a complex property. */
    static String properties(Map<String, ?> props) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> p : props.entrySet()) {
            Object v = p.getValue();
            if (v instanceof List) {
                continue;
            }
            sb.append("<d:").append(p.getKey());
            if (v == null) {
                sb.append(" m:null=\"true\"/>");
                continue;
            }
            sb.append(">");
            if (v instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, ?> inner = (Map<String, ?>) v;
                sb.append(properties(inner));
            } else {
                sb.append(esc(String.valueOf(v)));
            }
            sb.append("</d:").append(p.getKey()).append(">");
        }
        return sb.toString();
    }

    /** A service operation's primitive result: the root element holding the text alone. */
    static String primitive(String name, String text) {
        return "<" + name + " xmlns=\"" + D + "\">" + esc(text) + "</" + name + ">";
    }

    /** A service operation's complex result, its members with the d: prefix. */
    static String complex(String name, Map<String, ?> props) {
        return "<d:" + name + NS + ">" + properties(props) + "</d:" + name + ">";
    }

    /** An OData error body: its text starts with the numeric code. */
    static String error(int code, String message) {
        return "<error xmlns=\"" + M + "\"><code>" + code + "</code><message xml:lang=\"en-US\">" + esc(message)
                + "</message></error>";
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
