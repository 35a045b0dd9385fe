// Stand-in for the EOS chain node and its permission plugin (see README, "Stand-ins"): a server
// that can't be had here. A small HTTP server on 127.0.0.1 that keeps the accounts, permissions,
// linked actions and ABIs a run gives it, makes its own blocks, and keeps what is pushed to it.
package standin.chain;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ChainNode implements Closeable {
    /** A block every half second, counted from block 1000 at the node's start. */
    private static final long FIRST_BLOCK = 1000;
    private static final long BLOCK_MILLIS = 500;

    private final HttpServer server;
    private final long startMillis = System.currentTimeMillis();
    private final Map<String, JSONArray> permissions = new HashMap<>();
    private final Map<String, JSONObject> abis = new HashMap<>();
    /** The push_transaction bodies taken, in order. */
    public final List<JSONObject> pushed = new ArrayList<>();

    public ChainNode() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Gives the account a permission with one key and the actions linked to it ("contract::action"). */
    public synchronized void addPermission(String account, String perm, String key, String... linked) throws JSONException {
        JSONArray links = new JSONArray();
        for (String link : linked) {
            String[] parts = link.split("::");
            links.put(new JSONObject().put("contract", parts[0]).put("action", parts[1]));
        }
        JSONObject auth = new JSONObject().put("threshold", 1)
                .put("keys", new JSONArray().put(new JSONObject().put("key", key).put("weight", 1)));
        JSONObject permission = new JSONObject().put("permName", perm).put("requiredAuth", auth).put("linkActions", links);
        permissions.computeIfAbsent(account, a -> new JSONArray()).put(permission);
    }

    public synchronized void setAbi(String account, JSONObject abi) {
        abis.put(account, abi);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), new JSONObject(read(exchange.getRequestBody())));
        } catch (Exception e) {
            status = 500;
            answer = new JSONObject();
            try {
                answer.put("code", 500).put("message", String.valueOf(e.getMessage()));
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws Exception {
        switch (path) {
            case "/v1/chain/get_info": {
                long head = FIRST_BLOCK + (System.currentTimeMillis() - startMillis) / BLOCK_MILLIS;
                long irreversible = head - 2;
                // This answer has only these five fields, whereas a real node's get_info also
                // gives chain_id, server_version and more.
                return new JSONObject().put("head_block_num", head).put("head_block_id", blockId(head))
                        .put("head_block_time", blockTime(head)).put("last_irreversible_block_num", irreversible)
                        .put("last_irreversible_block_id", blockId(irreversible));
            }
            case "/v1/chain/get_block": {
                long num = request.getLong("block_num_or_id");
                // This answer has only the number, id, timestamp and prefix, whereas a real node's
                // block also lists its producer, previous id and transactions.
                return new JSONObject().put("block_num", num).put("id", blockId(num))
                        .put("timestamp", blockTime(num)).put("ref_block_prefix", refBlockPrefix(blockId(num)));
            }
            case "/v1/chain/get_abi": {
                String account = request.getString("account_name");
                if (!abis.containsKey(account)) {
                    throw new IllegalArgumentException("unknown account " + account);
                }
                return new JSONObject().put("account_name", account).put("abi", abis.get(account));
            }
            case "/v1/chain/push_transaction": {
                byte[] packed = fromHex(request.getString("packed_trx"));
                // Only the reference block is checked: unlike a real node, this one verifies no
                // signature, authorization or action and executes nothing, yet its receipt always
                // says executed.
                checkReferenceBlock(packed);
                String id = hex(sha256(packed));
                pushed.add(request);
                return new JSONObject().put("transaction_id", id)
                        .put("processed", new JSONObject().put("id", id).put("receipt", new JSONObject().put("status", "executed")));
            }
            case "/v1/info/get_permission": {
                String account = request.getString("account_name");
                if (!permissions.containsKey(account)) {
                    throw new IllegalArgumentException("unknown account " + account);
                }
                return new JSONObject().put("permissions", permissions.get(account));
            }
            default:
                throw new IllegalArgumentException("no such api " + path);
        }
    }

    /**
     * The packed header: expiration (4 bytes), ref_block_num (2), ref_block_prefix (4), all little
     * endian. The reference must name one of this node's latest 65536 blocks by its low 16 bits and
     * its prefix.
     */
    private void checkReferenceBlock(byte[] packed) {
        long refNum = littleEndian(packed, 4, 2);
        long refPrefix = littleEndian(packed, 6, 4);
        long head = FIRST_BLOCK + (System.currentTimeMillis() - startMillis) / BLOCK_MILLIS;
        long num = head - ((head - refNum) & 0xffff);
        // The expiration in bytes 0 to 3 is never looked at, while a real node rejects a
        // transaction that has expired or that expires too far ahead.
        if (refBlockPrefix(blockId(num)) != refPrefix) {
            throw new IllegalArgumentException("invalid ref block " + refNum + " " + refPrefix);
        }
    }

    /** A block's id: its number in the first 4 bytes, big endian, then a hash. */
    private static String blockId(long num) {
        byte[] id = sha256(("block " + num).getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 4; i++) {
            id[i] = (byte) (num >>> (24 - 8 * i));
        }
        return hex(id);
    }

    private static long refBlockPrefix(String blockId) {
        return littleEndian(fromHex(blockId), 8, 4);
    }

    private String blockTime(long num) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(startMillis + (num - FIRST_BLOCK) * BLOCK_MILLIS));
    }

    private static long littleEndian(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        String body = out.toString("UTF-8");
        return body.isEmpty() ? "{}" : body;
    }
}
