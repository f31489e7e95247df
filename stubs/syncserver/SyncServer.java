package syncserver;

/*
 * STAND-IN for the app's sync server (app.sync.SyncClient; the real server is not reachable here).
 * A small HTTP server on loopback that keeps the items posted to it in memory:
 *   POST {base}{action}/{session token}   body: the item's JSON
 *     itemCreate   stores the item under a new global id (1, 2, ...)          -> 201 {"global_id":id,"errors":[]}
 *     itemModify   replaces the stored item named by the item's "global_id"   -> 200 {"global_id":id,"errors":[]}
 *     itemDelete   removes the stored item named by the item's "global_id"    -> 200 {"global_id":id,"errors":[]}
 * A request with a session token this server did not issue (openSession), without an item, for an
 * unknown action or for a global id it does not hold is refused with 200 {"errors":["..."]}, the
 * form the client reads its error messages from.
 * Tests start it in process on a free loopback port; the system property "mapapp.syncserver"
 * (set by start()) is the base URL the client then posts to.
 */

import com.sun.net.httpserver.HttpExchange;
import loopback.LoopbackServer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncServer extends LoopbackServer {

    public static final String PROPERTY = "mapapp.syncserver";

    private final Set<String> sessions = new HashSet<>();
    private final Map<Long, String> items = new LinkedHashMap<>();
    private long lastId;

    private SyncServer() {
        super(PROPERTY, "/api/v1/");
    }

    /** Starts on a free loopback port and points {@link #PROPERTY} at it. */
    public static SyncServer start() throws IOException {
        SyncServer ss = new SyncServer();
        ss.listen();
        return ss;
    }

    /** Issues a new session token, as the server's sign-in does. */
    public synchronized String openSession() {
        String token = UUID.randomUUID().toString();
        sessions.add(token);
        return token;
    }

    /** The item stored under [globalId], or null. */
    public synchronized JSONObject item(long globalId) throws JSONException {
        String s = items.get(globalId);
        return s == null ? null : new JSONObject(s);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = ex.getRequestURI().getPath().split("/");
        JSONObject answer;
        int code = 200;
        try {
            if (!"POST".equals(ex.getRequestMethod()) || parts.length < 2) {
                answer = error("Bad request");
            } else {
                String action = parts[parts.length - 2];
                String token = parts[parts.length - 1];
                answer = answer(action, token, body);
                if ("itemCreate".equals(action) && answer.has("global_id")) code = 201;
            }
        } catch (JSONException e) {
            answer = new JSONObject();
        }
        send(ex, code, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject answer(String action, String token, String body) throws JSONException {
        if (!sessions.contains(token)) return error("Invalid session token");
        JSONObject item;
        try {
            item = new JSONObject(body);
        } catch (JSONException e) {
            return error("No item");
        }
        long id;
        switch (action) {
            case "itemCreate":
                id = ++lastId;
                items.put(id, body);
                break;
            case "itemModify":
            case "itemDelete":
                id = item.optLong("global_id", -1);
                if (!items.containsKey(id)) return error("Unknown item " + id);
                if (action.equals("itemModify")) items.put(id, body);
                else items.remove(id);
                break;
            default:
                return error("Unknown action " + action);
        }
        return new JSONObject().put("global_id", id).put("errors", new JSONArray());
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(message));
    }
}
