/*
 * Stand-in for the billing web server the app talks to, which no registry serves. Written from the
 * app's calls alone: it keeps its accounts in memory and computes every answer from them. New
 * accounts start with no credit; only a caller's own addCredit gives some. See README.md.
 *
 * Run on its own: java -cp target/classes billing.BillingServer PORT
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingServer implements HttpHandler {
    private static final String BASE = "/mbilling/index.php";
    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";

    /** One customer account. */
    private static class Account {
        final String password;
        final String email;
        BigDecimal credit = BigDecimal.ZERO;

        Account(String password, String email) {
            this.password = password;
            this.email = email;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<String[]> callbacks = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final String currency = "USD";
    private boolean buyCreditOffered = true;
    private boolean callbackOffered = true;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new BillingServer().start(port);
        System.out.println("Billing server stand-in listening on port " + port);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BASE, this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether the server offers buying credit (?paypal) and callback (?callback). */
    public synchronized void setOffers(boolean buyCredit, boolean callback) {
        buyCreditOffered = buyCredit;
        callbackOffered = callback;
    }

    public synchronized void addCredit(String user, BigDecimal amount) {
        Account account = accounts.get(user);
        account.credit = account.credit.add(amount);
    }

    /** The callback requests taken: user, your number, destination. */
    public synchronized List<String[]> getCallbacks() {
        return new ArrayList<>(callbacks);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String answer;
        if (path.equals(BASE) && query.containsKey("paypal")) {
            answer = offered(true);
        } else if (path.equals(BASE) && query.containsKey("callback")) {
            answer = offered(false);
        } else if (path.startsWith(BASE + "/mBillingSoftphone/read")) {
            answer = credit(query.get("l"));
        } else if (path.startsWith(BASE + "/call0800Web/callback")) {
            answer = callback(query.get("l"));
        } else if (path.startsWith(BASE + "/joomla/signup")) {
            answer = signUp(query.get("email"), query.get("firstname"), query.get("city"), query.get("phone"));
        } else {
            answer = "Not found";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer.equals("Not found") ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String offered(boolean buyCredit) {
        return (buyCredit ? buyCreditOffered : callbackOffered) ? "1" : "0";
    }

    /** The account of "USER|MD5 of the password|...", or null when either does not match. */
    private Account authenticate(String[] parts) {
        Account account = parts.length < 2 ? null : accounts.get(parts[0]);
        if (account == null || !md5(account.password).equalsIgnoreCase(parts[1])) {
            return null;
        }
        return account;
    }

    private synchronized String credit(String l) {
        Account account = authenticate(String.valueOf(l).split("\\|"));
        if (account == null) {
            return "Error: invalid user or password";
        }
        return "Array\n(\n    [credit] => " + account.credit.setScale(2, RoundingMode.HALF_UP) + "\n    [currency] => " + currency + "\n)\n";
    }

    private synchronized String callback(String l) {
        String[] parts = String.valueOf(l).split("\\|", 4);
        if (authenticate(parts) == null) {
            return "Error: invalid user or password";
        }
        if (parts.length < 4 || parts[2].trim().isEmpty() || parts[3].trim().isEmpty()) {
            return "Error: your number and the destination are needed";
        }
        callbacks.add(new String[] {parts[0], parts[2], parts[3]});
        return "Callback requested: " + parts[2] + " will be called and joined to " + parts[3];
    }

    /** Opens an account with a new user name and password: "Success:USER:PASSWORD". */
    public synchronized String signUp(String email, String firstName, String city, String phone) {
        if (email == null || email.isEmpty() || firstName == null || firstName.isEmpty()) {
            return "Error: name and email are needed";
        }
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return "Error: the email " + email + " is already signed up";
            }
        }
        String user = String.valueOf(100000 + accounts.size() + 1);
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        accounts.put(user, new Account(password.toString(), email));
        return "Success:" + user + ":" + password;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
