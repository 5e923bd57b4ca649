// Stand-in for the score portal servers scores.example, mobile.portal.example and app.example,
// which can't be had here. It serves them on 127.0.0.1 for the app, which reaches it as its
// HTTP proxy: request lines carry absolute URLs, and every host is answered by path alone.
// It never contacts any other host. All answers are computed from the data file, re-read on
// every request.  Run: java stubs/ScoreServer.java PORT [DATAFILE]  (default stubs/matches.txt)

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

public class ScoreServer {
    static { System.setProperty("java.awt.headless", "true"); } // the PNGs are drawn off-screen

    private static final String BASE = "/cricket/ci/m/";
    private static final String HTML = "text/html; charset=utf-8";

    private final HttpServer server;
    private final Path dataFile;
    private final SecureRandom random = new SecureRandom();

    /** One delivery: "ball MATCH INNINGS OVER.BALL RESULT COMMENTARY". */
    static class Ball {
        int num, innings, over, ball, runs;
        boolean out;
        String comm;
    }

    /** One match: "match ID | TEAM1 | TEAM2 | VENUE | live|over" and its balls in file order. */
    static class Match {
        int id;
        String team1, team2, venue;
        boolean live;
        final List<Ball> balls = new ArrayList<>();

        String team(int inn) { return inn == 1 ? team1 : team2; }
        int runs(int inn) { return balls.stream().filter(b -> b.innings == inn).mapToInt(b -> b.runs).sum(); }
        int wickets(int inn) { return (int) balls.stream().filter(b -> b.innings == inn && b.out).count(); }
        /** Every ball in the file is a legal delivery (the format has no extras). */
        int legal(int inn) { return (int) balls.stream().filter(b -> b.innings == inn).count(); }
        String overs(int inn) { return legal(inn) / 6 + "." + legal(inn) % 6; }
        String score(int inn) { return runs(inn) + "/" + wickets(inn); }
    }

    public ScoreServer(int port, String dataFile) throws IOException {
        this.dataFile = Path.of(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int getPort() { return server.getAddress().getPort(); }
    public void start() { server.start(); }
    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/ScoreServer.java PORT [DATAFILE]");
            System.exit(2);
        }
        ScoreServer s = new ScoreServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/matches.txt");
        s.start();
        System.out.println("ScoreServer listening on 127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getRequestBody().readAllBytes(); // a POST body is read and ignored
            String path = ex.getRequestURI().getPath(); // same for "http://host/path" and "/path"
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (q.getOrDefault("k", "").isEmpty()) {
                ex.getResponseHeaders().set("token", String.format("t%08x", random.nextInt()));
            }
            try {
                route(ex, path == null ? "" : path, q);
            } catch (RuntimeException | IOException e) { // e.g. a bad line in the data file
                text(ex, 500, "Server error: " + e.getMessage());
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case BASE + "home":
                ex.getResponseHeaders().set("x-change-splash", "http://scores.example" + BASE + "splash.png");
                page(ex, home(load()));
                return;
            case BASE + "splash.png":
            case BASE + "logo.png":
                send(ex, 200, "image/png", png(path.endsWith("splash.png")));
                return;
            case BASE + "setup":
                page(ex, "<font color=\"#003366\">Settings</font><br>"
                        + "<form action=\"app:setup\" method=\"post\">Time zone offset:<br>"
                        + "<input type=\"text\" name=\"tzoffset\" value=\"" + esc(q.getOrDefault("_tz", "")) + "\"><br>"
                        + "<input type=\"submit\" value=\"Save\"></form>");
                return;
            case BASE + "scores": {
                Match m = load().get(number(q.get("id")));
                if (m == null) break;
                page(ex, scorecard(m));
                return;
            }
            case BASE + "comm": {
                String[] v = q.getOrDefault("m", "").split(",");
                Match m = load().get(number(v[0]));
                if (m == null) break;
                int max = v.length > 1 && number(v[1]) != null ? number(v[1]) : 0;
                send(ex, 200, "application/binary", feed(m, max));
                return;
            }
        }
        text(ex, 404, "Not found: " + path);
    }

    private Map<Integer, Match> load() throws IOException {
        Map<Integer, Match> matches = new LinkedHashMap<>();
        List<String> lines = Files.readAllLines(dataFile, UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                if (line.startsWith("match ")) {
                    String[] f = line.substring(6).split("\\|");
                    Match m = new Match();
                    m.id = Integer.parseInt(f[0].trim());
                    m.team1 = f[1].trim(); m.team2 = f[2].trim(); m.venue = f[3].trim();
                    m.live = f[4].trim().equalsIgnoreCase("live");
                    matches.put(m.id, m);
                } else if (line.startsWith("ball ")) {
                    String[] f = line.split("\\s+", 6);
                    Match m = matches.get(Integer.parseInt(f[1]));
                    if (m == null) throw new IllegalArgumentException("no such match " + f[1]);
                    Ball b = new Ball();
                    b.innings = Integer.parseInt(f[2]);
                    String[] ob = f[3].split("\\.");
                    b.over = Integer.parseInt(ob[0]); b.ball = Integer.parseInt(ob[1]);
                    b.out = f[4].equalsIgnoreCase("W");
                    b.runs = b.out ? 0 : Integer.parseInt(f[4]);
                    if (b.runs < 0 || b.runs > 6 || b.innings < 1 || b.innings > 2) throw new IllegalArgumentException("bad ball");
                    b.comm = f.length > 5 ? f[5] : "";
                    b.num = m.balls.size() + 1; // the ball's feed id
                    m.balls.add(b);
                } else {
                    throw new IllegalArgumentException("unknown line");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(dataFile + " line " + (i + 1) + ": " + e.getMessage(), e);
            }
        }
        return matches;
    }

    private static String home(Map<Integer, Match> matches) {
        StringBuilder h = new StringBuilder("<font color=\"#003366\">CricketCast</font><br>");
        for (Match m : matches.values()) {
            h.append("<p>").append(esc(m.team1)).append(' ').append(m.score(1)).append(" v ")
                    .append(esc(m.team2)).append(' ').append(m.score(2)).append("<br>")
                    .append(m.live ? "<font color=\"#CC0000\">LIVE</font>" : "Result").append("<br>")
                    .append("<a href=\"match:").append(m.id).append("\">Live commentary</a><br>")
                    .append("<a href=\"score:").append(m.id).append("\">Scorecard</a></p>");
        }
        return h.append("<p><a name=\"settings\"></a><a href=\"app:settings\">Settings</a></p>")
                .append("<img src=\"" + BASE + "logo.png\">").toString();
    }

    private static String scorecard(Match m) {
        StringBuilder h = new StringBuilder();
        if (m.live) h.append("<meta http-equiv=\"refresh\" content=\"30\">");
        h.append("<font color=\"#003366\">").append(esc(m.team1 + " v " + m.team2)).append("</font><br>")
                .append(esc(m.venue)).append("<p>");
        for (int inn = 1; inn <= 2; inn++) {
            h.append(esc(m.team(inn))).append(' ').append(m.legal(inn) == 0 ? "yet to bat" : m.score(inn) + " (" + m.overs(inn) + " ov)").append("<br>");
        }
        h.append("</p><p>");
        if (m.live) {
            h.append("<font color=\"#CC0000\">LIVE</font>");
        } else if (m.runs(1) == m.runs(2)) {
            h.append("Match tied");
        } else {
            h.append("Result: ").append(esc(m.team(m.runs(1) > m.runs(2) ? 1 : 2))).append(" won");
        }
        return h.append("</p><a href=\"" + BASE + "home\">Home</a> <a href=\"" + BASE + "home#settings\">Settings</a>").toString();
    }

    /** The commentary feed: magic C0 DE FA DE, then zlib-deflated DataOutputStream records. */
    private static byte[] feed(Match m, int max) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[] {(byte) 0xC0, (byte) 0xDE, (byte) 0xFA, (byte) 0xDE});
        DataOutputStream d = new DataOutputStream(new DeflaterOutputStream(bytes));
        boolean second = m.legal(2) > 0;
        record(d, 0, 10);
        string(d, m.team1); d.writeShort(m.runs(1)); d.writeShort(m.wickets(1));
        string(d, m.team2); d.writeShort(m.runs(2)); d.writeShort(m.wickets(2));
        string(d, "Overs"); d.writeShort(m.legal(second ? 2 : 1) / 6);
        string(d, second ? "Target" : "Balls"); d.writeShort(second ? m.runs(1) + 1 : m.legal(1));
        record(d, 0, 12); d.writeInt(m.live ? 30 : -1);
        if (max == 0) {
            record(d, 0, 17); block(d, m.team1 + " v " + m.team2 + " at " + m.venue);
            record(d, 0, 16); string(d, "score:" + m.id); block(d, "Full scorecard");
        }
        boolean news = false;
        for (Ball b : m.balls) {
            if (b.num <= max) continue;
            news = true;
            record(d, b.num, b.out ? 8 : b.runs);
            d.writeShort(b.over); d.writeByte(b.ball);
            string(d, b.out ? "OUT" : b.runs == 4 ? "FOUR" : b.runs == 6 ? "SIX" : b.runs == 0 ? "no run"
                    : b.runs == 1 ? "1 run" : b.runs + " runs");
            string(d, b.out ? "score:" + m.id : null);
            block(d, b.comm);
        }
        if (max == 0 || news) {
            record(d, 0, 14); string(d, m.team1 + " " + m.score(1) + " v " + m.team2 + " " + m.score(2));
            if (!m.balls.isEmpty()) { record(d, 0, 14); string(d, m.balls.get(m.balls.size() - 1).comm); }
            for (int inn = 1; inn <= 2; inn++) {
                if (m.legal(inn) == 0) continue;
                record(d, 0, 27); d.writeInt(10); d.writeInt(0x003366); // display time, text colour
                string(d, m.team(inn) + " " + m.score(inn) + " (" + m.overs(inn) + " ov)");
            }
        }
        d.close(); // finishes the deflater
        return bytes.toByteArray();
    }

    private static void record(DataOutputStream d, int id, int type) throws IOException {
        d.writeInt(id); d.writeByte(type);
    }

    /** A "string": a presence flag, then modified UTF-8 (writeUTF). */
    private static void string(DataOutputStream d, String s) throws IOException {
        d.writeBoolean(s != null);
        if (s != null) d.writeUTF(s);
    }

    /** A "block": an int length, then the UTF-8 bytes. */
    private static void block(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(UTF_8);
        d.writeInt(b.length); d.write(b);
    }

    /** Splash: 120x80 blue with a white "CricketCast"; logo: 48x16 green with a white bar. */
    private static byte[] png(boolean splash) throws IOException {
        int w = splash ? 120 : 48, h = splash ? 80 : 16;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(splash ? new Color(0x1F4FBF) : new Color(0x1F8F3F));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        if (splash) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
            String s = "CricketCast";
            g.drawString(s, (w - g.getFontMetrics().stringWidth(s)) / 2, h / 2 + g.getFontMetrics().getAscent() / 2 - 2);
        } else {
            g.fillRect(4, 6, w - 8, 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void page(HttpExchange ex, String body) throws IOException {
        send(ex, 200, HTML, ("<html><body>" + body + "</body></html>").getBytes(UTF_8));
    }

    private static void text(HttpExchange ex, int code, String message) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", message.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length); // sets Content-Length
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.putIfAbsent(URLDecoder.decode(name, UTF_8), URLDecoder.decode(value, UTF_8));
            } catch (IllegalArgumentException e) {
                q.putIfAbsent(name, value); // malformed %-escape: keep it raw
            }
        }
        return q;
    }

    private static Integer number(String s) {
        try { return Integer.valueOf(s.trim()); } catch (RuntimeException e) { return null; }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
