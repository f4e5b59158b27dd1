/*
 * Stand-in for the app's back end, written from the app's own calls: the OData services under
 * /odata/{lookup,workorder,ar,inventory,misc}: $metadata (EDMX), verbose JSON feeds with $filter,
 * $select, $skip and $top, /$count, single entities, and Atom PUT/POST/DELETE on the Store's rows.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class OData implements HttpHandler {

    static final String NS_D = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    static final String NS_M = NS_D + "/metadata";
    private static final Pattern ENTITY = Pattern.compile("^(\\w+)\\('?(-?\\d+)'?\\)$");
    private static final Pattern TERM = Pattern.compile("^(@?\\w+)\\s+(eq|ne|gt|ge|lt|le)\\s+(.*)$", Pattern.CASE_INSENSITIVE);
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final StandInServer srv;
    private final Store st;

    OData(StandInServer srv) {
        this.srv = srv;
        this.st = srv.store;
    }

    /** A refused request: HTTP status and the message the app reads from the error body. */
    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().substring("/odata/".length()).split("/", 2);
            String svc = path[0], rest = path.length > 1 ? path[1] : "";
            if (!st.namespaces.containsKey(svc)) {
                throw new Refusal(404, "No service " + svc);
            }
            if (srv.sessionUser(ex) == null) {
                List<String> ids = ex.getRequestHeaders().get("sessionid");
                throw new Refusal(500, StandInServer.sessionError(ids == null ? null : ids.get(ids.size() - 1)));
            }
            String method = ex.getRequestMethod();
            synchronized (st) {
                if (rest.equals("$metadata")) {
                    StandInServer.send(ex, 200, "application/xml", metadata(svc));
                    return;
                }
                Matcher m = ENTITY.matcher(rest);
                String setName = m.matches() ? m.group(1) : rest.endsWith("/$count") ? rest.substring(0, rest.length() - 7) : rest;
                Store.EntitySet es = st.sets.get(setName);
                if (es == null || !es.service.equals(svc)) {
                    throw new Refusal(404, "Resource not found for the segment '" + setName + "'.");
                }
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                if (method.equals("GET") && rest.endsWith("/$count")) {
                    int n = filter(es, q).size();
                    StandInServer.send(ex, 200, "application/json", "{\"d\":{\"results\":[{\"ColumnALL\":" + n + "}]}}");
                } else if (method.equals("GET") && m.matches()) {
                    Map<String, Object> row = existing(es, m.group(2));
                    StandInServer.send(ex, 200, "application/json", gson.toJson(Map.of("d", row)));
                } else if (method.equals("GET")) {
                    feed(ex, es, q);
                } else if (method.equals("PUT") && m.matches()) {
                    Map<String, Object> row = existing(es, m.group(2));
                    Map<String, Object> in = parseEntry(es, StandInServer.body(ex));
                    in.remove(es.key);
                    in.forEach((k, v) -> {
                        if (v != null || !"Binary".equals(es.props.get(k))) {
                            row.put(k, v);
                        }
                    });
                    changed(es, row);
                    StandInServer.send(ex, 204, null, (byte[]) null);
                } else if (method.equals("POST") && !m.matches()) {
                    post(ex, es, parseEntry(es, StandInServer.body(ex)));
                } else if (method.equals("DELETE") && m.matches()) {
                    st.rows(es.name).remove(existing(es, m.group(2)));
                    StandInServer.send(ex, 200, "application/atom+xml", (byte[]) null);
                } else {
                    throw new Refusal(405, "Method " + method + " is not allowed on " + rest);
                }
            }
        } catch (Refusal e) {
            StandInServer.send(ex, e.code, "application/xml", error(e.getMessage()));
        } catch (Exception e) {
            StandInServer.send(ex, 400, "application/xml", error("Bad request: " + e));
        }
    }

    private Map<String, Object> existing(Store.EntitySet es, String id) {
        Map<String, Object> row = st.find(es.name, es.key, id);
        if (row == null) {
            throw new Refusal(404, "No Record found with ID: " + id);
        }
        return row;
    }

    /** After a write: a lookup row gets a higher RecordID (incremental sync), HasSignature follows the signature, parts mirror into INVPartsCF. */
    void changed(Store.EntitySet es, Map<String, Object> row) {
        if (es.props.containsKey("RecordID")) {
            row.put("RecordID", st.nextId(es.name, "RecordID"));
        }
        if (es.name.equals("ESchedBoard")) {
            row.put("HasSignature", row.get("CustSignature") == null ? 0L : 1L);
        }
        if (es.name.equals("EParts")) {
            Store.EntitySet cf = st.sets.get("INVPartsCF");
            Map<String, Object> part = st.find(cf.name, cf.key, row.get(es.key));
            if (part == null) {
                part = Store.complete(cf, Map.of(cf.key, row.get(es.key)));
                st.rows(cf.name).add(part);
            }
            for (String k : cf.props.keySet()) {
                if (!k.equals(cf.key) && es.props.containsKey(k)) {
                    part.put(k, Store.coerce(cf.props.get(k), row.get(k)));
                }
            }
            changed(cf, part);
        }
    }

    private void post(HttpExchange ex, Store.EntitySet es, Map<String, Object> in) throws IOException {
        if (es.name.equals("EParts") && (st.find("EParts", "PartNumber", in.get("PartNumber")) != null
                || st.find("INVPartsCF", "PartNumber", in.get("PartNumber")) != null)) {
            throw new Refusal(400, "The field 'PartNumber' must be unique throughout the company file. Value: " + in.get("PartNumber"));
        }
        long id = st.nextId(es.name, es.key);
        if (es.name.equals("EParts")) {
            id = Math.max(id, st.nextId("INVPartsCF", "PartID"));
        }
        in.put(es.key, id);
        if (es.name.equals("ESchedBoard")) {
            st.joinSchedule(in);
        }
        Map<String, Object> row = Store.complete(es, in);
        st.rows(es.name).add(row);
        changed(es, row);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/odata/" + es.service + "/";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n<entry xml:base=\"")
                .append(base).append("\" xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"").append(NS_D).append("\" xmlns:m=\"")
                .append(NS_M).append("\">\n<id>").append(base).append(es.name).append("('").append(id).append("')</id>\n")
                .append("<title type=\"text\"></title>\n<updated>")
                .append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date())).append("</updated>\n<author><name/></author>\n")
                .append("<link rel=\"edit\" title=\"").append(es.name).append("\" href=\"").append(es.name).append("('").append(id)
                .append("')\"/>\n<category term=\"").append(st.namespaces.get(es.service)).append('.').append(es.name)
                .append("\" scheme=\"").append(NS_D).append("/scheme\"/>\n<content type=\"application/xml\">\n<m:properties>\n");
        for (Map.Entry<String, String> p : es.props.entrySet()) {
            Object v = row.get(p.getKey());
            sb.append("<d:").append(p.getKey()).append(" m:type=\"Edm.").append(p.getValue()).append('"')
                    .append(v == null ? " m:null=\"true\"/>\n" : ">" + esc(Store.str(v)) + "</d:" + p.getKey() + ">\n");
        }
        sb.append("</m:properties>\n</content>\n</entry>\n");
        ex.getResponseHeaders().set("Location", base + es.name + "('" + id + "')");
        StandInServer.send(ex, 201, "application/atom+xml", sb.toString());
    }

    /** The properties of an Atom entry (the form DataService.buildXMLData writes), typed by the set's schema. */
    private static Map<String, Object> parseEntry(Store.EntitySet es, byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        NodeList props = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagNameNS(NS_M, "properties");
        if (props.getLength() == 0) {
            throw new Refusal(400, "The entry has no m:properties.");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Node n = props.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && NS_D.equals(n.getNamespaceURI()) && es.props.containsKey(n.getLocalName())) {
                Element e = (Element) n;
                boolean isNull = "true".equals(e.getAttributeNS(NS_M, "null"));
                out.put(e.getLocalName(), isNull ? null : Store.coerce(es.props.get(e.getLocalName()), e.getTextContent()));
            }
        }
        return out;
    }

    private void feed(HttpExchange ex, Store.EntitySet es, Map<String, String> q) throws IOException {
        List<Map<String, Object>> rows = filter(es, q);
        int skip = q.containsKey("$skip") ? Integer.parseInt(q.get("$skip")) : 0;
        int top = q.containsKey("$top") ? Integer.parseInt(q.get("$top")) : Integer.MAX_VALUE;
        List<String> select = q.containsKey("$select") ? Arrays.asList(q.get("$select").split("\\s*,\\s*")) : null;
        boolean noBlobs = terms(q).stream().anyMatch(t -> t[0].equalsIgnoreCase("@LoadBlobs") && Store.num(t[2]) == 0);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows.subList(Math.min(skip, rows.size()), (int) Math.min((long) skip + top, rows.size()))) {
            Map<String, Object> o = new LinkedHashMap<>();
            r.forEach((k, v) -> {
                if ((select == null || select.contains(k)) && !(noBlobs && "Binary".equals(es.props.get(k)))) {
                    o.put(k, v);
                }
            });
            out.add(o);
        }
        StandInServer.send(ex, 200, "application/json", gson.toJson(Map.of("d", Map.of("results", out))));
    }

    /** Query parameters, decoded. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(i + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** The $filter terms joined by "and": {name, operator, value without quotes}. */
    private static List<String[]> terms(Map<String, String> q) {
        List<String[]> out = new ArrayList<>();
        String f = q.get("$filter");
        if (f != null && !f.isBlank()) {
            // Only comparisons joined by "and" are parsed, each of one name against one literal.
            // OData's "or", "not", parentheses, arithmetic and functions such as substringof are
            // refused here with a 400, although the protocol defines them.
            for (String t : f.trim().split("(?i)\\s+and\\s+")) {
                Matcher m = TERM.matcher(t.trim());
                if (!m.matches()) {
                    throw new Refusal(400, "Syntax error in $filter: " + t);
                }
                String v = m.group(3).trim();
                out.add(new String[] {m.group(1), m.group(2).toLowerCase(), v.startsWith("'") && v.endsWith("'") && v.length() > 1
                        ? v.substring(1, v.length() - 1).replace("''", "'") : v});
            }
        }
        return out;
    }

    /**
     * Rows matching $filter, in key order. Property terms compare the column; "@" terms are the
     * server's parameters: @StartDate/@EndDate bound StartTime, @TechID and @Status take ';' lists
     * (tech 0 = unassigned), @SvcOrderNums lists orders, @LoadBlobs only drops binary columns, and
     * any other @Name compares the column Name.
     */
    List<Map<String, Object>> filter(Store.EntitySet es, Map<String, String> q) {
        List<String[]> terms = terms(q);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : st.rows(es.name)) {
            boolean ok = true;
            for (String[] t : terms) {
                String name = t[0].startsWith("@") ? t[0].substring(1) : null;
                List<String> list = Arrays.asList(t[2].split("\\s*[;,]\\s*"));
                if (name == null) {
                    ok &= r.containsKey(t[0]) && r.get(t[0]) != null && test(Store.cmp(r.get(t[0]), t[2]), t[1]);
                } else if (name.equalsIgnoreCase("StartDate")) {
                    ok &= Store.str(r.get("StartTime")).compareTo(t[2]) >= 0;
                } else if (name.equalsIgnoreCase("EndDate")) {
                    ok &= Store.str(r.get("StartTime")).compareTo(t[2]) <= 0;
                } else if (name.equalsIgnoreCase("TechID")) {
                    String techs = Store.str(r.get("TechList")).trim();
                    ok &= Arrays.stream((techs.isEmpty() ? "0" : techs).split("\\s*[;,]\\s*")).anyMatch(list::contains);
                } else if (name.equalsIgnoreCase("Status")) {
                    ok &= list.contains(Store.str(r.get("Status")));
                } else if (name.equalsIgnoreCase("SvcOrderNums")) {
                    ok &= list.contains(Store.str(r.get("SvcOrderID")));
                } else if (!name.equalsIgnoreCase("LoadBlobs")) {
                    ok &= r.containsKey(name) && r.get(name) != null && test(Store.cmp(r.get(name), t[2]), t[1]);
                }
            }
            if (ok) {
                out.add(r);
            }
        }
        // $orderby, $expand and $format are never read. Rows therefore always come back in
        // ascending key order whatever the request asks, whereas in OData $orderby sets the order
        // of a feed.
        out.sort((a, b) -> Long.compare(Store.num(a.get(es.key)), Store.num(b.get(es.key))));
        return out;
    }

    private static boolean test(int c, String op) {
        switch (op) {
            case "eq": return c == 0;
            case "ne": return c != 0;
            case "gt": return c > 0;
            case "ge": return c >= 0;
            case "lt": return c < 0;
            default: return c <= 0;
        }
    }

    /** EDMX of one service, as odata4j's consumer reads it. */
    private String metadata(String svc) {
        String ns = st.namespaces.get(svc);
        StringBuilder types = new StringBuilder(), container = new StringBuilder();
        for (Store.EntitySet es : st.sets.values()) {
            if (!es.service.equals(svc)) {
                continue;
            }
            types.append("<EntityType Name=\"").append(es.name).append("\"><Key><PropertyRef Name=\"").append(es.key).append("\"/></Key>");
            es.props.forEach((n, t) -> types.append("<Property Name=\"").append(n).append("\" Type=\"Edm.").append(t)
                    .append(n.equals(es.key) ? "\" Nullable=\"false\"/>" : "\" Nullable=\"true\"/>"));
            types.append("</EntityType>\n");
            container.append("<EntitySet Name=\"").append(es.name).append("\" EntityType=\"").append(ns).append('.').append(es.name).append("\"/>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n"
                + "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\n"
                + "<edmx:DataServices xmlns:m=\"" + NS_M + "\" m:DataServiceVersion=\"1.0\">\n"
                + "<Schema Namespace=\"" + ns + "\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">\n" + types
                + "<EntityContainer Name=\"" + ns + "Entities\" m:IsDefaultEntityContainer=\"true\">\n" + container
                + "</EntityContainer>\n</Schema>\n</edmx:DataServices>\n</edmx:Edmx>\n";
    }

    private static String error(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n<error xmlns=\"" + NS_M + "\"><code></code>"
                + "<message xml:lang=\"en-US\">" + esc(message) + "</message></error>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
