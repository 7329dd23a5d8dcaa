/*
 * Stand-in for the app's own server (api.example, service.example, pay-server.example), which can't
 * be had here: a small HTTP server on this machine that does the same work over in-memory records.
 * - POST /api: the data API (findData, insertData, updateData with $set, $inc or a whole document,
 *   removeData), a document store answering the queries FrontiaQuery builds.
 * - /file/...: the file API (POST raw bytes, GET, DELETE).
 * - GET /script/commentinfo, /userVip, /userPoint, POST /buyVip, /rest/qqlogin/ssoenable,
 *   /rest/qqlogin/finduserid, /rest/pay/config: computed from the stored records.
 * - GET /shanpay.do: the payment page is billing, and it answers unpaid.
 * Start: AppServer.start(port) (0 picks a free port), or run main with a port; point the app at it
 * with the setting described in the README.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class AppServer implements HttpHandler {
    private static final long DAY = 24L * 3600 * 1000;

    private final HttpServer server;
    private final List<JSONObject> documents = new ArrayList<JSONObject>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, String> qqUsers = new HashMap<String, String>();

    private AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    public static void main(String[] args) throws IOException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("app server on " + s.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a record as the server's own tools would (configuration rows, points given out). */
    public synchronized void insert(JSONObject doc) {
        documents.add(doc);
    }

    public synchronized List<JSONObject> find(JSONObject query) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject doc : documents) {
            if (matches(doc, query)) result.add(doc);
        }
        return result;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            if (path.startsWith("/file/")) {
                handleFile(ex, method, path.substring("/file".length()), body);
                return;
            }
            if ("POST".equals(method) && body.length > 0 && !path.equals("/api")) {
                params.putAll(parseForm(new String(body, "UTF-8")));
            }
            Object reply;
            synchronized (this) {
                if (path.equals("/api")) reply = api(new JSONObject(new String(body, "UTF-8")));
                else if (path.equals("/script/commentinfo")) reply = commentInfo(Long.parseLong(params.get("id")));
                else if (path.equals("/userVip")) reply = userVip(params.get("userid"));
                else if (path.equals("/userPoint")) reply = new JSONObject().put("point", points(params.get("userid"))).put("msg", "");
                else if (path.equals("/buyVip")) reply = buyVip(params.get("userid"), Integer.parseInt(params.get("daycount")));
                else if (path.equals("/rest/qqlogin/ssoenable")) reply = ok(ssoEnable());
                else if (path.equals("/rest/qqlogin/finduserid")) reply = ok(new JSONObject().put("user_id", qqUserId(params.get("openid"))));
                else if (path.equals("/rest/pay/config")) reply = payConfig();
                else if (path.equals("/shanpay.do")) {
                    send(ex, 200, "text/html; charset=UTF-8", "<html><body>Payment not completed: unpaid.</body></html>".getBytes("UTF-8"));
                    return;
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
                    return;
                }
            }
            send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            send(ex, 200, "application/json; charset=UTF-8", ("{\"suc\":false,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes("UTF-8"));
        }
    }

    private static JSONObject ok(Object obj) throws JSONException {
        return new JSONObject().put("suc", true).put("obj", obj);
    }

    private JSONObject api(JSONObject req) throws JSONException {
        String cmd = req.getString("cmd");
        JSONObject p = req.getJSONObject("parameters");
        if (cmd.equals("findData")) {
            List<JSONObject> found = find(p.optJSONObject("query") == null ? new JSONObject() : p.getJSONObject("query"));
            sort(found, p.opt("sort"));
            int skip = p.optInt("skip", 0), size = p.optInt("size", 0);
            JSONArray arr = new JSONArray();
            for (int i = skip; i < found.size() && (size <= 0 || arr.length() < size); i++) arr.put(found.get(i));
            return ok(arr);
        } else if (cmd.equals("insertData")) {
            insert(p);
            return ok(null);
        } else if (cmd.equals("updateData")) {
            JSONObject data = p.getJSONObject("data");
            int count = 0;
            for (JSONObject doc : find(p.getJSONObject("query"))) {
                update(doc, data);
                count++;
            }
            return ok(count);
        } else if (cmd.equals("removeData")) {
            List<JSONObject> found = find(p);
            documents.removeAll(found);
            return ok(found.size());
        }
        return new JSONObject().put("suc", false).put("msg", "unknown cmd " + cmd);
    }

    private static void update(JSONObject doc, JSONObject data) throws JSONException {
        if (data.has("$set") || data.has("$inc")) {
            JSONObject set = data.optJSONObject("$set");
            for (Iterator<String> it = set == null ? Collections.<String>emptyIterator() : set.keys(); it.hasNext(); ) {
                String k = it.next();
                doc.put(k, set.get(k));
            }
            JSONObject inc = data.optJSONObject("$inc");
            for (Iterator<String> it = inc == null ? Collections.<String>emptyIterator() : inc.keys(); it.hasNext(); ) {
                String k = it.next();
                Object old = doc.opt(k), by = inc.get(k);
                if (old instanceof Integer && by instanceof Integer) doc.put(k, (Integer) old + (Integer) by);
                else doc.put(k, (old instanceof Number ? ((Number) old).doubleValue() : 0) + ((Number) by).doubleValue());
            }
        } else {
            List<String> keys = new ArrayList<String>();
            for (Iterator<String> it = doc.keys(); it.hasNext(); ) keys.add(it.next());
            for (String k : keys) doc.remove(k);
            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                String k = it.next();
                doc.put(k, data.get(k));
            }
        }
    }

    /** Mongo-style matching: equality, $gt/$lt/$gte/$lte, $regex, $in, $or. */
    static boolean matches(JSONObject doc, JSONObject query) throws JSONException {
        for (Iterator<String> it = query.keys(); it.hasNext(); ) {
            String key = it.next();
            Object cond = query.get(key);
            if (key.equals("$or")) {
                JSONArray parts = (JSONArray) cond;
                boolean any = false;
                for (int i = 0; i < parts.length(); i++) any |= matches(doc, parts.getJSONObject(i));
                if (!any) return false;
                continue;
            }
            // A dotted key such as "a.b" is looked up here as one literal top-level key, whereas
            // MongoDB follows the dots into nested documents; the keys that $set writes in update
            // are likewise stored as literal top-level keys.
            Object value = doc.opt(key);
            if (cond instanceof JSONObject && ((JSONObject) cond).length() > 0 && ((JSONObject) cond).keys().next().startsWith("$")) {
                JSONObject ops = (JSONObject) cond;
                for (Iterator<String> o = ops.keys(); o.hasNext(); ) {
                    String op = o.next();
                    Object arg = ops.get(op);
                    if (op.equals("$regex")) {
                        // Any stored value is matched through its text, so a number such as 12
                        // matches the pattern "^1" here, whereas MongoDB's $regex matches only
                        // string values.
                        if (value == null || !Pattern.compile(arg.toString()).matcher(value.toString()).find()) return false;
                    } else if (op.equals("$in")) {
                        boolean found = false;
                        JSONArray in = (JSONArray) arg;
                        for (int i = 0; i < in.length(); i++) found |= same(value, in.get(i));
                        if (!found) return false;
                    } else {
                        if (value == null) return false;
                        // Two numbers compare by numeric value and any other pair compares by its
                        // text, so the string "7" passes {"$gt":5} here ("7" sorts after "5");
                        // MongoDB's comparison operators match only values of a comparable type
                        // and would reject it.
                        int c = compare(value, arg);
                        if (op.equals("$gt") && c <= 0 || op.equals("$lt") && c >= 0
                                || op.equals("$gte") && c < 0 || op.equals("$lte") && c > 0)
                            return false;
                    }
                }
            } else if (!same(value, cond)) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a.toString().equals(b.toString());
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a.toString().compareTo(b.toString());
    }

    /** sort: {"field":1|-1,...}. */
    private static void sort(List<JSONObject> docs, Object sort) throws JSONException {
        if (sort == null) return;
        final List<String[]> keys = new ArrayList<String[]>();
        JSONObject o = (JSONObject) sort;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            keys.add(new String[]{k, o.getString(k)});
        }
        Collections.sort(docs, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                for (String[] k : keys) {
                    Object va = a.opt(k[0]), vb = b.opt(k[0]);
                    int c = va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : AppServer.compare(va, vb);
                    if (c != 0) return k[1].startsWith("-") ? -c : c;
                }
                return 0;
            }
        });
    }

    private JSONObject rows(String type, String userid) throws JSONException {
        JSONObject q = new JSONObject().put("FType", type);
        if (userid != null) q.put("userid", userid);
        return q;
    }

    private JSONObject commentInfo(long scriptId) throws JSONException {
        List<JSONObject> comments = find(new JSONObject().put("FType", "script_comment").put("scriptid", scriptId));
        double sum = 0;
        for (JSONObject c : comments) sum += c.optDouble("rating", 0);
        return new JSONObject().put("count", comments.size()).put("rating", comments.isEmpty() ? 0 : sum / comments.size());
    }

    private long vipLimit(String userid) throws JSONException {
        List<JSONObject> changes = find(rows("vipchange", userid));
        sort(changes, new JSONObject().put("time", 1));
        long limit = 0;
        for (JSONObject c : changes) limit = Math.max(limit, c.getLong("time")) + c.getInt("daycount") * DAY;
        return limit;
    }

    private JSONObject userVip(String userid) throws JSONException {
        long limit = vipLimit(userid);
        return new JSONObject().put("isVip", System.currentTimeMillis() < limit).put("limitTime", limit).put("msg", "");
    }

    private int points(String userid) throws JSONException {
        int sum = 0;
        for (JSONObject c : find(rows("pointchange", userid))) sum += c.optInt("value", 0);
        return sum;
    }

    /** Spends points for VIP days at the price of the appcfg vipconsume row for that day count. */
    private JSONObject buyVip(String userid, int daycount) throws JSONException {
        List<JSONObject> offers = find(new JSONObject().put("FType", "appcfg").put("type", "vipconsume").put("daycount", daycount));
        if (offers.isEmpty()) return new JSONObject().put("suc", false).put("msg", "no such VIP offer");
        int price = offers.get(0).getInt("value");
        if (points(userid) < price) return new JSONObject().put("suc", false).put("msg", "not enough points");
        long now = System.currentTimeMillis();
        insert(new JSONObject().put("FType", "pointchange").put("userid", userid).put("value", -price)
                .put("why", "buy VIP " + daycount + " days").put("time", now));
        insert(new JSONObject().put("FType", "vipchange").put("userid", userid).put("daycount", daycount).put("time", now));
        return new JSONObject().put("suc", true).put("msg", "VIP +" + daycount + " days");
    }

    private boolean ssoEnable() throws JSONException {
        List<JSONObject> cfg = find(new JSONObject().put("FType", "appcfg").put("type", "qqlogin"));
        return cfg.isEmpty() || cfg.get(0).optBoolean("ssoenable", true);
    }

    private String qqUserId(String openid) {
        String id = qqUsers.get(openid);
        if (id == null) {
            id = "qq" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            qqUsers.put(openid, id);
        }
        return id;
    }

    private JSONObject payConfig() throws JSONException {
        List<JSONObject> cfg = find(new JSONObject().put("FType", "appcfg").put("type", "pay"));
        if (cfg.isEmpty()) return new JSONObject().put("suc", false).put("msg", "payment is not configured");
        JSONObject pay = new JSONObject(cfg.get(0).toString()); // {notifyUrl, desc, rate, types} as PayInfoTask reads it
        pay.remove("FType");
        pay.remove("type");
        return ok(pay);
    }

    private void handleFile(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        byte[] reply;
        synchronized (this) {
            if (method.equals("GET")) {
                byte[] data = files.get(path);
                if (data == null) {
                    send(ex, 404, "text/plain", "no file".getBytes("UTF-8"));
                } else {
                    send(ex, 200, "application/octet-stream", data);
                }
                return;
            } else if (method.equals("DELETE")) {
                reply = ("{\"suc\":" + (files.remove(path) != null) + "}").getBytes("UTF-8");
            } else {
                files.put(path, body);
                reply = "{\"suc\":true}".getBytes("UTF-8");
            }
        }
        send(ex, 200, "application/json; charset=UTF-8", reply);
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        if (s == null || s.length() == 0) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
