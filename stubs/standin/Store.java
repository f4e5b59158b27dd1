/*
 * Stand-in for the app's back end, written from the app's own calls: the server's data.
 * Schema (entity sets per OData service) and rows are loaded from the seed file /standin/seed.json
 * and then live in memory. Tables that no service declares (Users, SvcOrder, Agreement, ARInvoice,
 * SchedReport) are the server's own records behind the JSON-RPC methods.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    /** One OData entity set: its service (lookup, workorder, ar, inventory, misc), key and typed properties. */
    static final class EntitySet {
        String name, service, key;
        final Map<String, String> props = new LinkedHashMap<>();
    }

    final Map<String, EntitySet> sets = new LinkedHashMap<>();
    final Map<String, String> namespaces = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    final Map<String, String> companies = new LinkedHashMap<>();
    final LocalDate today = LocalDate.now();

    private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?\\}");

    Store() {
        Reader in = new InputStreamReader(Store.class.getResourceAsStream("/standin/seed.json"), StandardCharsets.UTF_8);
        JsonObject seed = new Gson().fromJson(in, JsonObject.class);
        for (Map.Entry<String, JsonElement> c : seed.getAsJsonObject("companies").entrySet()) {
            companies.put(c.getKey(), c.getValue().getAsString());
        }
        for (Map.Entry<String, JsonElement> s : seed.getAsJsonObject("services").entrySet()) {
            JsonObject svc = s.getValue().getAsJsonObject();
            namespaces.put(s.getKey(), svc.get("namespace").getAsString());
            for (Map.Entry<String, JsonElement> e : svc.getAsJsonObject("sets").entrySet()) {
                EntitySet es = new EntitySet();
                es.name = e.getKey();
                es.service = s.getKey();
                for (String p : e.getValue().getAsString().trim().split("\\s+")) {
                    String[] nt = p.split(":");
                    es.props.put(nt[0], nt.length > 1 ? nt[1] : "String");
                    if (es.key == null) {
                        es.key = nt[0];
                    }
                }
                sets.put(es.name, es);
            }
        }
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("tables").entrySet()) {
            EntitySet es = sets.get(t.getKey());
            for (JsonElement r : t.getValue().getAsJsonArray()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> f : r.getAsJsonObject().entrySet()) {
                    Object v = new Gson().fromJson(f.getValue(), Object.class);
                    if (v instanceof String) {
                        v = expandToday((String) v);
                    } else if (v instanceof List) {
                        v = String.join("\r\n", ((List<?>) v).stream().map(String::valueOf).toArray(String[]::new));
                    }
                    row.put(f.getKey(), es == null ? plain(v) : coerce(es.props.get(f.getKey()), v));
                }
                if (es != null) {
                    row = complete(es, row);
                    if (es.props.containsKey("RecordID") && row.get("RecordID") == null) {
                        row.put("RecordID", nextId(es.name, "RecordID"));
                    }
                }
                rows(t.getKey()).add(row);
            }
        }
    }

    synchronized List<Map<String, Object>> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    /** Replaces {today}, {today+N} and {today-N} with the date (yyyy-MM-dd) relative to the server's start. */
    String expandToday(String s) {
        Matcher m = TODAY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, today.plusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1))).toString());
        }
        return m.appendTail(sb).toString();
    }

    /** The row in the set's property order, with every declared property present (Booleans default to false). */
    static Map<String, Object> complete(EntitySet es, Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> p : es.props.entrySet()) {
            Object v = row.get(p.getKey());
            out.put(p.getKey(), v == null && "Boolean".equals(p.getValue()) ? Boolean.FALSE : v);
        }
        return out;
    }

    /** A schedule's customer and job-site fields, joined as the schedule board does from its work order, customer and job site. */
    synchronized void joinSchedule(Map<String, Object> s) {
        Map<String, Object> cust = find("ARCustomer", "CustID", find("SvcOrder", "SvcOrderID", s.get("SvcOrderID")).get("CustID"));
        Map<String, Object> site = find("ARCustSite", "CustSiteID", s.get("CustSiteID"));
        s.put("CustID", cust.get("CustID"));
        s.put("CustName", cust.get("CustName"));
        s.put("CustPhone", cust.get("Phone"));
        s.put("SiteName", site.get("SiteName"));
        s.put("Address2", site.get("Address2"));
        s.put("City", site.get("City"));
        s.put("State", site.get("State"));
        s.put("Zip", site.get("PostalCode"));
        s.put("Phone", site.get("Phone"));
    }

    synchronized Map<String, Object> find(String table, String col, Object val) {
        for (Map<String, Object> r : rows(table)) {
            if (eq(r.get(col), val)) {
                return r;
            }
        }
        return null;
    }

    synchronized long nextId(String table, String col) {
        long max = 0;
        for (Map<String, Object> r : rows(table)) {
            max = Math.max(max, num(r.get(col)));
        }
        return max + 1;
    }

    /** Converts a value (JSON or Atom text) to the Java form of its Edm type: Long, Double, Boolean or String. */
    static Object coerce(String type, Object v) {
        if (v == null || type == null) {
            return plain(v);
        }
        String s = v instanceof Number ? plain(v).toString() : v.toString().trim();
        switch (type) {
            case "Int16": case "Int32": case "Int64":
                if (s.isEmpty()) {
                    return null;
                }
                if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
                    return s.equalsIgnoreCase("true") ? 1L : 0L;
                }
                return (long) Double.parseDouble(s);
            case "Decimal": case "Double":
                return s.isEmpty() ? null : Double.parseDouble(s);
            case "Boolean":
                return s.equalsIgnoreCase("true") || s.equals("1");
            case "Binary":
                return s.replaceAll("\\s", "");
            default:
                return s;
        }
    }

    /** Whole numbers as Long, other values unchanged. */
    static Object plain(Object v) {
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && !((Double) v).isInfinite()) {
            return ((Double) v).longValue();
        }
        return v;
    }

    static long num(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        try {
            return (long) Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(Object v) {
        return v == null ? "" : plain(v).toString();
    }

    /** Compares numerically when both sides are numbers, else as case-insensitive text. */
    static int cmp(Object a, Object b) {
        String x = str(a), y = str(b);
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException e) {
            return x.compareToIgnoreCase(y);
        }
    }

    static boolean eq(Object a, Object b) {
        return a != null && b != null && cmp(a, b) == 0;
    }

    static byte[] decode(Object base64) {
        return base64 == null || str(base64).isEmpty() ? null : Base64.getMimeDecoder().decode(str(base64));
    }

    static String encode(byte[] data) {
        return data == null || data.length == 0 ? null : Base64.getEncoder().encodeToString(data);
    }
}
