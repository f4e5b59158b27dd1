/*
 * Stand-in for the app's back end, written from the app's own calls: the file-transfer port.
 * GET/POST /workorder/{svcOrderId}/slot/{scheduleId}/attachment/{linkId} and .../signature move
 * the raw bytes of EFileLink.AttachedFile and ESchedBoard.CustSignature; an empty signature
 * upload clears the signature.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FileTransfer implements HttpHandler {

    private static final Pattern PATH = Pattern.compile("^/workorder/(\\d+)/slot/(\\d+)/(?:attachment/(\\d+)|signature)$");
    private final StandInServer srv;

    FileTransfer(StandInServer srv) {
        this.srv = srv;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        if (!m.matches()) {
            StandInServer.send(ex, 404, "text/plain", "Not found");
            return;
        }
        if (srv.sessionUser(ex) == null) {
            StandInServer.send(ex, 401, "text/plain", "Session not found");
            return;
        }
        boolean signature = m.group(3) == null;
        String table = signature ? "ESchedBoard" : "EFileLink", column = signature ? "CustSignature" : "AttachedFile";
        byte[] body = ex.getRequestMethod().equals("POST") ? StandInServer.body(ex) : null;
        byte[] out = null;
        synchronized (srv.store) {
            Map<String, Object> row = srv.store.find(table, signature ? "ScheduleID" : "LinkID", signature ? m.group(2) : m.group(3));
            if (row != null && body != null) {
                row.put(column, Store.encode(body));
                if (signature) {
                    row.put("HasSignature", body.length == 0 ? 0L : 1L);
                }
            } else if (row != null) {
                out = Store.decode(row.get(column));
            }
            if (row == null || (body == null && out == null)) {
                StandInServer.send(ex, 404, "text/plain", "File not found");
                return;
            }
        }
        StandInServer.send(ex, 200, body != null ? "text/plain" : signature ? "image/png" : "application/octet-stream",
                body != null ? "OK".getBytes() : out);
    }
}
