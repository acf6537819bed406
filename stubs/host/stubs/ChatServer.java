// A stand-in for the app's chat server, which can't be had here.
// It speaks the protocol the client code already speaks (util.TCP, TCP_socket, TCP_parser, ActivationActivity2,
// ChatActivity): TCP on C.port, HTTP on C.httpport, both on 127.0.0.1 only. Every answer is computed from what
// was sent; nothing is canned.
//
//   new ChatServer(tcpPort, httpPort)      or new ChatServer() for C.port / C.httpport
//     .user("222")                          a registered phone without SMS (registered = verified + given)
//     .group("900", "Friends", 1999999999L, "111", "222")   id, name, time limit (epoch s), members
//     .avatars(dir)                         avatar of phone or group X is the file <dir>/X.png
//     .start();  ...  stop();               stop closes both listeners and every connection; start again is fine
//   codeFor(phone)       the last code made for a phone (it stands in for the SMS, which is also printed)
//   received             every packet the server got, in order; waitFor(cmd, ms) waits for one
//   sendTo(phone, json)  pushes a packet to a phone (queued while it is offline)
//   sendRaw(phone, text) writes text as it is to a phone's live connection, in one write
//
// Run alone: java stubs.ChatServer [--port 6222] [--httpport 6223] [--users 111,222]
//                                  [--group 900:Friends:111,222:1999999999]... [--avatars DIR]
package stubs;

import com.raldatro.chat.C;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public class ChatServer {
    /** Every packet received, in arrival order. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

    private final int tcpPort, httpPort;
    private File avatarDir;
    private final Set<String> users = new LinkedHashSet<>();             // registered phones
    private final Map<String, String> codes = new ConcurrentHashMap<>();   // phone -> last code
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, Conn> online = new ConcurrentHashMap<>();   // phone -> its live connection
    private final Map<String, List<JSONObject>> queued = new HashMap<>(); // phone -> packets waiting for it
    private final Map<String, Object[]> origins = new HashMap<>();      // server _id -> {sender, msgid}
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private long nextId, nextUser;
    private final SecureRandom random = new SecureRandom();
    private ServerSocket tcp;
    private HttpServer http;

    private record Group(String id, String name, long limit, List<String> members) {}

    public ChatServer() { this(C.port, C.httpport); }

    public ChatServer(int tcpPort, int httpPort) { this.tcpPort = tcpPort; this.httpPort = httpPort; }

    public synchronized ChatServer user(String phone) { users.add(phone); return this; }

    public ChatServer group(String id, String name, long limit, String... members) {
        groups.put(id, new Group(id, name, limit, new CopyOnWriteArrayList<>(members)));
        return this;
    }

    public ChatServer avatars(File dir) { avatarDir = dir; return this; }

    /** The last code made for that phone by "register" (what the SMS would say), or null. */
    public String codeFor(String phone) { return codes.get(phone); }

    /** Waits up to ms for a received packet with that cmd; returns the latest such packet, or null. */
    public JSONObject waitFor(String cmd, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (int i = received.size() - 1; i >= 0; i--)
                    if (cmd.equals(received.get(i).optString("cmd"))) return received.get(i);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    public synchronized ChatServer start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(lo, tcpPort));
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0); // its channel sets SO_REUSEADDR itself
        http.createContext("/", this::serveHttp);
        http.start();
        ServerSocket listener = tcp;
        daemon("chat-accept", () -> {
            try {
                while (true) {
                    Conn c = new Conn(listener.accept());
                    conns.add(c);
                    daemon("chat-conn", c::run);
                }
            } catch (IOException closed) { /* stop() */ }
        });
        log("listening on " + lo.getHostAddress() + ":" + tcpPort + ", http " + httpPort);
        return this;
    }

    public synchronized void stop() {
        try { if (tcp != null) tcp.close(); } catch (IOException ignored) { }
        if (http != null) http.stop(0);
        for (Conn c : conns) c.close();
        online.clear();
        tcp = null;
        http = null;
    }

    /** Sends a packet to a phone's live connection, or queues it until the phone's next alive. */
    public void sendTo(String phone, JSONObject packet) {
        Conn c;
        synchronized (this) {
            c = online.get(phone);
            if (c == null) {
                queued.computeIfAbsent(phone, k -> new ArrayList<>()).add(packet);
                log("queued for " + phone + ": " + packet);
                return;
            }
        }
        c.send(packet);
    }

    /** Writes text as it is to a phone's live connection, in one write: packets joined or cut as TCP may deliver them. */
    public void sendRaw(String phone, String text) { online.get(phone).write(text); }

    // ---- the protocol ----

    private void handle(Conn conn, JSONObject p) throws JSONException {
        String cmd = p.optString("cmd"), phone = p.optString("phone");
        switch (cmd) {
            case "register" -> {
                String code = String.valueOf(random.nextInt(1000, 1000000)); // 4 to 6 digits
                codes.put(phone, code);
                System.out.println("SMS to " + phone + ": " + code);
            }
            case "verify" -> {
                JSONObject a = packet("verify");
                boolean ok = !phone.isEmpty() && p.optString("code").equals(codes.get(phone));
                a.put("success", String.valueOf(ok));
                if (ok) {
                    synchronized (this) { users.add(phone); a.put("id", String.valueOf(++nextUser)); }
                    a.put("token", Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
                }
                conn.send(a);
            }
            case "alive" -> alive(conn, phone);
            case "message" -> message(conn, p, phone);
            case "report" -> {
                Object[] origin;
                synchronized (this) { origin = origins.get(p.optString("_id")); }
                if (origin != null) sendTo((String) origin[0], packet("report2").put("_id", origin[1]));
            }
            case "leavegroup" -> {
                Group g = groups.get(p.optString("groupid"));
                if (g != null) g.members.remove(phone);
                conn.send(packet("leavegroupreport").put("groupid", p.opt("groupid")));
            }
            case "addgroupuser" -> {
                String id = p.optString("groupid"), user = p.optString("user");
                Group g = groups.computeIfAbsent(id, k -> new Group(k, k, 0, new CopyOnWriteArrayList<>(List.of(phone))));
                if (!g.members.contains(user)) g.members.add(user);
                sendTo(user, packet("addgroupuser").put("groupid", p.opt("groupid")));
            }
            default -> log("no such command: " + cmd);
        }
    }

    private void alive(Conn conn, String phone) throws JSONException {
        List<JSONObject> out = new ArrayList<>(List.of(packet("alive")));
        synchronized (conn) {                     // nothing else reaches this connection until the queue is out
            if (!phone.isEmpty()) synchronized (this) {   // empty: not activated yet
                if (!phone.equals(conn.phone)) {  // this connection's first alive for that phone
                    if (conn.phone != null) online.remove(conn.phone, conn);
                    conn.phone = phone;
                    online.put(phone, conn);
                    List<String> others = new ArrayList<>(users);
                    others.remove(phone);
                    out.add(packet("synccontacts").put("data", new JSONArray(others)));
                }
                out.addAll(queued.getOrDefault(phone, List.of()));
                queued.remove(phone);
            }
            for (JSONObject p : out) conn.send(p);
        }
    }

    private void message(Conn conn, JSONObject p, String from) throws JSONException {
        Object msgid = p.opt("msgid");
        conn.send(packet("report1").put("msgid", msgid));
        String id;
        synchronized (this) {
            id = String.valueOf(++nextId);
            origins.put(id, new Object[]{from, msgid});
        }
        JSONObject m = packet("messagein").put("_id", Long.parseLong(id)).put("from", from)
                .put("msg", p.optString("msg")).put("mst", p.optInt("mst", 1)).put("msgid", msgid)
                .put("wcg", p.optInt("wcg", 2)).put("time", p.optLong("time", System.currentTimeMillis()))
                .put("nick", p.optString("nick"));
        String to = p.optString("_to");
        Group g = groups.get(to);
        if (p.optInt("wcg") != 1) sendTo(to, m);
        else if (g != null) {
            m.put("groupid", g.id).put("userlist", new JSONArray(g.members)).put("name", g.name)
                    .put("group_limit", g.limit);
            for (String member : g.members) if (!member.equals(from)) sendTo(member, m);
        } else log("no such group: " + to);
    }

    private static JSONObject packet(String cmd) throws JSONException { return new JSONObject().put("cmd", cmd); }

    // ---- one client connection: a thread reading lines, writes one packet at a time ----

    private class Conn {
        final Socket socket;
        final OutputStream out;
        volatile String phone;

        Conn(Socket s) throws IOException { socket = s; s.setTcpNoDelay(true); out = s.getOutputStream(); }

        void run() {
            log("connect " + socket.getPort());
            try { send(packet("helo")); } catch (JSONException e) { throw new IllegalStateException(e); }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.isBlank()) continue;
                    log("<- " + (phone == null ? "" : phone + " ") + line);
                    try {
                        JSONObject p = new JSONObject(line);
                        synchronized (received) { received.add(p); received.notifyAll(); }
                        handle(this, p);
                    } catch (JSONException e) { log("bad packet: " + e.getMessage()); }
                }
            } catch (IOException closed) { /* the client went away or stop() */ }
            close();
        }

        /** One write and flush per packet, then a short pause, so a client read (at most 1024 bytes) rarely cuts one. */
        synchronized void send(JSONObject p) {
            log("-> " + (phone == null ? socket.getPort() : phone) + " " + p);
            write(p.toString());
        }

        synchronized void write(String text) {
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                Thread.sleep(15);
            } catch (IOException | InterruptedException e) { close(); }
        }

        void close() {
            if (phone != null) online.remove(phone, this);
            conns.remove(this);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    // ---- HTTP: GET /getavatar/<x> answers <avatars>/<x>.png in Base64 (empty when none); GET /<x> its bytes ----

    private void serveHttp(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean base64 = path.startsWith("/getavatar/");
        String name = path.substring(base64 ? "/getavatar/".length() : 1);
        File f = avatarDir == null || !name.matches("[\\w+-]+") ? null : new File(avatarDir, name + ".png");
        byte[] body = f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
        if (base64) body = Base64.getEncoder().encode(body);
        int status = base64 || body.length > 0 ? 200 : 404;
        log("http " + ex.getRequestMethod() + " " + path + " -> " + status + " (" + body.length + " bytes)");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String s) { System.out.println("[chat-server] " + s); }

    public static void main(String[] args) throws Exception {
        List<String> a = Arrays.asList(args);
        int at = a.indexOf("--port"), hat = a.indexOf("--httpport");
        ChatServer s = new ChatServer(at < 0 ? C.port : Integer.parseInt(args[at + 1]),
                hat < 0 ? C.httpport : Integer.parseInt(args[hat + 1]));
        for (int i = 0; i + 1 < args.length; i += 2) switch (args[i]) {
            case "--users" -> { for (String u : args[i + 1].split(",")) if (!u.isBlank()) s.user(u.trim()); }
            case "--group" -> {                   // id:name:member,member:limit (repeatable)
                String[] g = args[i + 1].split(":");
                s.group(g[0], g[1], Long.parseLong(g[3]), g[2].split(","));
            }
            case "--avatars" -> s.avatars(new File(args[i + 1]));
            case "--port", "--httpport" -> { }
            default -> throw new IllegalArgumentException("unknown option " + args[i]);
        }
        s.start();
        new CountDownLatch(1).await();            // runs until killed
    }
}
