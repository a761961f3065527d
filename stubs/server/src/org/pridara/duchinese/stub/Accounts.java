// Part of the stand-in for the app's own servers (not the real service): devices, accounts, the
// two-way sync store, the introductory offer and the reading statistics, all kept in memory.
package org.pridara.duchinese.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

import static org.pridara.duchinese.stub.StubServer.HttpError;
import static org.pridara.duchinese.stub.StubServer.obj;

final class Accounts {
    static final class Device {
        String uuid, token, vendorId;
        long createdAt, confirmedRev;
        final ObjectNode settings = obj();
        Account account = new Account();
    }

    static final class Account {
        final String id = UUID.randomUUID().toString();
        String email, salt, hash;
        boolean newsletter;
        long rev;
        final ObjectNode settings = obj();
        /** Synced section → entry key → newest entry. */
        final Map<String, Map<String, Entry>> data = new HashMap<>();

        List<JsonNode> live(String section) {
            List<JsonNode> out = new ArrayList<>();
            data.getOrDefault(section, Map.of()).values().forEach(e -> {
                if (!e.node.path("is_deleted").asBoolean(false)) out.add(e.node);
            });
            return out;
        }
    }

    static final class Entry {
        JsonNode node;
        long changedAt, rev;
    }

    /** The synced sections and the fields that identify one entry (the first present of each group). */
    private static final Map<String, String[][]> KEYS = new LinkedHashMap<>();
    static {
        KEYS.put("favorites", new String[][] {{"document_type"}, {"document_id"}});
        KEYS.put("read_documents", new String[][] {{"document_id", "identifier", "id"}});
        KEYS.put("words", new String[][] {{"uuid"}});
        KEYS.put("ratings", new String[][] {{"document_type", "type"}, {"document_id", "identifier", "id"}});
        KEYS.put("reading_sessions", new String[][] {{"uuid"}});
        KEYS.put("preferences", new String[][] {{"key"}});
        KEYS.put("study_sessions", new String[][] {{"document_type"}, {"document_id"}});
        KEYS.put("weekly_reading_achievements", new String[][] {{"week_start_date"}});
    }
    private static final long HOUR = 3_600_000L;

    private final Map<String, Device> devices = new HashMap<>();
    /** Vendor id → when the stand-in first saw it (a registration or an offer request). */
    private final Map<String, Long> firstSeen = new HashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>();
    private final Catalog catalog;
    private final SecureRandom random = new SecureRandom();

    Accounts(Catalog catalog) {
        this.catalog = catalog;
    }

    // region Devices

    synchronized JsonNode newDevice(String vendorId) {
        Device d = new Device();
        d.uuid = UUID.randomUUID().toString();
        d.token = randomHex(24);
        d.vendorId = vendorId;
        d.createdAt = System.currentTimeMillis();
        firstSeen.putIfAbsent(vendorId, d.createdAt);
        devices.put(d.uuid, d);
        return obj().put("uuid", d.uuid).put("token", d.token);
    }

    /** The device whose uuid and token the request carries; 401 when they are unknown. */
    synchronized Device device(StubServer.Req r) {
        Device d = r.uuid() == null ? null : devices.get(r.uuid());
        if (d == null || !d.token.equals(r.token())) throw HttpError.of(401, "Unknown device credentials.");
        return d;
    }

    private Account accountOrNull(StubServer.Req r) {
        Device d = r.uuid() == null ? null : devices.get(r.uuid());
        return d != null && d.token.equals(r.token()) ? d.account : null;
    }

    synchronized JsonNode updateDevice(StubServer.Req r) {
        Device d = device(r);
        r.body.path("user").fields().forEachRemaining(f -> {
            if (!f.getKey().equals("uuid") && !f.getKey().equals("token")) {
                d.settings.set(f.getKey(), f.getValue());
                d.account.settings.set(f.getKey(), f.getValue());
            }
        });
        String gcm = r.body.path("gcm_token").path("token").asText(null);
        if (gcm != null) d.settings.put("gcm_token", gcm);
        return obj().put("status", "ok").put("uuid", d.uuid);
    }

    /**
     * The offer runs for 72 hours from the first time the stand-in saw this vendor id (a new
     * install asks for the offer before it registers): 50% off in the first day, 30% after, then none.
     */
    synchronized JsonNode introductoryOffer(String vendorId) {
        long first = vendorId == null ? -1 : firstSeen.computeIfAbsent(vendorId, v -> System.currentTimeMillis());
        long age = System.currentTimeMillis() - first;
        boolean open = first >= 0 && age < 72 * HOUR;
        return obj().put("offer_id", "du.subscription/p1y/introprice").put("offer_type", open ? "discount" : "none")
                .put("offer_percentage", !open ? 0 : age < 24 * HOUR ? 50 : 30)
                .put("remaining_time", open ? (72 * HOUR - age) / 1000 : 0).put("should_show", open);
    }

    // endregion

    // region Users

    synchronized JsonNode signUp(StubServer.Req r) {
        Device d = device(r);
        JsonNode u = r.body.path("user");
        String email = u.path("email").asText("").trim(), password = u.path("password").asText("");
        ObjectNode errors = obj();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.putArray("email").add("is invalid");
        else if (byEmail.containsKey(email.toLowerCase(Locale.ROOT))) errors.putArray("email").add("has already been taken");
        if (password.length() < 6) errors.putArray("password").add("is too short (minimum is 6 characters)");
        if (errors.size() > 0) throw new HttpError(422, obj().set("errors", errors));
        // The device's data so far becomes the new user's; a signed-in device starts a fresh account.
        Account a = d.account;
        if (a.email != null) {
            a = d.account = new Account();
            a.settings.setAll(d.settings);
            d.confirmedRev = 0;
        }
        a.email = email;
        a.salt = randomHex(8);
        a.hash = hash(a.salt, password);
        a.newsletter = u.path("newsletter_enabled").asBoolean(false);
        byEmail.put(email.toLowerCase(Locale.ROOT), a);
        return userJson(a);
    }

    synchronized JsonNode signIn(StubServer.Req r) {
        Device d = device(r);
        JsonNode u = r.body.path("user");
        Account a = byEmail.get(u.path("email").asText("").trim().toLowerCase(Locale.ROOT));
        if (a == null || !a.hash.equals(hash(a.salt, u.path("password").asText("")))) {
            throw HttpError.of(401, "Invalid email or password.");
        }
        if (d.account != a) {
            d.account = a;
            d.confirmedRev = 0;
        }
        return userJson(a);
    }

    /** users/sign_out gives the device a fresh anonymous account; users/delete also removes the user. */
    synchronized JsonNode signOut(StubServer.Req r, boolean delete) {
        Device d = device(r);
        Account a = d.account;
        if (a.email == null) throw HttpError.of(422, "You are not signed in.");
        for (Device other : devices.values()) {
            if (other == d || (delete && other.account == a)) {
                other.account = new Account();
                other.confirmedRev = 0;
            }
        }
        if (delete) byEmail.remove(a.email.toLowerCase(Locale.ROOT));
        return obj().put("status", "ok");
    }

    private static ObjectNode userJson(Account a) {
        JsonNode th = a.settings.path("traditional_hanzi");
        return obj().put("email", a.email).put("traditional_hanzi", th.asBoolean(false) || th.asText().equals("1"))
                .put("level", a.settings.path("level").asText(null));
    }

    // endregion

    // region Sync

    /**
     * Merges what the device sends (per entry, the later changed_at wins) and answers every entry
     * stored since the device last confirmed (all of them on force_full_sync or a new account).
     */
    synchronized JsonNode sync(StubServer.Req r) {
        Device d = device(r);
        Account a = d.account;
        for (String section : KEYS.keySet()) {
            JsonNode sent = r.body.get(section);
            if (sent != null && sent.isArray()) sent.forEach(n -> store(a, section, n));
        }
        storeAchievements(a);
        long since = "true".equals(r.body.path("force_full_sync").asText()) ? 0 : d.confirmedRev;
        ObjectNode o = obj();
        o.putObject("user").put("email", a.email).put("estimated_level", estimatedLevel(a, d));
        o.put("time", System.currentTimeMillis() / 1000);
        for (String section : KEYS.keySet()) {
            ArrayNode out = o.putArray(section);
            for (Entry e : a.data.getOrDefault(section, Map.of()).values()) {
                JsonNode n = e.rev > since ? withDocument(section, e.node) : null;
                if (n != null) out.add(n);
            }
        }
        o.set("statistics", statistics(a));
        o.putObject("confirm").put("account", a.id).put("revision", a.rev);
        return o;
    }

    synchronized JsonNode confirm(StubServer.Req r) {
        Device d = device(r);
        JsonNode c = r.body.path("confirm");
        if (!c.path("revision").isNumber() || !d.account.id.equals(c.path("account").asText())) {
            throw HttpError.of(422, "Nothing to confirm for this account.");
        }
        d.confirmedRev = Math.max(d.confirmedRev, Math.min(c.path("revision").asLong(), d.account.rev));
        return obj().put("status", "ok").put("revision", d.confirmedRev);
    }

    private void store(Account a, String section, JsonNode n) {
        if (!n.isObject()) return;
        StringBuilder key = new StringBuilder();
        for (String[] group : KEYS.get(section)) {
            String v = null;
            for (String field : group) if (v == null && n.hasNonNull(field)) v = n.get(field).asText();
            if (v == null) return;
            key.append(v).append('\u0000');
        }
        long changed = n.hasNonNull("changed_at") ? millis(n.get("changed_at")) : System.currentTimeMillis();
        Map<String, Entry> m = a.data.computeIfAbsent(section, s -> new LinkedHashMap<>());
        Entry e = m.get(key.toString());
        if (e != null && e.changedAt > changed) return;
        ObjectNode copy = n.deepCopy();
        copy.remove("document");
        e = new Entry();
        e.node = copy;
        e.changedAt = changed;
        e.rev = ++a.rev;
        m.put(key.toString(), e);
    }

    /**
     * Favorites and study sessions go back with their lesson or course (a study session's course with
     * its lessons, as documents); favorites of unknown documents are left out.
     */
    private JsonNode withDocument(String section, JsonNode n) {
        if (!section.equals("favorites") && !section.equals("study_sessions")) return n;
        String id = n.path("document_id").asText();
        boolean course = n.path("document_type").asText("lesson").equals("course");
        ObjectNode doc = course
                ? (catalog.collections.containsKey(id) ? catalog.collectionJson(catalog.collections.get(id)) : null)
                : (catalog.lessons.containsKey(id) ? catalog.lessonJson(catalog.lessons.get(id)) : null);
        if (course && doc != null && section.equals("study_sessions"))
            doc.set("documents", catalog.collectionLessons(catalog.collections.get(id)).get("lessons"));
        if (doc == null) return section.equals("favorites") && !n.path("is_deleted").asBoolean(false) ? null : n;
        return ((ObjectNode) n.deepCopy()).set("document", doc);
    }

    /**
     * Weekly reading achievements, worked out from the weekly_reading_goal preference ("goal|yyyy-MM-dd")
     * and the reading sessions: every finished week since the goal was set with at least goal reading days.
     */
    private void storeAchievements(Account a) {
        int goal = 0;
        LocalDate since = null;
        for (JsonNode p : a.live("preferences")) {
            String[] v = p.path("key").asText().equals("weekly_reading_goal") ? p.path("value").asText().split("\\|") : new String[0];
            if (v.length == 2 && v[0].matches("\\d+") && v[1].matches("\\d{4}-\\d{2}-\\d{2}")) {
                goal = Integer.parseInt(v[0]);
                since = LocalDate.parse(v[1]).with(DayOfWeek.MONDAY);
            }
        }
        if (goal <= 0) return;
        Map<LocalDate, Set<String>> weeks = new TreeMap<>();
        for (JsonNode s : a.live("reading_sessions")) {
            String day = s.path("read_at").asText();
            if (day.length() >= 10 && day.substring(0, 10).matches("\\d{4}-\\d{2}-\\d{2}"))
                weeks.computeIfAbsent(LocalDate.parse(day.substring(0, 10)).with(DayOfWeek.MONDAY), k -> new HashSet<>()).add(day.substring(0, 10));
        }
        LocalDate thisWeek = LocalDate.now(ZoneOffset.UTC).with(DayOfWeek.MONDAY);
        for (Map.Entry<LocalDate, Set<String>> w : weeks.entrySet()) {
            if (w.getKey().isBefore(since) || !w.getKey().isBefore(thisWeek) || w.getValue().size() < goal) continue;
            Entry old = a.data.getOrDefault("weekly_reading_achievements", Map.of()).get(w.getKey() + "\u0000");
            if (old != null && old.node.path("weekly_goal").asInt() == goal) continue;
            store(a, "weekly_reading_achievements", obj().put("is_deleted", false).put("changed_at", System.currentTimeMillis())
                    .put("week_start_date", w.getKey().toString()).put("weekly_goal", goal));
        }
    }

    // endregion

    // region Statistics

    /** Read lessons (id → read time), from the synced read_documents. */
    private Map<String, Long> reads(Account a) {
        Map<String, Long> out = new LinkedHashMap<>();
        if (a == null) return out;
        for (JsonNode n : a.live("read_documents")) {
            String id = n.hasNonNull("document_id") ? n.get("document_id").asText() : n.path("identifier").asText(n.path("id").asText());
            out.put(id, millis(n.hasNonNull("read_at") ? n.get("read_at") : n.get("changed_at")));
        }
        return out;
    }

    synchronized Set<String> readIds(StubServer.Req r) {
        return new HashSet<>(reads(accountOrNull(r)).keySet());
    }

    /** Per lesson: the sum of its ratings plus the number of users who read it, over all accounts. */
    synchronized Map<String, Double> popularity() {
        Set<Account> all = new HashSet<>(byEmail.values());
        devices.values().forEach(d -> all.add(d.account));
        Map<String, Double> out = new HashMap<>();
        for (Account a : all) {
            reads(a).keySet().forEach(id -> out.merge(id, 1.0, Double::sum));
            for (JsonNode n : a.live("ratings"))
                out.merge(n.hasNonNull("document_id") ? n.get("document_id").asText() : n.path("identifier").asText(), n.path("rating").asDouble(), Double::sum);
        }
        return out;
    }

    private ObjectNode statistics(Account a) {
        Set<String> words = new HashSet<>(), chars = new HashSet<>();
        Map<String, Long> reads = reads(a);
        for (String id : reads.keySet()) {
            Catalog.Lesson l = catalog.lessons.get(id);
            if (l != null) {
                words.addAll(l.wordSet);
                chars.addAll(l.charSet);
            }
        }
        return obj().put("word_count", words.size()).put("character_count", chars.size()).put("lesson_count", reads.size());
    }

    private String estimatedLevel(Account a, Device d) {
        return reads(a).keySet().stream().map(catalog.lessons::get).filter(l -> l != null).map(l -> l.level)
                .max((x, y) -> Catalog.rank(x) - Catalog.rank(y))
                .orElse(a.settings.path("level").asText(d.settings.path("level").asText("newbie")));
    }

    /**
     * statistics/{lessons,words,characters}_chart_data (from_days_ago, utc_offset, resolution) and
     * statistics/finished_reading_chart_data (read_document_ids, oldest first).
     */
    synchronized JsonNode chart(String name, StubServer.Req r) {
        Account a = accountOrNull(r);
        Map<String, Long> reads = reads(a);
        if (name.equals("finished_reading_chart_data")) return finishedReading(r.q("read_document_ids"), a);
        boolean lessons = name.equals("lessons_chart_data");
        Function<Catalog.Lesson, Set<String>> units = name.equals("characters_chart_data") ? l -> l.charSet : l -> l.wordSet;
        if (!lessons && !name.equals("words_chart_data") && !name.equals("characters_chart_data")) throw HttpError.of(404, "No chart " + name);

        ZoneOffset zone = ZoneOffset.ofTotalSeconds(r.q("utc_offset") == null ? 0 : Integer.parseInt(r.q("utc_offset")));
        LocalDate today = LocalDate.now(zone);
        LocalDate first = reads.values().stream().map(t -> day(t, zone)).min(LocalDate::compareTo).orElse(today);
        LocalDate from = r.q("from_days_ago") == null ? first : today.minusDays(Integer.parseInt(r.q("from_days_ago")));
        long days = today.toEpochDay() - from.toEpochDay() + 1;
        int resolution = Math.max(1, r.q("resolution") == null ? 30 : (int) Double.parseDouble(r.q("resolution")));
        long step = Math.max(1, (days + resolution - 1) / resolution);

        ObjectNode o = obj();
        ArrayNode points = o.putArray("chart_data");
        Set<String> saved = savedUnits(a, !name.equals("characters_chart_data"), from.minusDays(1), zone);
        Set<String> seenBefore = seen(reads, units, from.minusDays(1), zone);
        int newBefore = seenBefore.size(), learnedBefore = saved.size(), newNow = newBefore, learnedNow = learnedBefore;
        for (LocalDate start = from; !start.isAfter(today); start = start.plusDays(step)) {
            LocalDate end = start.plusDays(step - 1);
            ObjectNode p = points.addObject().put("date", start.atStartOfDay().toInstant(zone).toEpochMilli());
            if (lessons) {
                for (Map.Entry<String, Long> e : reads.entrySet()) {
                    LocalDate d = day(e.getValue(), zone);
                    Catalog.Lesson l = catalog.lessons.get(e.getKey());
                    boolean inside = !d.isAfter(end) && (r.q("from_days_ago") == null || !d.isBefore(start));
                    if (l != null && inside) p.put(l.level, p.path(l.level).asInt() + 1);
                }
            } else {
                newNow = seen(reads, units, end, zone).size();
                learnedNow = savedUnits(a, !name.equals("characters_chart_data"), end, zone).size();
                p.put("new", newNow).put("learned", learnedNow);
            }
        }
        if (!lessons) o.put("new_count", newNow - newBefore).put("learned_count", learnedNow - learnedBefore);
        return o;
    }

    private Set<String> seen(Map<String, Long> reads, Function<Catalog.Lesson, Set<String>> units, LocalDate until, ZoneOffset zone) {
        Set<String> out = new HashSet<>();
        reads.forEach((id, t) -> {
            Catalog.Lesson l = catalog.lessons.get(id);
            if (l != null && !day(t, zone).isAfter(until)) out.addAll(units.apply(l));
        });
        return out;
    }

    /** Saved (synced, not deleted) words up to a day, or the Han characters in them. */
    private static Set<String> savedUnits(Account a, boolean words, LocalDate until, ZoneOffset zone) {
        Set<String> out = new HashSet<>();
        if (a == null) return out;
        for (JsonNode w : a.live("words")) {
            if (w.hasNonNull("saved_at") && day(millis(w.get("saved_at")), zone).isAfter(until)) continue;
            String text = w.path("sc_hanzi").asText();
            if (words) out.add(text);
            else text.codePoints().filter(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)
                    .forEach(c -> out.add(new String(Character.toChars(c))));
        }
        return out;
    }

    /** One point per read lesson (oldest first): its words not met in the earlier ones, and those of them the user saved. */
    private JsonNode finishedReading(String ids, Account a) {
        List<String> order = new ArrayList<>();
        if (ids != null) for (String id : ids.split(",")) if (!id.isBlank()) order.add(id.trim());
        Set<String> saved = savedUnits(a, true, LocalDate.MAX, ZoneOffset.UTC), seen = new HashSet<>();
        ObjectNode o = obj();
        ArrayNode points = o.putArray("chart_data"), newWords = o.putArray("new_words"), learned = o.putArray("learned_words");
        int x = 0;
        for (String id : order) {
            Catalog.Lesson l = catalog.lessons.get(id);
            if (l == null) continue;
            boolean last = id.equals(order.get(order.size() - 1));
            int n = 0, k = 0;
            Set<String> here = new LinkedHashSet<>();
            for (JsonNode w : l.words) {
                String h = w.path("hanzi").asText();
                if (seen.contains(h) || !here.add(h)) continue;
                n++;
                if (saved.contains(h)) k++;
                if (last) {
                    ObjectNode rw = obj().put("sc_hanzi", h).put("tc_hanzi", w.path("tc_hanzi").asText())
                            .put("pinyin", w.path("pinyin").asText()).put("meaning", w.path("meaning").asText());
                    newWords.add(rw);
                    if (saved.contains(h)) learned.add(rw);
                }
            }
            seen.addAll(here);
            points.addObject().put("x", ++x).put("new", n).put("learned", k);
        }
        return o.put("new_count", newWords.size()).put("learned_count", learned.size());
    }

    // endregion

    /** A date sent as epoch ms (number or digits; seconds when small) or as an ISO-8601 text. */
    static long millis(JsonNode v) {
        if (v == null || v.isNull()) return 0;
        String s = v.asText().trim();
        if (v.isNumber() || s.matches("-?\\d+")) {
            long n = v.isNumber() ? v.asLong() : Long.parseLong(s);
            return Math.abs(n) < 100_000_000_000L ? n * 1000 : n;
        }
        for (String f : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat p = new SimpleDateFormat(f, Locale.US);
                p.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return p.parse(s).getTime();
            } catch (Exception ignored) {
                // try the next form
            }
        }
        return 0;
    }

    private static LocalDate day(long ms, ZoneOffset zone) {
        return Instant.ofEpochMilli(ms).atOffset(zone).toLocalDate();
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
