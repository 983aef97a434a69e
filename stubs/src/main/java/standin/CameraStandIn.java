// Stand-in for the IP camera (HTTP CGI API) used by the phone app's tests and by hand.
// It speaks either the newer CGIProxy API (series 9) or the older CGI API (series 8), listens on
// 127.0.0.1 only, keeps a small state (motion alarm, infrared LED, pan/tilt, presets, motion
// detection config) and computes every answer from the request and that state. Snapshots are
// JPEGs drawn from the state with plain shapes (no text, so no fonts are needed).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraStandIn {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private static final String CGI_PATH = "/cgi-bin/CGIProxy.fcgi";
    private static final Set<String> SERIES8_PATHS =
            Set.of("/get_params.cgi", "/set_alarm.cgi", "/decoder_control.cgi", "/snapshot.cgi");
    private static final List<String> PRESETS_9 = List.of("Door", "Garden gate", "Street");

    private final int requestedPort;
    private final String user;
    private final String password;
    private final int series;
    private final String name;
    private boolean older;
    private HttpServer server;
    private ExecutorService executor;

    // kept state, guarded by "this"
    private boolean alarm;
    private boolean ir;
    private String motion = "stop";
    private int pan;
    private int tilt;
    private String preset = "";
    private final Map<String, String> configV0 = defaultConfig(false);
    private final Map<String, String> configV2 = defaultConfig(true);
    private final int[][] presets8 = {{10, 5}, {20, 10}, {30, 15}, {40, 20}}; // pan/tilt of presets 1-4
    private final List<String> commands = new ArrayList<>();

    public CameraStandIn(int port, String user, String password, int series, String name) {
        if (series != 8 && series != 9) throw new IllegalArgumentException("series must be 8 or 9");
        this.requestedPort = port;
        this.user = user;
        this.password = password;
        this.series = series;
        this.name = name;
    }

    /** Series 9 only: answers getMotionDetectConfig1 / setMotionDetectConfig1 with result -3. */
    public synchronized CameraStandIn olderMotionApi() {
        if (series != 9) throw new IllegalStateException("olderMotionApi is for series 9 only");
        older = true;
        return this;
    }

    public CameraStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: CameraStandIn port user password series(8|9) name [older]");
            System.exit(2);
        }
        CameraStandIn cam = new CameraStandIn(Integer.parseInt(args[0]), args[1], args[2],
                Integer.parseInt(args[3]), args[4]);
        if (args.length > 5 && args[5].equals("older")) cam.olderMotionApi();
        cam.start();
        System.out.println("camera stand-in on 127.0.0.1:" + cam.port());
        System.out.flush();
        Thread.currentThread().join(); // runs until killed
    }

    // ---- state read by tests ----
    public synchronized boolean alarmOn() { return alarm; }
    public synchronized boolean irOn() { return ir; }
    public synchronized String motion() { return motion; }
    public synchronized int pan() { return pan; }
    public synchronized int tilt() { return tilt; }
    public synchronized String preset() { return preset; }
    public synchronized Map<String, String> motionConfig() { return new LinkedHashMap<>(older ? configV0 : configV2); }
    public synchronized List<String> commands() { return List.copyOf(commands); }

    // ---- request handling ----
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            if (series == 9 && path.equals(CGI_PATH)) handle9(ex, q);
            else if (series == 8 && SERIES8_PATHS.contains(path)) handle8(ex, path.substring(1), q);
            else send(ex, 404, "text/plain", "not found\n");
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "error: " + e + "\n");
        } finally {
            ex.close();
        }
    }

    private void handle9(HttpExchange ex, Map<String, String> q) throws IOException {
        if (!user.equals(q.get("usr")) || !password.equals(q.get("pwd"))) {
            sendXml(ex, result(-2));
            return;
        }
        String cmd = q.getOrDefault("cmd", "");
        record(cmd);
        if (cmd.equals("snapPicture2")) send(ex, 200, "image/jpeg", snapshot());
        else sendXml(ex, answer9(cmd, q));
    }

    private synchronized Map<String, String> answer9(String cmd, Map<String, String> q) {
        Map<String, String> r = result(0);
        switch (cmd) {
            case "getDevInfo" -> {
                ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
                // Product name, firmware and hardware versions are fixed and the time zone is
                // always 0; a real camera reports its own.
                put(r, "productName", "StandInCam9", "serialNo", "SN" + id(), "devName", name, "mac", id(),
                        "year", "" + now.getYear(), "mon", "" + now.getMonthValue(), "day", "" + now.getDayOfMonth(),
                        "hour", "" + now.getHour(), "min", "" + now.getMinute(), "sec", "" + now.getSecond(),
                        "timeZone", "0", "firmwareVer", "1.11.1.8", "hardwareVer", "1.5.2.11");
            }
            case "getMotionDetectConfig" -> r.putAll(configV0);
            case "getMotionDetectConfig1" -> {
                if (older) return result(-3);
                r.putAll(configV2);
            }
            case "setMotionDetectConfig" -> {
                if (!setConfig(configV0, q)) return result(-1);
            }
            case "setMotionDetectConfig1" -> {
                if (older) return result(-3);
                if (!setConfig(configV2, q)) return result(-1);
            }
            // Only the alarm and infrared LED follow the kept state; the rest is fixed, unlike a
            // real camera's live values.
            case "getDevState" -> put(r, "IOState", "0", "motionDetectAlarm", alarm ? "1" : "0", "soundAlarm", "0",
                    "sdState", "0", "sdFreeSpace", "0k", "sdTotalSpace", "0k", "ntpState", "1",
                    "isWifiConnected", "0", "infraLedState", ir ? "1" : "0", "record", "0");
            case "openInfraLed", "closeInfraLed" -> {
                ir = cmd.equals("openInfraLed");
                r.put("ctrlResult", "0");
            }
            case "ptzMoveLeft" -> move("left");
            case "ptzMoveRight" -> move("right");
            case "ptzMoveUp" -> move("up");
            case "ptzMoveDown" -> move("down");
            case "ptzStopRun" -> motion = "stop";
            case "getPTZPresetPointList" -> {
                r.put("cnt", String.valueOf(PRESETS_9.size()));
                for (int i = 0; i < PRESETS_9.size(); i++) r.put("point" + i, PRESETS_9.get(i));
            }
            case "ptzGotoPresetPoint" -> {
                int i = PRESETS_9.indexOf(q.getOrDefault("name", ""));
                if (i < 0) return result(-1);
                // Series 9 presets are three fixed names at fixed spots, e.g. "Street" goes to pan
                // 30, tilt 15; a real camera keeps the presets its user saved.
                goTo(PRESETS_9.get(i), 10 * (i + 1), 5 * (i + 1));
            }
            default -> {
                return result(-1);
            }
        }
        return r;
    }

    private void handle8(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (!authorized8(ex, q)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ipcamera\"");
            send(ex, 401, "text/plain", "401 Unauthorized\n");
            return;
        }
        String command = q.get("command");
        record(path.equals("decoder_control.cgi") && command != null ? path + "?command=" + command : path);
        switch (path) {
            case "get_params.cgi" -> send(ex, 200, "text/plain", params());
            case "set_alarm.cgi" -> {
                String armed = q.get("motion_armed");
                if (armed != null) setAlarm(armed.equals("1"));
                send(ex, 200, "text/plain", "ok.\n");
            }
            case "decoder_control.cgi" -> {
                decoder(command == null ? -1 : parseInt(command));
                send(ex, 200, "text/plain", "ok.\n");
            }
            default -> send(ex, 200, "image/jpeg", snapshot()); // snapshot.cgi
        }
    }

    private boolean authorized8(HttpExchange ex, Map<String, String> q) {
        String u = q.containsKey("user") ? q.get("user") : q.get("usr");
        if (user.equals(u) && password.equals(q.get("pwd"))) return true;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return pair.equals(user + ":" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private synchronized void decoder(int c) {
        switch (c) {
            case 0 -> move("up");
            case 2 -> move("down");
            case 4 -> move("left");
            case 6 -> move("right");
            case 1, 3, 5, 7 -> motion = "stop";
            case 30, 32, 34, 36 -> presets8[(c - 30) / 2] = new int[]{pan, tilt};
            case 31, 33, 35, 37 -> {
                int i = (c - 31) / 2;
                goTo(String.valueOf(i + 1), presets8[i][0], presets8[i][1]);
            }
            case 94 -> ir = false;
            case 95 -> ir = true;
            default -> { } // unknown commands are accepted and ignored, like the real one
        }
    }

    private synchronized String params() {
        // Versions and every setting but the motion alarm are fixed here; a real camera reports
        // its own values.
        return "var id='" + id() + "';\n"
                + "var sys_ver='11.37.2.65';\n"
                + "var app_ver='2.4.10.10';\n"
                + "var alias='" + name + "';\n"
                + "var now=" + System.currentTimeMillis() / 1000 + ";\n"
                + "var tz=0;\n"
                + "var alarm_motion_armed=" + (alarm ? 1 : 0) + ";\n"
                + "var alarm_motion_sensitivity=5;\n"
                + "var alarm_input_armed=0;\n"
                + "var alarm_ioin_level=1;\n"
                + "var alarm_iolinkage=0;\n"
                + "var alarm_preset=0;\n"
                + "var alarm_mail=0;\n"
                + "var alarm_upload_interval=0;\n";
    }

    // ---- state changes (callers hold the lock) ----
    private void move(String direction) {
        // Each command moves pan or tilt by one step at once; a real camera keeps turning until a
        // stop command.
        motion = direction;
        switch (direction) {
            case "left" -> pan--;
            case "right" -> pan++;
            case "up" -> tilt++;
            default -> tilt--;
        }
    }

    private void goTo(String presetName, int newPan, int newTilt) {
        preset = presetName;
        pan = newPan;
        tilt = newTilt;
        motion = "stop";
    }

    private synchronized void setAlarm(boolean on) {
        alarm = on;
        configV0.put("isEnable", on ? "1" : "0");
        configV2.put("isEnable", on ? "1" : "0");
    }

    /** Like the real one, a set command must give every field of the config; else nothing changes. */
    private boolean setConfig(Map<String, String> config, Map<String, String> q) {
        if (!q.keySet().containsAll(config.keySet())) return false;
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (config.containsKey(e.getKey()) && !e.getValue().isEmpty()) config.put(e.getKey(), e.getValue());
        }
        setAlarm(!q.get("isEnable").equals("0"));
        return true;
    }

    private static Map<String, String> defaultConfig(boolean v2) {
        Map<String, String> c = new LinkedHashMap<>();
        c.put("isEnable", "0");
        c.put("linkage", "0");
        c.put("snapInterval", "2");
        if (!v2) c.put("sensitivity", "1");
        c.put("triggerInterval", "0");
        if (v2) {
            c.put("isMovAlarmEnable", "1");
            c.put("isPirAlarmEnable", "0");
        }
        for (int i = 0; i < 7; i++) c.put("schedule" + i, "0");
        for (int i = 0; i < 10; i++) c.put("area" + i, "0");
        return c;
    }

    private synchronized void record(String command) {
        commands.add(command);
    }

    // ---- snapshot ----
    private synchronized byte[] snapshot() throws IOException {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(ir ? new Color(64, 64, 64) : new Color(173, 216, 230));
        g.fillRect(0, 0, 640, 360);
        g.setColor(alarm ? Color.RED : Color.ORANGE);
        g.fillRect(clamp(300 + 8 * pan, 0, 600), clamp(160 - 8 * tilt, 0, 300), 40, 40);
        int index = preset.isEmpty() ? 0 : series == 9 ? PRESETS_9.indexOf(preset) + 1 : parseInt(preset);
        g.setColor(Color.GREEN);
        g.fillRect(0, 340, Math.min(640, 120 * index), 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---- helpers ----
    private String id() {
        // Serial number and mac come from the name's hash, so one name always gives the same id; a
        // real camera uses its hardware address.
        return String.format("%012X", (name.hashCode() & 0xFFFFFFFFL) | 0x00A0_0000_0000L);
    }

    private static void put(Map<String, String> r, String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) r.put(keysAndValues[i], keysAndValues[i + 1]);
    }

    private static Map<String, String> result(int code) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("result", String.valueOf(code));
        return r;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static void sendXml(HttpExchange ex, Map<String, String> fields) throws IOException {
        StringBuilder b = new StringBuilder("<CGI_Result>\n");
        fields.forEach((k, v) -> b.append('<').append(k).append('>')
                .append(v.replace("<", "").replace(">", ""))
                .append("</").append(k).append(">\n"));
        send(ex, 200, "text/plain", b.append("</CGI_Result>\n").toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
