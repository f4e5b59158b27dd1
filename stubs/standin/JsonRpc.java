/*
 * Stand-in for the app's back end, written from the app's own calls: the JSON-RPC methods behind
 * POST /JSON (envelope {"jsonrpc","id":session,"method","params"}), answered from the Store.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class JsonRpc implements HttpHandler {

    static final String SHORT_DATE = "M/d/yyyy";
    private final StandInServer srv;
    private final Store st;

    JsonRpc(StandInServer srv) {
        this.srv = srv;
        this.st = srv.store;
    }

    /** A failed call: the message goes back as {"error":{"message"}}. */
    static final class Failure extends RuntimeException {
        Failure(String message) {
            super(message);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        int code = 200;
        try {
            JsonObject req = new Gson().fromJson(new String(StandInServer.body(ex), StandardCharsets.UTF_8), JsonObject.class);
            String method = req.get("method").getAsString();
            String id = req.has("id") && !req.get("id").isJsonNull() ? req.get("id").getAsString() : null;
            JsonObject p = req.has("params") ? req.getAsJsonObject("params") : new JsonObject();
            reply.addProperty("id", id == null ? "" : id);
            synchronized (st) {
                if (method.equals("LoginManager.GetDBNames")) {
                    List<String> lines = new ArrayList<>();
                    st.companies.forEach((file, name) -> lines.add(file + "=" + name));
                    reply.add("result", result("Result", String.join("\r\n", lines)));
                } else if (method.equals("LoginManager.Login")) {
                    login(p, reply);
                } else if (id == null || !srv.sessions.containsKey(id)) {
                    code = 500;
                    throw new Failure(StandInServer.sessionError(id));
                } else if (method.equals("LoginManager.Logout")) {
                    reply.add("result", result("Result", srv.sessions.remove(id) != null));
                } else {
                    reply.add("result", call(method, p));
                }
            }
        } catch (Failure e) {
            reply.add("error", result("message", e.getMessage()));
        } catch (RuntimeException e) {
            reply.add("error", result("message", "Bad request: " + e));
        }
        StandInServer.send(ex, code, "application/json; charset=utf-8", reply.toString());
    }

    private static JsonObject result(String name, Object value) {
        JsonObject o = new JsonObject();
        o.add(name, new Gson().toJsonTree(value));
        return o;
    }

    private void login(JsonObject p, JsonObject reply) {
        String user = p.get("UserName").getAsString();
        String db = p.get("DBName").getAsString();
        Map<String, Object> u = st.find("Users", "UserName", user);
        if (!st.companies.keySet().stream().anyMatch(db::equalsIgnoreCase)) {
            throw new Failure("The company file '" + db + "' could not be found.");
        }
        if (u == null || !Store.str(u.get("Password")).equals(p.get("Password").getAsString())) {
            throw new Failure("Invalid user name or password.");
        }
        String session = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
        srv.sessions.put(session, Store.str(u.get("UserName")));
        String params = "FileVersion=4.56\r\nShortDateFormat=" + SHORT_DATE + "\r\nDefAccess=" + Store.str(u.get("DefAccess"))
                + "\r\nDefScheduleAccess=" + Store.str(u.get("DefScheduleAccess")) + "\r\nFileTransferHTTPPort=" + srv.filePort();
        JsonObject r = result("Result", true);
        r.addProperty("EmployeeID", Store.num(u.get("EmployeeID")));
        r.addProperty("Params", params);
        for (String k : new String[] {"AccessRights", "GroupAccessRights", "ScheduleRights", "GroupScheduleRights"}) {
            r.addProperty(k, Store.str(u.get(k)));
        }
        reply.addProperty("id", session);
        reply.addProperty("Params", params);
        reply.add("result", r);
    }

    private JsonObject call(String method, JsonObject p) {
        switch (method) {
            case "ARManager.GetARAging":
                return aging(lng(p, "CustID"), lng(p, "SiteID"));
            case "ARManager.DoesAgrmntExist":
                return result("Result", agreementValid(p));
            case "SvcOrderManager.IsSvcOrderValid": {
                Map<String, Object> o = st.find("SvcOrder", "SvcOrderID", lng(p, "SvcOrderID"));
                JsonObject r = result("Result", o != null);
                r.addProperty("SvcStatus", o == null ? 0 : Store.num(o.get("SvcStatus")));
                r.addProperty("IsInstall", o != null && Store.num(o.get("IsInstall")) == 1);
                r.addProperty("SiteID", o == null ? 0 : Store.num(o.get("CustSiteID")));
                return r;
            }
            case "SvcOrderManager.CreateWorkOrder":
                return result("SvcOrderID", createWorkOrder(p));
            case "SvcOrderManager.CreateSchedRepAndSendEmails":
                return result("Result", sendReport(p));
            default:
                throw new Failure("Unknown method " + method);
        }
    }

    private static long lng(JsonObject p, String k) {
        JsonElement e = p.get(k);
        return e == null || e.isJsonNull() ? 0 : Store.num(e.getAsString());
    }

    private static String text(JsonObject p, String k) {
        JsonElement e = p.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Open invoice balances by days past due: Cur, 30, 60, 90, 91 (over 90) and Total. */
    private JsonObject aging(long custId, long siteId) {
        double[] b = new double[5];
        for (Map<String, Object> inv : st.rows("ARInvoice")) {
            if ((custId != 0 && Store.num(inv.get("CustID")) != custId) || (siteId != 0 && Store.num(inv.get("CustSiteID")) != siteId)) {
                continue;
            }
            long late = ChronoUnit.DAYS.between(LocalDate.parse(Store.str(inv.get("DueDate")).substring(0, 10)), st.today);
            b[late <= 0 ? 0 : late <= 30 ? 1 : late <= 60 ? 2 : late <= 90 ? 3 : 4] += ((Number) inv.get("Balance")).doubleValue();
        }
        String[] keys = {"Cur", "30", "60", "90", "91"};
        StringBuilder sb = new StringBuilder();
        double total = 0;
        for (int i = 0; i < 5; i++) {
            sb.append(keys[i]).append('=').append(String.format(Locale.US, "%.2f", b[i])).append("\r\n");
            total += b[i];
        }
        sb.append("Total=").append(String.format(Locale.US, "%.2f", total));
        return result(custId != 0 ? "CustAging" : "SiteAging", sb.toString());
    }

    private boolean agreementValid(JsonObject p) {
        Map<String, Object> a = st.find("Agreement", "AgrmntID", lng(p, "AgrmntID"));
        String day = text(p, "CheckDate").length() >= 10 ? text(p, "CheckDate").substring(0, 10) : st.today.toString();
        long site = lng(p, "CustSiteID"), equip = lng(p, "CoveredEquipID");
        String covered = a == null ? "" : Store.str(a.get("CoveredEquip"));
        return a != null && Store.num(a.get("CustID")) == lng(p, "CustID")
                && (site == 0 || Store.num(a.get("CustSiteID")) == 0 || Store.num(a.get("CustSiteID")) == site)
                && Store.str(a.get("StartDate")).compareTo(day) <= 0 && Store.str(a.get("EndDate")).compareTo(day) >= 0
                && (equip == 0 || covered.isEmpty() || List.of(covered.split(",")).contains(String.valueOf(equip)));
    }

    /** Creates the work order, its problem and, when a start time is given, its first schedule. */
    private long createWorkOrder(JsonObject p) {
        Map<String, Object> cust = st.find("ARCustomer", "CustID", lng(p, "CustID"));
        Map<String, Object> site = st.find("ARCustSite", "CustSiteID", lng(p, "JobSiteID"));
        if (cust == null || site == null) {
            throw new Failure(cust == null ? "Customer " + lng(p, "CustID") + " not found." : "Job site " + lng(p, "JobSiteID") + " not found.");
        }
        Map<String, Object> type = st.find("EOrderType", "SvcTypeID", lng(p, "SvcTypeID"));
        long install = type == null ? 0 : Store.num(type.get("IsInstall"));
        long id = st.nextId("SvcOrder", "SvcOrderID");
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("SvcOrderID", id);
        o.put("CustID", lng(p, "CustID"));
        o.put("CustSiteID", lng(p, "JobSiteID"));
        for (String k : new String[] {"AgrmntID", "CustEquipID", "ResidentID", "SvcTypeID"}) {
            o.put(k, lng(p, k));
        }
        for (String k : new String[] {"ShortDesc", "Instructions", "CustPO"}) {
            o.put(k, text(p, k));
        }
        o.put("IsProject", p.has("IsProject") && p.get("IsProject").getAsBoolean());
        o.put("IsInstall", install);
        o.put("SvcStatus", 1L);
        st.rows("SvcOrder").add(o);
        Map<String, Object> resident = st.find("ARCustSiteResident", "ResidentID", lng(p, "ResidentID"));
        if (lng(p, "ProblemID") != 0 || !text(p, "ProblemDesc").isEmpty()) {
            Map<String, Object> code = st.find("SVCProblemCode", "ProblemID", lng(p, "ProblemID"));
            Map<String, Object> pr = new LinkedHashMap<>();
            pr.put("SvcProblemID", st.nextId("RSvcOrderProblems", "SvcProblemID"));
            pr.put("SvcOrderID", id);
            pr.put("ProblemCode", code == null ? null : code.get("ProblemCode"));
            pr.put("ProblemDesc", text(p, "ProblemDesc"));
            pr.put("Priority", 2L);
            pr.put("ResidentName", resident == null ? null : resident.get("ResidentName"));
            pr.put("CustEquipID", lng(p, "CustEquipID"));
            st.rows("RSvcOrderProblems").add(Store.complete(st.sets.get("RSvcOrderProblems"), pr));
        }
        if (!text(p, "StartTime").isEmpty()) {
            String start = time(text(p, "StartTime"));
            String end = text(p, "EndTime").isEmpty() ? start : time(text(p, "EndTime"));
            String techs = text(p, "Techs").isEmpty() ? "0" : text(p, "Techs");
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("ScheduleID", st.nextId("ESchedBoard", "ScheduleID"));
            s.put("SvcOrderID", id);
            s.put("CustSiteID", o.get("CustSiteID"));
            st.joinSchedule(s);
            s.put("ResidentID", o.get("ResidentID"));
            s.put("ResidentName", resident == null ? null : resident.get("ResidentName"));
            s.put("CustEquipID", o.get("CustEquipID"));
            s.put("AgrmntID", o.get("AgrmntID"));
            s.put("ShortDesc", o.get("ShortDesc"));
            s.put("SlotMessage", text(p, "ScheduleNote"));
            s.put("Priority", 2L);
            s.put("Status", techs.equals("0") ? 1L : 2L);
            s.put("StartTime", start);
            s.put("EndTime", end);
            s.put("TechList", techs);
            s.put("TechID", Store.num(techs.split(",")[0]));
            s.put("SvcTypeID", o.get("SvcTypeID"));
            s.put("IsInstall", install == 1);
            s.put("SvcStatus", 1L);
            s.put("HasSignature", 0L);
            for (String k : new String[] {"RepairCodeID", "FollowUpRepairCodeID", "SlotOptions", "SlotRecurrenceIndex", "RateTableID",
                    "InRecurrence", "BranchID", "Post", "ChargeCrewTechType", "ShowInvCrewTechType", "DefaultValuesSet",
                    "ToBeInvoiced", "FollowUpRequired", "FollowUpSchedID"}) {
                s.put(k, 0L);
            }
            st.rows("ESchedBoard").add(Store.complete(st.sets.get("ESchedBoard"), s));
        }
        return id;
    }

    /** "M/d/yyyy h:mm AM" (ShortDateFormat + " h:mm aa") to yyyy-MM-ddTHH:mm:ss. */
    private static String time(String s) {
        try {
            Date d = new SimpleDateFormat(SHORT_DATE + " h:mm aa", Locale.US).parse(s);
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d);
        } catch (ParseException e) {
            throw new Failure("Invalid date/time: " + s);
        }
    }

    /** Records the signed work order report of a schedule and the addresses it was sent to. */
    private boolean sendReport(JsonObject p) {
        Map<String, Object> s = st.find("ESchedBoard", "ScheduleID", lng(p, "SchedID"));
        if (s == null || Store.num(s.get("SvcOrderID")) != lng(p, "SvcOrderID")) {
            throw new Failure("Schedule " + lng(p, "SchedID") + " of work order " + lng(p, "SvcOrderID") + " not found.");
        }
        List<String> emails = new ArrayList<>();
        for (String e : text(p, "Emails").split("[;,]")) {
            if (!e.trim().isEmpty()) {
                if (!e.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new Failure("Invalid e-mail address: " + e.trim());
                }
                emails.add(e.trim());
            }
        }
        if (emails.isEmpty()) {
            throw new Failure("No e-mail address given.");
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("SvcOrderID", lng(p, "SvcOrderID"));
        r.put("SchedID", lng(p, "SchedID"));
        r.put("Emails", emails);
        r.put("WithSign", p.has("WithSign") && p.get("WithSign").getAsBoolean());
        r.put("Signed", s.get("CustSignature") != null);
        r.put("Sent", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        st.rows("SchedReport").add(r);
        return true;
    }
}
