package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Stand-in for the NexGame web services (user, device and transaction services) and the game
 * image hosts, run in process on this machine for the tests and the start: one HTTP server on the
 * port that res/raw/prod.properties names. It keeps accounts, session tokens, verification codes
 * (a mail box that tests read), AES keys, nonces, wallets and transactions in memory and answers
 * from them. A wallet's balance is 0 unless a test's own call to setBalance sets it.
 */
public class NexGameServices {
    public static final int HTTP_PORT = 18080;
    public static final int MINIMUM_BALANCE = 15;
    public static final String HOST_OWNER = "JACKSON";
    static final String ADDRESS = "http://127.0.0.1:" + HTTP_PORT;

    static NexGameServices instance;

    final SecureRandom random = new SecureRandom();
    final AtomicLong ids = new AtomicLong(1);
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    final Map<String, Integer> balances = new ConcurrentHashMap<>();
    final Map<Long, Transaction> transactions = new ConcurrentHashMap<>();
    final List<String> subscriptionOrders = new CopyOnWriteArrayList<>();

    final JSONArray games = new JSONArray()
            .put(game("StarForge", 1001, "Steam", ""))
            .put(game("TankRun", 2002, "NexGame", ADDRESS + "/images/TankRun.jpg"));

    /** The devices of every game: the stand-in host owns them all. */
    final JSONArray containers = new JSONArray()
            .put(container(11, "Offline", "Frankfurt"))
            .put(container(12, "Online", "Toronto"))
            .put(container(13, "Busy", "Dallas"))
            .put(container(14, "Online", "Local"));

    public static class Transaction {
        public long id;
        public String sender;
        public String receiver;
        public int duration;
        public String state = "PENDING";
    }

    static class User {
        long id;
        String username;
        String email;
        String password;
        boolean verified;
        String verificationCode;
        String token;
        String aesKey;
        String nonce;
    }

    final Map<Long, HostDevice> hosts = new ConcurrentHashMap<>();

    /** Starts the services, the connection service and the host devices once per process. */
    public static synchronized NexGameServices start() throws IOException, GeneralSecurityException, JSONException {
        if (instance == null) {
            NexGameServices services = new NexGameServices();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
            server.createContext("/", services::handle);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            services.register(HOST_OWNER, HOST_OWNER + "@host.test", services.newSecret());
            User owner = services.users.get(HOST_OWNER);
            services.hosts.put(12L, new HostDevice(services, owner, false));
            services.hosts.put(14L, new HostDevice(services, owner, true));
            new ConnectionService(services, services.hosts);
            instance = services;
        }
        return instance;
    }

    /** The host device behind a container id: 12 is reached remotely, 14 on the LAN. */
    public HostDevice host(long containerId) {
        return hosts.get(containerId);
    }

    /** The code last mailed to the user's address. */
    public String verificationCode(String username) {
        return users.get(username).verificationCode;
    }

    public String email(String username) {
        return users.get(username).email;
    }

    public String aesKey(String username) {
        return users.get(username).aesKey;
    }

    public String token(String username) {
        return users.get(username).token;
    }

    public void setBalance(String username, int balance) {
        balances.put(username, balance);
    }

    public Transaction transaction(long id) {
        return transactions.get(id);
    }

    /** How many requests have reached the path so far. */
    public int requestCount(String path) {
        AtomicInteger count = requestCounts.get(path);
        return count == null ? 0 : count.get();
    }

    void handle(HttpExchange exchange) throws IOException {
        requestCounts.computeIfAbsent(exchange.getRequestURI().getPath(), path -> new AtomicInteger()).incrementAndGet();
        byte[] answer;
        int status = 200;
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        try {
            if (path.endsWith(".jpg")) {
                answer = jpeg(path);
                type = "image/jpeg";
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] parts = pair.split("=", 2);
                    request.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
                }
                answer = route(exchange.getRequestMethod(), path, request).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = error(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    JSONObject route(String method, String path, JSONObject request) throws JSONException {
        switch (method + " " + path) {
            case "POST /api/register":
                return register(request.getString("username"), request.getString("email"), request.getString("password"));
            case "POST /api/login":
                return login(request.getString("username"), request.getString("password"));
            case "POST /api/user":
                return userData(session(request));
            case "POST /api/email/verify":
                return verifyEmail(request.getString("username"), request.getString("verificationCode"));
            case "POST /api/user/update":
                return updateUser(session(request.getJSONObject("session")), request.getJSONObject("user"));
            case "POST /api/key/aes":
                return ok().put("payload", session(request).aesKey);
            case "POST /api/nonce":
                return newNonce(session(request));
            case "POST /api/nonce/verify":
                return verifyNonce(request.getString("username"), request.getString("nonce"));
            case "GET /api/games":
                return new JSONObject().put("games", games);
            case "GET /api/container":
                session(request);
                return new JSONObject().put("containers", containers);
            case "GET /api/wallet":
                return new JSONObject().put("wallet", new JSONObject().put("balance", balance(session(request).username)));
            case "POST /api/transaction":
                return newTransaction(session(request.getJSONObject("session")), request.getJSONObject("transaction"));
            case "PUT /api/transaction":
                return updateTransaction(session(request.getJSONObject("session")), request.getJSONObject("transaction"), false);
            case "PUT /api/transaction/cancel":
                return updateTransaction(session(request.getJSONObject("session")), request.getJSONObject("transaction"), true);
            case "POST /api/subscription":
                session(request.getJSONObject("session"));
                subscriptionOrders.add(request.getJSONObject("subscription").getString("orderId"));
                return ok();
            default:
                return error("No such endpoint: " + method + " " + path);
        }
    }

    /** The user whose token the request carries, or an error for a wrong or missing token. */
    User session(JSONObject request) throws JSONException {
        User user = users.get(request.optString("username"));
        if (user == null || user.token == null || !user.token.equals(request.optString("token"))) {
            throw new IllegalArgumentException("Invalid session");
        }
        return user;
    }

    public synchronized JSONObject register(String username, String email, String password) throws JSONException {
        if (users.containsKey(username)) {
            return new JSONObject().put("status", "USER EXISTS");
        }
        if (emailTaken(email, null)) {
            return new JSONObject().put("status", "EMAIL EXISTS");
        }
        User user = new User();
        user.id = ids.getAndIncrement();
        user.username = username;
        user.email = email;
        user.password = password;
        user.verificationCode = newCode();
        byte[] key = new byte[32];
        random.nextBytes(key);
        user.aesKey = Base64.getEncoder().encodeToString(key);
        users.put(username, user);
        return ok();
    }

    public JSONObject login(String username, String password) throws JSONException {
        User user = users.get(username);
        if (user == null || !user.password.equals(password)) {
            return error("Incorrect username or password");
        }
        user.token = newSecret();
        return ok().put("payload", new JSONObject()
                .put("token", user.token)
                .put("userId", user.id)
                .put("verified", user.verified));
    }

    JSONObject userData(User user) throws JSONException {
        return ok().put("payload", new JSONObject().put("username", user.username).put("email", user.email).toString());
    }

    public JSONObject verifyEmail(String username, String code) throws JSONException {
        User user = users.get(username);
        if (user == null || !user.verificationCode.equals(code)) {
            return error("Invalid verification code");
        }
        user.verified = true;
        return ok();
    }

    synchronized JSONObject updateUser(User user, JSONObject update) throws JSONException {
        if (!user.username.equals(update.getString("username"))) {
            return error("A session may only update its own user");
        }
        String email = update.getString("email");
        if (emailTaken(email, user)) {
            return error("Email in use");
        }
        if (!email.equals(user.email)) {
            user.email = email;
            user.verified = false;
            user.verificationCode = newCode();
        }
        return ok();
    }

    JSONObject newNonce(User user) throws JSONException {
        user.nonce = newSecret();
        return ok().put("payload", user.nonce);
    }

    JSONObject verifyNonce(String username, String nonce) throws JSONException {
        User user = users.get(username);
        if (user == null || user.nonce == null || !user.nonce.equals(nonce)) {
            return error("Invalid nonce");
        }
        return ok();
    }

    int balance(String username) {
        return balances.getOrDefault(username, 0);
    }

    JSONObject newTransaction(User sender, JSONObject request) throws JSONException {
        if (balance(sender.username) < MINIMUM_BALANCE) {
            return error("Insufficient balance");
        }
        Transaction transaction = new Transaction();
        transaction.id = ids.getAndIncrement();
        transaction.sender = sender.username;
        transaction.receiver = request.getString("receiverUsername");
        transaction.duration = request.getInt("duration");
        transactions.put(transaction.id, transaction);
        return transactionAnswer(transaction);
    }

    JSONObject updateTransaction(User sender, JSONObject request, boolean cancel) throws JSONException {
        Transaction transaction = transactions.get(request.optLong("id", -1));
        if (transaction == null || !transaction.sender.equals(sender.username) || !transaction.state.equals("PENDING")) {
            return error("No such pending transaction");
        }
        if (cancel) {
            transaction.state = "CANCELLED";
        } else if (request.optBoolean("senderApproved")) {
            transaction.state = "APPROVED";
        } else {
            transaction.duration = request.getInt("duration");
        }
        return transactionAnswer(transaction);
    }

    static JSONObject transactionAnswer(Transaction transaction) throws JSONException {
        return ok().put("transaction", new JSONObject().put("id", transaction.id).put("duration", transaction.duration));
    }

    /** A game image: a JPEG of one colour taken from its path. */
    static byte[] jpeg(String path) {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(path.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 160, 90);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static JSONObject game(String name, long gameId, String provider, String imageUrl) {
        try {
            return new JSONObject().put("name", name).put("gameId", gameId).put("status", "Online")
                    .put("provider", provider).put("imageUrl", imageUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject container(long id, String status, String location) {
        try {
            return new JSONObject().put("id", id).put("ownerUsername", HOST_OWNER).put("status", status)
                    .put("cpu", "8 cores").put("gpu", "GPU " + id).put("location", location);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean emailTaken(String email, User except) {
        for (User user : users.values()) {
            if (user != except && user.email.equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /** Lower-case hex, so that no secret holds a message word such as ACK, HP or BR. */
    String newSecret() {
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        return HexFormat.of().formatHex(secret);
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "ERROR").put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
