/*
 * Stand-in for an SSDB server, so that SSDBClient can be tried and tested without one. It keeps
 * its data in memory, listens on 127.0.0.1 at the port given as its argument and answers, in
 * SSDB's network protocol, the commands that SSDBClient and the com.udpwork.ssdb client send.
 *
 * Start it with: java stubs/ssdb-server/SSDBServer.java 8888
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class SSDBServer {

    /** Maps each byte to one char and back, so binary keys and values pass unchanged. */
    private static final Charset BYTES = StandardCharsets.ISO_8859_1;

    /**
     * Keys and values live only in these maps, so everything is lost when the process ends, unlike
     * a real SSDB server, which keeps its data on disk in LevelDB.
     */
    private final Map<String, String> values = new TreeMap<>();
    private final Map<String, Long> expiresAt = new HashMap<>();
    private final Map<String, TreeMap<String, String>> hashes = new HashMap<>();
    private final Map<String, Deque<String>> queues = new HashMap<>();
    private final Map<String, Map<String, Double>> zsets = new HashMap<>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = bind(Integer.parseInt(args[0]));
        System.out.println("SSDB stand-in listening on 127.0.0.1:" + args[0]);
        new SSDBServer().serve(server);
    }

    /**
     * Listens in a daemon thread, for tests that run the server in their own JVM.
     */
    public static void start(int port) throws IOException {
        ServerSocket server = bind(port);
        Thread thread = new Thread(() -> new SSDBServer().serve(server));
        thread.setDaemon(true);
        thread.start();
    }

    private static ServerSocket bind(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    private void serve(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> talk(socket));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers one connection's packets until the client closes it.
     */
    private void talk(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                List<String> request = readPacket(in);
                if (request.isEmpty()) {
                    continue;
                }
                for (String block : reply(request)) {
                    byte[] bytes = block.getBytes(BYTES);
                    out.write((bytes.length + "\n").getBytes(BYTES));
                    out.write(bytes);
                    out.write('\n');
                }
                out.write('\n');
                out.flush();
            }
        } catch (IOException e) {
            // the client has gone
        }
    }

    private static List<String> readPacket(DataInputStream in) throws IOException {
        List<String> blocks = new ArrayList<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            byte[] block = new byte[Integer.parseInt(line)];
            in.readFully(block);
            blocks.add(new String(block, BYTES));
            readLine(in);
        }
        return blocks;
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            line.append((char) c);
        }
        return line.toString().trim();
    }

    private synchronized List<String> reply(List<String> request) {
        List<String> a = request.subList(1, request.size());
        try {
            return execute(request.get(0), a);
        } catch (RuntimeException e) {
            return Arrays.asList("error", String.valueOf(e));
        }
    }

    private List<String> execute(String cmd, List<String> a) {
        switch (cmd) {
        case "set":
            values.put(a.get(0), a.get(1));
            expiresAt.remove(a.get(0));
            return ok();
        case "setex":
            values.put(a.get(0), a.get(1));
            expiresAt.put(a.get(0), System.currentTimeMillis() + Long.parseLong(a.get(2)) * 1000);
            return ok();
        case "get":
            return found(value(a.get(0)));
        case "del": {
            boolean had = value(a.get(0)) != null;
            values.remove(a.get(0));
            expiresAt.remove(a.get(0));
            return ok(had ? "1" : "0");
        }
        case "exists":
            return ok(value(a.get(0)) != null ? "1" : "0");
        case "incr": {
            String old = value(a.get(0));
            long n = (old == null ? 0 : Long.parseLong(old)) + Long.parseLong(a.get(1));
            values.put(a.get(0), Long.toString(n));
            return ok(Long.toString(n));
        }
        // Here keys reads its first argument as a glob pattern and ignores the rest, whereas
        // SSDB's keys command takes key_start, key_end and limit and lists the keys after
        // key_start up to key_end.
        case "keys": {
            // '*' matches any run of characters; the reply is a plain list of key names.
            Pattern pattern = Pattern.compile(Pattern.quote(a.get(0)).replace("*", "\\E.*\\Q"));
            List<String> reply = ok();
            for (String key : new ArrayList<>(values.keySet())) {
                if (value(key) != null && pattern.matcher(key).matches()) {
                    reply.add(key);
                }
            }
            return reply;
        }
        case "hset":
            return ok(hash(a.get(0)).put(a.get(1), a.get(2)) == null ? "1" : "0");
        case "hget":
            return found(hash(a.get(0)).get(a.get(1)));
        case "hdel":
            return ok(hash(a.get(0)).remove(a.get(1)) != null ? "1" : "0");
        case "hincr": {
            long n = Long.parseLong(hash(a.get(0)).getOrDefault(a.get(1), "0")) + Long.parseLong(a.get(2));
            hash(a.get(0)).put(a.get(1), Long.toString(n));
            return ok(Long.toString(n));
        }
        case "hexists":
            return ok(hash(a.get(0)).containsKey(a.get(1)) ? "1" : "0");
        case "hkeys": {
            // hkeys name key_start key_end limit: a plain list of field names in order, at most
            // limit of them. The range is not used.
            int limit = Integer.parseInt(a.get(3));
            List<String> reply = ok();
            for (String field : hash(a.get(0)).keySet()) {
                if (limit-- == 0) {
                    break;
                }
                reply.add(field);
            }
            return reply;
        }
        case "hsize":
            return ok(Integer.toString(hash(a.get(0)).size()));
        case "qpush_front":
            queue(a.get(0)).addFirst(a.get(1));
            return ok(Integer.toString(queue(a.get(0)).size()));
        case "qpush_back":
            queue(a.get(0)).addLast(a.get(1));
            return ok(Integer.toString(queue(a.get(0)).size()));
        case "qpop_front":
            return found(queue(a.get(0)).pollFirst());
        case "qpop_back":
            return found(queue(a.get(0)).pollLast());
        case "qsize":
            return ok(Integer.toString(queue(a.get(0)).size()));
        case "zset":
            return ok(zset(a.get(0)).put(a.get(1), Double.parseDouble(a.get(2))) == null ? "1" : "0");
        case "zget": {
            Double score = zset(a.get(0)).get(a.get(1));
            return found(score == null ? null : score(score));
        }
        case "zdel":
            return ok(zset(a.get(0)).remove(a.get(1)) != null ? "1" : "0");
        case "zincr": {
            double score = zset(a.get(0)).getOrDefault(a.get(1), 0.0) + Double.parseDouble(a.get(2));
            zset(a.get(0)).put(a.get(1), score);
            return ok(score(score));
        }
        case "zscan":
            return zscan(zset(a.get(0)), a.get(2), a.get(3), 0, Integer.parseInt(a.get(4)));
        case "zrange":
            return zscan(zset(a.get(0)), "", "", Integer.parseInt(a.get(1)), Integer.parseInt(a.get(2)));
        case "zsize":
            return ok(Integer.toString(zset(a.get(0)).size()));
        case "info":
            // info gives a fixed reply with a constant version string and only a count of plain
            // keys, where SSDB reports its actual version and further statistics.
            return ok("ssdb-server", "version", "stand-in", "dbsize", Integer.toString(values.size()));
        case "ping":
            return ok();
        default:
            return Arrays.asList("client_error", "Unknown Command: " + cmd);
        }
    }

    /**
     * The members whose score lies from scoreStart to scoreEnd (an empty bound is open), in score
     * order, from offset on and at most limit of them, each followed by its score. The key-start
     * argument is not used.
     */
    private List<String> zscan(Map<String, Double> zset, String scoreStart, String scoreEnd, int offset, int limit) {
        double from = scoreStart.isEmpty() ? Double.NEGATIVE_INFINITY : Double.parseDouble(scoreStart);
        double to = scoreEnd.isEmpty() ? Double.POSITIVE_INFINITY : Double.parseDouble(scoreEnd);
        List<Map.Entry<String, Double>> members = new ArrayList<>();
        for (Map.Entry<String, Double> member : new TreeMap<>(zset).entrySet()) {
            if (member.getValue() >= from && member.getValue() <= to) {
                members.add(member);
            }
        }
        members.sort(Map.Entry.comparingByValue());
        List<String> reply = ok();
        int first = Math.min(offset, members.size());
        for (Map.Entry<String, Double> member : members.subList(first, first + Math.min(limit, members.size() - first))) {
            reply.add(member.getKey());
            reply.add(score(member.getValue()));
        }
        return reply;
    }

    /**
     * The value of a key, or null when it is missing or its time to live has run out.
     */
    private String value(String key) {
        Long expires = expiresAt.get(key);
        if (expires != null && expires <= System.currentTimeMillis()) {
            values.remove(key);
            expiresAt.remove(key);
        }
        return values.get(key);
    }

    private TreeMap<String, String> hash(String name) {
        return hashes.computeIfAbsent(name, k -> new TreeMap<>());
    }

    private Deque<String> queue(String name) {
        return queues.computeIfAbsent(name, k -> new ArrayDeque<>());
    }

    private Map<String, Double> zset(String name) {
        return zsets.computeIfAbsent(name, k -> new HashMap<>());
    }

    /** A whole score is written without a fraction, so 3.0 goes out as "3" and 2.5 as "2.5". */
    private static String score(double score) {
        return score == Math.rint(score) && !Double.isInfinite(score) ? Long.toString((long) score) : Double.toString(score);
    }

    private static List<String> ok(String... values) {
        List<String> reply = new ArrayList<>();
        reply.add("ok");
        reply.addAll(Arrays.asList(values));
        return reply;
    }

    private static List<String> found(String value) {
        return value == null ? Arrays.asList("not_found") : ok(value);
    }
}
