/*
 * Stand-in for the app's members API server. The real server can't be had, so this small HTTP
 * server answers the calls the app makes (see the app's apis/* classes) with real work: shower
 * facts from showers.csv beside it, the moon computed from the date, users, fireball reports and
 * observing sessions kept in memory.
 */
package org.dalvavia.orion.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.MonthDay;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves everything under {@link #CONTEXT}: form parameters (body or query) in, JSON out with
 * {@code status} (1 or 0), {@code errors}, {@code input} (what the call used) and {@code result}.
 * Dates in answers are "yyyy-MM-dd". App-level errors answer HTTP 200 with status 0, except an
 * unknown path or shower, which answer 404 (still with a status 0 body).
 */
public class MembersApiServer {
    public static final String CONTEXT = "/members/app";
    /** Mean synodic month in days. */
    public static final double SYNODIC_MONTH = 29.530588853;
    /** A known new moon: 2000-01-06 18:14 UTC. */
    private static final Instant KNOWN_NEW_MOON = Instant.parse("2000-01-06T18:14:00Z");
    private static final DateTimeFormatter INPUT_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String[] REPORT_DATE_FIELDS = {"report_date_local", "report_date_utc"};

    private final HttpServer server;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final List<Shower> showers = loadShowers();
    private volatile Clock clock;

    private final List<User> users = new ArrayList<>();
    private final Map<String, JsonObject> reports = new LinkedHashMap<>();
    private final List<JsonObject> sessions = new ArrayList<>();

    /** One shower from showers.csv. */
    private static class Shower {
        int id, showerClass;
        String name, zhr, parent, description;
        MonthDay start, end, peak;
        double velocityKm, ra, dec;
    }

    /** A shower's dates in one calendar year (the year of its peak). */
    private static class Occurrence {
        Shower shower;
        LocalDate start, end, peak;
    }

    private static class User {
        int id;
        String name, email, passwordSha, city, state, zip, country;
    }

    /** An answer: HTTP code and JSON body. */
    private static class Reply {
        int code = 200;
        JsonObject body = new JsonObject();
        JsonObject input = new JsonObject();

        Reply() {
            body.addProperty("status", 1);
            body.add("errors", new JsonArray());
            body.add("input", input);
        }

        Reply result(JsonElement result) {
            body.add("result", result);
            return this;
        }

        Reply fail(int httpCode, String... errors) {
            code = httpCode;
            body.addProperty("status", 0);
            JsonArray list = new JsonArray();
            for (String error : errors) {
                list.add(error);
            }
            body.add("errors", list);
            return this;
        }
    }

    public MembersApiServer(int port) throws IOException {
        this(port, Clock.systemDefaultZone());
    }

    public MembersApiServer(int port, Clock clock) throws IOException {
        this.clock = clock;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONTEXT, this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL the app's API URL setting takes, e.g. http://127.0.0.1:8080/members/app. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + CONTEXT;
    }

    public void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Fixes "now" at the start of the given day in the system time zone. */
    public void setToday(LocalDate today) {
        ZoneId zone = ZoneId.systemDefault();
        clock = Clock.fixed(today.atStartOfDay(zone).toInstant(), zone);
    }

    /** Copies of the stored fireball reports, oldest first, each with its "ams_app_id" key. */
    public synchronized List<JsonObject> getFireballReports() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject report : reports.values()) {
            list.add(report.deepCopy());
        }
        return list;
    }

    /** Copies of the stored observing sessions, oldest first. */
    public synchronized List<JsonObject> getObservingSessions() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject session : sessions) {
            list.add(session.deepCopy());
        }
        return list;
    }

    /** Registers a user as /user/register does; returns the new user id. */
    public synchronized int addUser(String name, String email, String password) {
        return createUser(name, email, password, "", "", "", "US").id;
    }

    /** Stores a fireball report as /fireball/create_report does; returns its key. */
    public synchronized String addFireballReport(String json) {
        return storeReport(JsonParser.parseString(json).getAsJsonObject());
    }

    public static void main(String[] args) throws IOException {
        MembersApiServer server = new MembersApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println(server.getBaseUrl());
    }

    // Request handling

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            try (InputStream in = exchange.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
            }
            String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
            List<String> parts = new ArrayList<>();
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
            reply = route(parts, params);
        } catch (RuntimeException e) {
            reply = new Reply().fail(500, "Server error: " + e);
        }
        byte[] bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private Reply route(List<String> parts, Map<String, String> params) {
        String call = String.join("/", parts.subList(0, Math.min(2, parts.size())));
        List<String> args = parts.subList(Math.min(2, parts.size()), parts.size());
        switch (call) {
            case "dashboard": return dashboard();
            case "showers/calendar": return calendar(args, params);
            case "showers/details": return details(args);
            case "user/register": return register(params);
            case "user/login": return login(params);
            case "fireball/create_report": return createReport(params);
            case "fireball/get_report_key": return getReportKey(params);
            case "fireball/update_report": return updateReport(params);
            case "meteor_reporting/add_meteor": return addMeteor(params);
            case "moon/phase": return moonPhase();
            default: return new Reply().fail(404, "Unknown API call: /" + String.join("/", parts));
        }
    }

    // Showers and moon

    private Reply dashboard() {
        LocalDateTime now = LocalDateTime.now(clock);
        LocalDate today = now.toLocalDate();
        Reply reply = new Reply();
        reply.input.addProperty("date", now.format(INPUT_DATE));

        List<Occurrence> active = new ArrayList<>();
        Occurrence next = null, nextMajor = null;
        for (Shower shower : showers) {
            for (int year = today.getYear() - 1; year <= today.getYear() + 1; year++) {
                Occurrence o = occurrence(shower, year);
                if (!today.isBefore(o.start) && !today.isAfter(o.end)) {
                    active.add(o);
                }
                if (!o.peak.isBefore(today)) {
                    if (next == null || o.peak.isBefore(next.peak)) {
                        next = o;
                    }
                    if (shower.showerClass == 1 && (nextMajor == null || o.peak.isBefore(nextMajor.peak))) {
                        nextMajor = o;
                    }
                }
            }
        }
        active.sort(Comparator.comparing((Occurrence o) -> o.start));

        JsonObject result = new JsonObject();
        result.add("current_moon", moon(clock.instant()));
        JsonArray current = new JsonArray();
        for (Occurrence o : active) {
            current.add(showerJson(o, today));
        }
        result.add("current_showers", current);
        result.add("next_shower", showerJson(next, today));
        result.add("next_major_shower", showerJson(nextMajor, today));
        return reply.result(result);
    }

    private Reply calendar(List<String> args, Map<String, String> params) {
        LocalDate today = LocalDate.now(clock);
        Reply reply = new Reply();
        int year, showerClass;
        try {
            year = args.size() > 0 ? Integer.parseInt(args.get(0)) : today.getYear();
            showerClass = args.size() > 1 ? Integer.parseInt(args.get(1)) : 0;
        } catch (NumberFormatException e) {
            return reply.fail(200, "Year and class must be numbers.");
        }
        String sort = params.getOrDefault("sort", "start_date");
        String sortDir = params.getOrDefault("sort_dir", "asc");
        reply.input.addProperty("year", String.valueOf(year));
        reply.input.addProperty("class", String.valueOf(showerClass));
        reply.input.addProperty("sort", sort);
        reply.input.addProperty("sort_dir", sortDir);

        Comparator<Occurrence> order;
        switch (sort) {
            case "start_date": order = Comparator.comparing((Occurrence o) -> o.start); break;
            case "end_date": order = Comparator.comparing((Occurrence o) -> o.end); break;
            case "peak_date": order = Comparator.comparing((Occurrence o) -> o.peak); break;
            default: return reply.fail(200, "Unknown sort: " + sort + " (start_date, end_date or peak_date).");
        }
        if (sortDir.equals("desc")) {
            order = order.reversed();
        } else if (!sortDir.equals("asc")) {
            return reply.fail(200, "Unknown sort direction: " + sortDir + " (asc or desc).");
        }

        List<Occurrence> list = new ArrayList<>();
        for (Shower shower : showers) {
            if (showerClass == 0 || shower.showerClass == showerClass) {
                list.add(occurrence(shower, year));
            }
        }
        list.sort(order);
        JsonArray result = new JsonArray();
        for (Occurrence o : list) {
            result.add(showerJson(o, today));
        }
        return reply.result(result);
    }

    private Reply details(List<String> args) {
        LocalDate today = LocalDate.now(clock);
        Reply reply = new Reply();
        Shower shower = null;
        int year;
        try {
            year = args.size() > 1 ? Integer.parseInt(args.get(1)) : today.getYear();
            int id = args.size() > 0 ? Integer.parseInt(args.get(0)) : 0;
            for (Shower s : showers) {
                if (s.id == id) {
                    shower = s;
                }
            }
        } catch (NumberFormatException e) {
            return reply.fail(404, "Unknown shower.");
        }
        reply.input.addProperty("id", args.isEmpty() ? "" : args.get(0));
        reply.input.addProperty("year", String.valueOf(year));
        if (shower == null) {
            return reply.fail(404, "Unknown shower.");
        }

        JsonObject result = showerJson(occurrence(shower, year), today);
        result.addProperty("description", shower.description);
        long raMinutes = Math.round(shower.ra / 15 * 60);
        result.addProperty("rad_ra", String.format("%dh%02dm", raMinutes / 60 % 24, raMinutes % 60));
        result.addProperty("rad_dec", shower.dec);
        result.addProperty("zhr", shower.zhr);
        result.addProperty("velocity_mi", Math.round(shower.velocityKm * 0.621371 * 10) / 10.0);
        result.addProperty("velocity_km", shower.velocityKm);
        result.addProperty("velocity_type", shower.velocityKm < 30 ? "slow" : shower.velocityKm < 55 ? "medium" : "swift");
        result.addProperty("parent_object", shower.parent);
        return reply.result(result);
    }

    private Reply moonPhase() {
        Reply reply = new Reply();
        reply.input.addProperty("date", LocalDateTime.now(clock).format(INPUT_DATE));
        JsonObject result = new JsonObject();
        result.add("moon", moon(clock.instant()));
        return reply.result(result);
    }

    /** The shower's dates for the year of its peak; a period may start or end in the next year. */
    private static Occurrence occurrence(Shower shower, int year) {
        Occurrence o = new Occurrence();
        o.shower = shower;
        o.peak = shower.peak.atYear(year);
        o.start = shower.start.atYear(shower.start.isAfter(shower.peak) ? year - 1 : year);
        o.end = shower.end.atYear(shower.end.isBefore(shower.peak) ? year + 1 : year);
        return o;
    }

    private JsonObject showerJson(Occurrence o, LocalDate today) {
        JsonObject json = new JsonObject();
        json.addProperty("shower_id", o.shower.id);
        json.addProperty("name", o.shower.name);
        json.addProperty("shower_class", o.shower.showerClass);
        json.addProperty("start_date", o.start.toString());
        json.addProperty("end_date", o.end.toString());
        json.addProperty("peak_date", o.peak.toString());
        // The moon at the midnight that ends the peak date's evening, i.e. on the peak night.
        json.add("peak_moon", moon(o.peak.plusDays(1).atStartOfDay(clock.getZone()).toInstant()));
        json.addProperty("peak_tonight", o.peak.equals(today));
        return json;
    }

    /** Age in days since the last new moon and the lit fraction, from the mean synodic month. */
    private static JsonObject moon(Instant at) {
        double days = (at.toEpochMilli() - KNOWN_NEW_MOON.toEpochMilli()) / 86400000.0;
        double age = ((days % SYNODIC_MONTH) + SYNODIC_MONTH) % SYNODIC_MONTH;
        double illumination = (1 - Math.cos(2 * Math.PI * age / SYNODIC_MONTH)) / 2;
        JsonObject json = new JsonObject();
        json.addProperty("age", Math.round(age * 100) / 100.0);
        json.addProperty("illumination", Math.round(illumination * 1000) / 1000.0);
        return json;
    }

    private static List<Shower> loadShowers() {
        List<Shower> list = new ArrayList<>();
        try (InputStream in = MembersApiServer.class.getResourceAsStream("showers.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",", 12);
                Shower s = new Shower();
                s.id = Integer.parseInt(f[0]);
                s.name = f[1];
                s.showerClass = Integer.parseInt(f[2]);
                s.start = MonthDay.parse("--" + f[3]);
                s.end = MonthDay.parse("--" + f[4]);
                s.peak = MonthDay.parse("--" + f[5]);
                s.zhr = f[6];
                s.velocityKm = Double.parseDouble(f[7]);
                s.ra = Double.parseDouble(f[8]);
                s.dec = Double.parseDouble(f[9]);
                s.parent = f[10];
                s.description = f[11];
                list.add(s);
            }
        } catch (IOException e) {
            throw new IllegalStateException("showers.csv not readable", e);
        }
        return list;
    }

    // Users

    private Reply register(Map<String, String> params) {
        Reply reply = new Reply();
        String email = params.getOrDefault("email", "").trim();
        for (String key : new String[] {"name", "email", "city", "state", "zip", "country"}) {
            reply.input.addProperty(key, params.getOrDefault(key, "").trim());
        }
        List<String> errors = missing(params, "name", "Name", "email", "Email", "password", "Password");
        if (!email.isEmpty() && findUser(email) != null) {
            errors.add("The email address " + email + " is already registered.");
        }
        if (!errors.isEmpty()) {
            return reply.fail(200, errors.toArray(new String[0]));
        }
        User user = createUser(params.get("name").trim(), email, params.get("password"), params.getOrDefault("city", "").trim(),
                params.getOrDefault("state", "").trim(), params.getOrDefault("zip", "").trim(),
                params.getOrDefault("country", "").trim());
        return reply.result(sessionJson(user));
    }

    private Reply login(Map<String, String> params) {
        Reply reply = new Reply();
        String email = params.getOrDefault("email", "").trim();
        String password = params.getOrDefault("password", "");
        reply.input.addProperty("email", email);
        List<String> errors = missing(params, "email", "Email", "password", "Password");
        if (!errors.isEmpty()) {
            return reply.fail(200, errors.toArray(new String[0]));
        }
        User user = findUser(email);
        if (user == null) {
            return reply.fail(200, "No account found for " + email + ".");
        }
        if (!user.passwordSha.equals(sha1(password))) {
            return reply.fail(200, "Wrong password.");
        }
        return reply.result(sessionJson(user));
    }

    /** "<Label> is required." for each empty param, given as key, label pairs. */
    private static List<String> missing(Map<String, String> params, String... keysAndLabels) {
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < keysAndLabels.length; i += 2) {
            if (params.getOrDefault(keysAndLabels[i], "").trim().isEmpty()) {
                errors.add(keysAndLabels[i + 1] + " is required.");
            }
        }
        return errors;
    }

    private User createUser(String name, String email, String password, String city, String state, String zip, String country) {
        User user = new User();
        user.id = users.size() + 1;
        user.name = name;
        user.email = email;
        user.passwordSha = sha1(password);
        user.city = city;
        user.state = state;
        user.zip = zip;
        user.country = country;
        users.add(user);
        return user;
    }

    private User findUser(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject sessionJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", user.id);
        json.addProperty("facebook_id", 0);
        json.addProperty("user_type", 1);
        json.addProperty("status", "active");
        json.addProperty("trusted", 0);
        json.addProperty("sha_hash", sha1(user.id + ":" + user.email + ":" + user.passwordSha));
        json.addProperty("country_code", user.country);
        return json;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Fireball reports and observing sessions

    private Reply createReport(Map<String, String> params) {
        Reply reply = new Reply();
        JsonObject report = jsonParam(params, reply, "Report");
        if (report == null) {
            return reply;
        }
        String key = storeReport(report);
        reply.input.addProperty("ams_app_id", key);
        JsonObject result = new JsonObject();
        result.addProperty("ams_app_id", key);
        return reply.result(result);
    }

    private Reply getReportKey(Map<String, String> params) {
        Reply reply = new Reply();
        String email = params.getOrDefault("email", "").trim();
        String key = params.getOrDefault("ams_app_id", "").trim().toUpperCase();
        reply.input.addProperty("email", email);
        reply.input.addProperty("ams_app_id", key);
        List<String> errors = missing(params, "email", "Email", "ams_app_id", "Access code");
        if (!errors.isEmpty()) {
            return reply.fail(200, errors.toArray(new String[0]));
        }
        JsonObject report = reports.get(key);
        if (report == null || !report.has("email") || !report.get("email").getAsString().equalsIgnoreCase(email)) {
            return reply.fail(200, "No report found for that email address and access code.");
        }
        return reply.result(report.deepCopy());
    }

    private Reply updateReport(Map<String, String> params) {
        Reply reply = new Reply();
        JsonObject update = jsonParam(params, reply, "Report");
        if (update == null) {
            return reply;
        }
        String key = update.has("ams_app_id") && update.get("ams_app_id").isJsonPrimitive()
                ? update.get("ams_app_id").getAsString().trim().toUpperCase() : "";
        reply.input.addProperty("ams_app_id", key);
        JsonObject report = reports.get(key);
        if (report == null) {
            return reply.fail(200, key.isEmpty() ? "Access code is required." : "Unknown report key: " + key + ".");
        }
        for (Map.Entry<String, JsonElement> field : update.entrySet()) {
            report.add(field.getKey(), field.getValue());
        }
        report.addProperty("ams_app_id", key);
        normalizeDates(report);
        return reply;
    }

    private Reply addMeteor(Map<String, String> params) {
        Reply reply = new Reply();
        JsonObject session = jsonParam(params, reply, "Session");
        if (session == null) {
            return reply;
        }
        sessions.add(session);
        JsonObject result = new JsonObject();
        result.addProperty("session_id", sessions.size());
        return reply.result(result);
    }

    /** The "json" param as an object, or null with the reply set to fail. */
    private static JsonObject jsonParam(Map<String, String> params, Reply reply, String what) {
        try {
            JsonElement json = JsonParser.parseString(params.getOrDefault("json", ""));
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            reply.fail(200, what + " data is not valid JSON.");
            return null;
        }
        reply.fail(200, what + " data is required.");
        return null;
    }

    private String storeReport(JsonObject report) {
        String key;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                sb.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
            }
            key = sb.toString();
        } while (reports.containsKey(key));
        JsonObject stored = report.deepCopy();
        stored.addProperty("ams_app_id", key);
        normalizeDates(stored);
        reports.put(key, stored);
        return key;
    }

    /**
     * The app sends reports with a plain Gson, whose dates read like "Aug 12, 2015, 9:00:00 PM";
     * they are kept as "yyyy-MM-dd", the only form the app reads back. Unreadable ones are dropped.
     */
    private void normalizeDates(JsonObject report) {
        for (String field : REPORT_DATE_FIELDS) {
            JsonElement value = report.get(field);
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            try {
                LocalDate.parse(value.getAsString());
            } catch (RuntimeException notIso) {
                try {
                    Date date = new Gson().fromJson(value, Date.class);
                    report.add(field, new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd").format(date)));
                } catch (RuntimeException e) {
                    report.remove(field);
                }
            }
        }
    }
}
