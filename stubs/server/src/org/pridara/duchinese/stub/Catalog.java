// Part of the stand-in for the app's own servers (not the real service): the lessons and
// collections of stubs/server/data, their files, sections, lists, search and next-lesson choice.
package org.pridara.duchinese.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.pridara.duchinese.stub.StubServer.JSON;
import static org.pridara.duchinese.stub.StubServer.obj;

final class Catalog {
    static final List<String> LEVELS = List.of("newbie", "elementary", "intermediate", "upper intermediate", "advanced", "master");

    static final class Lesson {
        String id, title, level, author, synopsis, publishedAt;
        boolean premium, isNew;
        long published;
        List<String> tags = new ArrayList<>();
        Coll coll;
        byte[] crd, vocabulary, audio;
        /** The CRD entries that are words (those with pinyin), in text order. */
        List<JsonNode> words = new ArrayList<>();
        Set<String> wordSet = new LinkedHashSet<>(), charSet = new LinkedHashSet<>();
        String searchText;
    }

    static final class Coll {
        String id, title, type, description;
        int placeholders;
        boolean complete;
        List<Lesson> lessons = new ArrayList<>();

        long published() {
            return lessons.stream().mapToLong(l -> l.published).max().orElse(0);
        }
    }

    record FileBody(byte[] bytes, String type) {}

    final Map<String, Lesson> lessons = new LinkedHashMap<>();
    final Map<String, Coll> collections = new LinkedHashMap<>();
    private final Path dir;
    private final String base;

    Catalog(Path dir, String base) {
        this.dir = dir;
        this.base = base;
        try {
            JsonNode root = JSON.readTree(StubServer.read(dir.resolve("catalog.json")));
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            for (JsonNode n : root.path("lessons")) {
                Lesson l = new Lesson();
                l.id = n.path("id").asText();
                l.title = n.path("title").asText();
                l.level = n.path("level").asText();
                l.author = n.path("author").asText(null);
                l.synopsis = n.path("synopsis").asText(null);
                l.premium = n.path("premium").asBoolean();
                l.publishedAt = n.path("published_at").asText();
                l.published = iso.parse(l.publishedAt).getTime();
                n.path("tags").forEach(t -> l.tags.add(t.asText()));
                l.crd = StubServer.read(dir.resolve("lessons/" + l.id + ".crd.json"));
                l.vocabulary = StubServer.read(dir.resolve("lessons/" + l.id + ".vocabulary.json"));
                JsonNode crd = JSON.readTree(l.crd);
                StringBuilder text = new StringBuilder(String.join(" ", l.title, String.valueOf(l.synopsis), String.valueOf(l.author), String.join(" ", l.tags)));
                for (JsonNode w : crd.path("words")) {
                    if (!w.hasNonNull("pinyin")) continue;
                    l.words.add(w);
                    String hanzi = w.path("hanzi").asText();
                    l.wordSet.add(hanzi);
                    hanzi.codePoints().filter(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)
                            .forEach(c -> l.charSet.add(new String(Character.toChars(c))));
                    text.append(' ').append(hanzi).append(' ').append(w.path("tc_hanzi").asText()).append(' ')
                            .append(w.path("meaning").asText()).append(' ').append(plain(w.path("pinyin").asText()));
                }
                l.searchText = plain(text.toString());
                l.audio = Audio.wav(crd.path("syllable_times"));
                lessons.put(l.id, l);
            }
            for (JsonNode n : root.path("collections")) {
                Coll c = new Coll();
                c.id = n.path("id").asText();
                c.title = n.path("title").asText();
                c.type = n.path("type").asText();
                c.description = n.path("description").asText("");
                c.placeholders = n.path("placeholder_count").asInt();
                c.complete = n.path("complete").asBoolean(true);
                for (JsonNode id : n.path("lessons")) {
                    Lesson l = lessons.get(id.asText());
                    l.coll = c;
                    c.lessons.add(l);
                }
                collections.put(c.id, c);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server data unreadable in " + dir.toAbsolutePath(), e);
        }
        // The two most recently published lessons count as new.
        lessons.values().stream().sorted(Comparator.comparingLong((Lesson l) -> l.published).reversed()).limit(2)
                .forEach(l -> l.isNew = true);
    }

    /** Lower case, without tone marks or spaces: "Nǐ hǎo" gives "nihao". */
    static String plain(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace(" ", "").toLowerCase(Locale.ROOT);
    }

    static int rank(String level) {
        return LEVELS.indexOf(level.toLowerCase(Locale.ROOT));
    }

    Lesson lesson(String id) {
        Lesson l = lessons.get(id);
        if (l == null) throw StubServer.HttpError.of(404, "No document " + id);
        return l;
    }

    Coll collection(String id) {
        Coll c = collections.get(id);
        if (c == null) throw StubServer.HttpError.of(404, "No course " + id);
        return c;
    }

    // region Files

    FileBody file(String name) {
        String[] p = name.split("/");
        if (p.length == 2) {
            String id = p[1].substring(0, Math.max(0, p[1].lastIndexOf('.')));
            switch (p[0]) {
                case "crd": return new FileBody(lesson(id).crd, "application/json; charset=utf-8");
                case "vocabulary": return new FileBody(lesson(id).vocabulary, "application/json; charset=utf-8");
                case "audio": return new FileBody(lesson(id).audio, "audio/wav");
                case "images":
                    if (lessons.containsKey(id) || collections.containsKey(id))
                        return new FileBody(StubServer.read(dir.resolve("images/" + id + ".png")), "image/png");
            }
        }
        throw StubServer.HttpError.of(404, "No file " + name);
    }

    static String fingerprint(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes)).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    // region JSON shapes the app reads (ListDocument, CRCollection, Item, SectionResponse)

    ObjectNode lessonJson(Lesson l) {
        ObjectNode o = obj().put("id", l.id).put("title", l.title).put("level", l.level)
                .put("large_image_url", image(l.id)).put("thumb_image_url", image(l.id))
                .put("synopsis", l.synopsis).put("author", l.author).put("is_new", l.isNew)
                // Subscriptions are always unpaid here, so premium lessons come locked.
                .put("locked", l.premium)
                .put("crd_url", base + "/files/crd/" + l.id + ".json").put("crd_fingerprint", fingerprint(l.crd))
                .put("audio_url", base + "/files/audio/" + l.id + ".wav").put("audio_fingerprint", fingerprint(l.audio))
                .put("vocabulary_url", base + "/files/vocabulary/" + l.id + ".json")
                .put("vocabulary_fingerprint", fingerprint(l.vocabulary))
                .put("published_at", l.publishedAt).putNull("free_until");
        l.tags.forEach(o.putArray("tag_list")::add);
        o.set("course", l.coll == null ? null : collectionJson(l.coll));
        return o;
    }

    ObjectNode collectionJson(Coll c) {
        ObjectNode o = obj().put("id", c.id).put("title", c.title).put("description", c.description)
                .put("large_image_url", image(c.id)).put("medium_image_url", image(c.id));
        c.lessons.stream().map(l -> l.level).distinct().sorted(Comparator.comparingInt(Catalog::rank)).forEach(o.putArray("levels")::add);
        c.lessons.forEach(l -> o.withArray("document_ids").add(l.id));
        return o.put("lessons_canonical_path", base + "/api/v2/courses/" + c.id + "/lessons").put("type", c.type)
                .put("lesson_count", c.lessons.size()).put("placeholder_count", c.placeholders)
                .put("is_new", c.lessons.stream().anyMatch(l -> l.isNew)).put("complete", c.complete);
    }

    ObjectNode collectionLessons(Coll c) {
        ObjectNode o = obj();
        c.lessons.forEach(l -> o.withArray("lessons").add(lessonJson(l)));
        return o;
    }

    private String image(String id) {
        return base + "/files/images/" + id + ".png";
    }

    private ObjectNode item(Object doc) {
        return doc instanceof Lesson l ? obj().put("item_type", "lesson").set("item", lessonJson(l))
                : obj().put("item_type", "collection").set("item", collectionJson((Coll) doc));
    }

    private static ObjectNode section(String name, String id, String type, ObjectNode data) {
        return obj().put("name", name).put("id", id).put("type", type).set("data", data);
    }

    // endregion

    // region Sections and lists

    /** The lessons of one tab: home = all, stories/courses = chapters of those collections, articles = the rest. */
    private Predicate<Lesson> scope(String category) {
        return switch (category == null ? "home" : category) {
            case "stories" -> l -> l.coll != null && l.coll.type.equals("multi_lesson");
            case "courses" -> l -> l.coll != null && l.coll.type.equals("course");
            case "articles" -> l -> l.coll == null || l.coll.type.equals("article_collection");
            default -> l -> true;
        };
    }

    JsonNode sections(String category) {
        Predicate<Lesson> in = scope(category);
        List<Lesson> scoped = lessons.values().stream().filter(in).collect(Collectors.toList());
        List<Coll> colls = scoped.stream().map(l -> l.coll).filter(c -> c != null && !c.type.equals("article_collection"))
                .distinct().sorted(Comparator.comparingLong(Coll::published).reversed()).collect(Collectors.toList());
        String url = base + "/api/v2/documents?category=" + category;
        ArrayNode sections = JSON.createArrayNode();

        // Newest first: collections stand for their chapters, other lessons stand alone.
        List<Object> newest = new ArrayList<>(colls);
        scoped.stream().filter(l -> l.coll == null || !colls.contains(l.coll)).forEach(newest::add);
        newest.sort(Comparator.comparingLong(d -> -(d instanceof Lesson l ? l.published : ((Coll) d).published())));
        ObjectNode list = obj().put("more_url", url + "&order=latest").put("count", scoped.size());
        newest.forEach(d -> list.withArray("items").add(item(d)));
        sections.add(section("New", category + "-new", "list", list));

        ObjectNode series = obj();
        if (colls.isEmpty()) {
            series.put("category", "article");
            scoped.forEach(l -> series.withArray("items").add(item(l)));
            sections.add(section("Articles", category + "-series", "series", series));
        } else {
            Coll c = colls.get(0);
            series.put("category", c.type.equals("multi_lesson") ? "story" : "course").put("desc", c.description).put("image_url", image(c.id));
            c.lessons.forEach(l -> series.withArray("items").add(item(l)));
            series.set("collection", collectionJson(c));
            sections.add(section(c.title, category + "-series", "series", series));
        }

        Map<String, Integer> tags = new TreeMap<>();
        scoped.forEach(l -> l.tags.forEach(t -> tags.merge(t, 1, Integer::sum)));
        ObjectNode topics = obj().put("url", url);
        topics.putArray("topics");
        tags.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(e -> topics.withArray("topics").add(obj().put("id", e.getKey()).put("name", e.getKey()).put("count", e.getValue())));
        sections.add(section("Topics", category + "-topics", "topics", topics));

        sections.add(section("Browse", category + "-browse", "browse", obj().put("url", url).put("list_name", "All lessons")));
        return obj().put("is_subscribed", false).set("sections", sections);
    }

    /**
     * GET documents: lessons (or collections with item_type/type=course) filtered by category,
     * levels/level, tag/topic, course_id and hide_studied, ordered by order=latest|newest|oldest|rank,
     * paged by page/per_page (per_page defaults to the stubserver.perPage property, else 20).
     */
    JsonNode list(StubServer.Req r, Set<String> read, Map<String, Double> popularity) {
        return list(r, read, popularity, l -> true, "documents");
    }

    /** documents/studied: the lessons the device's user has read, paged and filtered as list. */
    JsonNode studied(StubServer.Req r, Set<String> read) {
        return list(r, read, Map.of(), l -> read.contains(l.id), "documents/studied");
    }

    private JsonNode list(StubServer.Req r, Set<String> read, Map<String, Double> popularity, Predicate<Lesson> only, String path) {
        boolean courses = "course".equals(r.q("item_type")) || "course".equals(r.q("type"));
        Set<String> levels = new LinkedHashSet<>();
        for (String key : new String[] {"levels", "level"})
            if (r.q(key) != null) for (String v : r.q(key).split(",")) levels.add(v.trim().toLowerCase(Locale.ROOT));
        String tag = r.q("tag") != null ? r.q("tag") : r.q("topic");
        String course = r.q("course_id");
        boolean hideRead = "true".equals(r.q("hide_studied"));

        Predicate<Lesson> keep = only.and(scope(r.q("category")))
                .and(l -> levels.isEmpty() || levels.contains(l.level))
                .and(l -> tag == null || l.tags.contains(tag))
                .and(l -> course == null || (l.coll != null && l.coll.id.equals(course)));
        List<Object> docs = new ArrayList<>();
        if (courses) {
            collections.values().stream().filter(c -> c.lessons.stream().anyMatch(keep))
                    .filter(c -> !hideRead || !c.lessons.stream().allMatch(l -> read.contains(l.id))).forEach(docs::add);
        } else {
            lessons.values().stream().filter(keep).filter(l -> !hideRead || !read.contains(l.id)).forEach(docs::add);
        }
        Comparator<Object> latest = Comparator.comparingLong(d -> -(d instanceof Lesson l ? l.published : ((Coll) d).published()));
        String order = r.q("order") == null ? "latest" : r.q("order");
        docs.sort(switch (order) {
            case "oldest" -> latest.reversed();
            case "rank" -> Comparator.comparingDouble((Object d) -> -score(d, popularity)).thenComparing(latest);
            default -> latest;
        });
        if (course != null && !courses) {
            docs.sort(Comparator.comparingInt(d -> ((Lesson) d).coll.lessons.indexOf(d)));
        }

        int perPage = Math.max(1, Math.min(100, r.q("per_page") == null ? Integer.getInteger("stubserver.perPage", 20) : Integer.parseInt(r.q("per_page"))));
        int page = Math.max(1, r.q("page") == null ? 1 : Integer.parseInt(r.q("page")));
        int from = Math.min(docs.size(), (page - 1) * perPage), to = Math.min(docs.size(), from + perPage);
        ObjectNode o = obj().put("item_type", courses ? "course" : "lesson");
        ArrayNode out = o.putArray("lessons");
        docs.subList(from, to).forEach(d -> out.add(d instanceof Lesson l ? lessonJson(l) : collectionJson((Coll) d)));
        if (to < docs.size()) {
            StringBuilder next = new StringBuilder(base + "/api/v2/" + path + "?");
            r.query.forEach((k, v) -> {
                if (!k.equals("page") && !k.equals("t") && !k.equals("format_version") && !k.startsWith("user["))
                    next.append(enc(k)).append('=').append(enc(v)).append('&');
            });
            o.put("next_page_url", next.append("page=").append(page + 1).toString());
        } else {
            o.putNull("next_page_url");
        }
        return o.put("total_count", docs.size());
    }

    private static double score(Object d, Map<String, Double> popularity) {
        if (d instanceof Lesson l) return popularity.getOrDefault(l.id, 0.0);
        return ((Coll) d).lessons.stream().mapToDouble(l -> popularity.getOrDefault(l.id, 0.0)).sum();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // endregion

    /**
     * The next unread lesson after the one being studied: the next unread chapter of its course,
     * else the first unread lesson at the same level or above (lowest level first, then oldest),
     * else at any level.
     */
    JsonNode next(String documentId, String courseId, Set<String> read) {
        Lesson current = documentId == null ? null : lessons.get(documentId);
        Coll coll = courseId != null ? collections.get(courseId) : current != null ? current.coll : null;
        Lesson found = null;
        if (coll != null) {
            int at = current == null ? -1 : coll.lessons.indexOf(current);
            for (Lesson l : coll.lessons.subList(at + 1, coll.lessons.size()))
                if (!read.contains(l.id)) { found = l; break; }
        }
        // Other unread lessons, a collection only from its first unread chapter: at the same level
        // or above first, then any level.
        for (int level = current == null ? 0 : rank(current.level); found == null && level >= 0; level = level > 0 ? 0 : -1) {
            int min = level;
            found = lessons.values().stream()
                    .filter(l -> l != current && !read.contains(l.id) && rank(l.level) >= min && (l.coll == null || l.coll != coll))
                    .filter(l -> l.coll == null || l.coll.lessons.stream().filter(x -> !read.contains(x.id)).findFirst().orElse(null) == l)
                    .min(Comparator.comparingInt((Lesson l) -> rank(l.level)).thenComparingLong(l -> l.published)).orElse(null);
        }
        ObjectNode o = obj();
        if (found == null) return o.putNull("recommendation");
        o.putObject("recommendation").put("document_type", "lesson").set("document", lessonJson(found));
        return o;
    }

    /** Lessons whose title, synopsis, author, tags or words (hanzi, pinyin with or without tones, meaning) hold the query. */
    JsonNode search(String q) {
        ObjectNode o = obj();
        ArrayNode items = o.putArray("items");
        // The lesson search list (format_version 2) reads the matching lessons alone, as "documents".
        ArrayNode documents = o.putArray("documents");
        if (q == null || plain(q).isEmpty()) return o;
        String needle = plain(q);
        List<Lesson> hits = lessons.values().stream().filter(l -> l.searchText.contains(needle))
                .sorted(Comparator.comparingLong((Lesson l) -> -l.published)).collect(Collectors.toList());
        collections.values().stream()
                .filter(c -> plain(c.title + " " + c.description).contains(needle) || c.lessons.stream().anyMatch(hits::contains))
                .forEach(c -> items.add(item(c)));
        hits.forEach(l -> items.add(item(l)));
        hits.forEach(l -> documents.add(lessonJson(l)));
        return o;
    }

    /** Short WAV audio for a lesson: one soft tone per syllable, ending at that syllable's time. */
    static final class Audio {
        static byte[] wav(JsonNode syllableTimes) {
            int rate = 8000;
            double end = 0;
            for (JsonNode t : syllableTimes) end = Math.max(end, t.asDouble());
            byte[] pcm = new byte[(int) ((end + 0.3) * rate)];
            java.util.Arrays.fill(pcm, (byte) 128);
            double start = 0;
            int k = 0;
            for (JsonNode t : syllableTimes) {
                double stop = t.asDouble(), from = Math.max(start, stop - 0.3), hz = 220 + 40 * (k++ % 5);
                for (int i = (int) (from * rate); i < (int) (stop * rate) && i < pcm.length; i++) {
                    double x = (i - from * rate) / ((stop - from) * rate);
                    pcm[i] = (byte) (128 + 60 * Math.sin(Math.PI * x) * Math.sin(2 * Math.PI * hz * i / rate));
                }
                start = stop;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
            le(out, 36 + pcm.length, 4);
            out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, rate, 4); le(out, rate, 4); le(out, 1, 2); le(out, 8, 2);
            out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
            le(out, pcm.length, 4);
            out.writeBytes(pcm);
            return out.toByteArray();
        }

        private static void le(ByteArrayOutputStream out, int v, int bytes) {
            for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
        }
    }
}
