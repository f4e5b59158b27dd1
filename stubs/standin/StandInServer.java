/*
 * Stand-in for the app's back end, written from the app's own calls: JSON-RPC (POST /JSON) and
 * OData (/odata/...) on one port, file transfer on a second port, all on 127.0.0.1, over the data
 * in Store. Tests start it in-process on free ports; main() runs it on its own.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    final Store store = new Store();
    /** Live sessions: session id -> user name. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer http, files;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private StandInServer(int port, int filePort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", filePort), 0);
        http.createContext("/JSON", new JsonRpc(this));
        http.createContext("/odata/", new OData(this));
        files.createContext("/workorder/", new FileTransfer(this));
        http.setExecutor(pool);
        files.setExecutor(pool);
        http.start();
        files.start();
    }

    /** Starts the server on 127.0.0.1; a port of 0 picks a free one. */
    public static StandInServer start(int port, int filePort) throws IOException {
        return new StandInServer(port, filePort);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int filePort() {
        return files.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        files.stop(0);
        pool.shutdownNow();
    }

    /** The live rows of an entity set or server table (e.g. "ESchedBoard", "SvcOrder", "SchedReport"). */
    public List<Map<String, Object>> rows(String table) {
        return store.rows(table);
    }

    /** The reports recorded by CreateSchedRepAndSendEmails (SvcOrderID, SchedID, Emails, WithSign, Signed, Sent). */
    public List<Map<String, Object>> sentReports() {
        return store.rows("SchedReport");
    }

    /** Stored file content: "signature/{scheduleId}" or "attachment/{linkId}"; null when there is none. */
    public byte[] file(String path) {
        String[] p = path.split("/");
        synchronized (store) {
            Map<String, Object> r = p[0].equals("signature") ? store.find("ESchedBoard", "ScheduleID", p[1])
                    : store.find("EFileLink", "LinkID", p[1]);
            return r == null ? null : Store.decode(r.get(p[0].equals("signature") ? "CustSignature" : "AttachedFile"));
        }
    }

    /** The live sessions (id -> user name); removing an entry expires that session. */
    public Map<String, String> sessions() {
        return sessions;
    }

    /** The user of the request's session (its first "sessionid" header), or null. */
    String sessionUser(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("sessionid");
        return id == null ? null : sessions.get(id);
    }

    /** The text the app recognises as a missing session. */
    static String sessionError(String id) {
        return "Session {" + (id == null ? "" : id.toUpperCase().replaceAll("[^A-Z0-9-]", "")) + "} could not be found";
    }

    static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    /** Sends the answer; a null body sends none (Content-Length 0). */
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 16001,
                args.length > 1 ? Integer.parseInt(args[1]) : 17000);
        System.out.println("Stand-in server on 127.0.0.1: JSON/OData port " + s.port() + ", file port " + s.filePort()
                + ", company files " + s.store.companies.keySet() + ", today " + s.store.today);
    }
}
