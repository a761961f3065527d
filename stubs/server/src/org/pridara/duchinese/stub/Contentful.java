// A stand-in for Contentful's Content Delivery API (the guides, guide articles and grammar articles
// the app shows), not the real service: it answers the paths that Contentful's Java SDK calls from
// the space in stubs/server/data/contentful, and serves that space's asset files.
package org.pridara.duchinese.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * One space with one environment ("master"). Entries and assets keep their fields in the default
 * locale, with per-locale overrides under the locale's code; a request for a locale answers each
 * field in that locale, else along its fallback chain. Links are resolved "include" levels deep
 * (default 1, at most 10); the assets that any returned entry links to always come along.
 */
final class Contentful {
    private final Path dir;
    private final String filesUrl;
    private final JsonNode space;
    private final Map<String, JsonNode> entries = new LinkedHashMap<>();
    private final Map<String, JsonNode> assets = new LinkedHashMap<>();

    Contentful(Path dataDir, String baseUrl) {
        dir = dataDir.resolve("contentful");
        filesUrl = baseUrl + "/files/contentful/";
        try {
            space = StubServer.JSON.readTree(StubServer.read(dir.resolve("space.json")));
            for (JsonNode a : space.path("assets")) assets.put(a.path("id").asText(), a);
            try (Stream<Path> files = Files.list(dir.resolve("entries"))) {
                for (Path p : files.sorted().toList()) {
                    for (JsonNode e : StubServer.JSON.readTree(StubServer.read(p))) entries.put(e.path("id").asText(), e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server data unreadable: " + dir, e);
        }
    }

    /** GET spaces/{space}/environments/{environment}/{locales|content_types|entries|assets}. */
    JsonNode answer(StubServer.Req r, String[] s) {
        if (s.length < 2 || !s[1].equals(space.path("id").asText())) throw notFound("The resource could not be found.");
        if (s.length != 5 || !s[2].equals("environments") || !s[3].equals("master")) throw notFound("No route " + String.join("/", s));
        switch (s[4]) {
            case "locales":
                return array(listOf(space.path("locales")), r, null);
            case "content_types": {
                List<JsonNode> types = new ArrayList<>();
                for (JsonNode t : space.path("contentTypes")) {
                    if (r.q("sys.id") == null || r.q("sys.id").equals(t.path("sys").path("id").asText())) types.add(t);
                }
                return array(types, r, null);
            }
            case "entries":
                return entries(r);
            case "assets": {
                String locale = locale(r);
                List<JsonNode> out = new ArrayList<>();
                for (JsonNode a : assets.values()) {
                    if (r.q("sys.id") == null || r.q("sys.id").equals(a.path("id").asText())) out.add(asset(a, locale));
                }
                return array(out, r, null);
            }
            default:
                throw notFound("No route " + s[4]);
        }
    }

    /** An asset's file, under files/contentful/{fileName}. */
    Catalog.FileBody file(String fileName) {
        for (JsonNode a : assets.values()) {
            JsonNode file = a.path("fields").path("file");
            if (file.path("fileName").asText().equals(fileName)) {
                return new Catalog.FileBody(StubServer.read(dir.resolve("files").resolve(fileName)), file.path("contentType").asText());
            }
        }
        throw StubServer.HttpError.of(404, "No file " + fileName);
    }

    // region Entries: filters, select, include

    private JsonNode entries(StubServer.Req r) {
        String locale = locale(r);
        String type = r.q("content_type");
        List<String> fieldFilters = new ArrayList<>();
        for (String k : r.query.keySet()) if (k.startsWith("fields.")) fieldFilters.add(k);
        if (type == null && (!fieldFilters.isEmpty() || r.q("select") != null)) {
            throw badRequest("A content_type is needed to filter or select on fields.");
        }
        // The order parameter is never read, so entries keep the order of their files here, while
        // Contentful sorts by it.
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode e : entries.values()) {
            if (type != null && !type.equals(e.path("contentType").asText())) continue;
            if (r.q("sys.id") != null && !r.q("sys.id").equals(e.path("id").asText())) continue;
            ObjectNode entry = entry(e, locale);
            boolean match = true;
            for (String k : fieldFilters) {
                JsonNode v = entry.path("fields").path(k.substring("fields.".length()));
                // Each fields.* key is compared by plain equality with a scalar field. A key with
                // an operator suffix such as [ne] or [in] looks up a field of that literal name,
                // so it matches nothing here, while Contentful applies the operator.
                match &= v.isValueNode() && v.asText().equals(r.query.get(k));
            }
            if (match) items.add(entry);
        }
        int include = r.q("include") == null ? 1 : Integer.parseInt(r.q("include"));
        if (include < 0 || include > 10) throw badRequest("include must be between 0 and 10.");

        // Entries level by level, then every asset that a returned entry links to.
        Map<String, JsonNode> found = new LinkedHashMap<>();
        for (JsonNode i : items) found.put(i.path("sys").path("id").asText(), i);
        List<JsonNode> level = items;
        Map<String, JsonNode> includedEntries = new LinkedHashMap<>();
        for (int depth = 0; depth < include && !level.isEmpty(); depth++) {
            List<JsonNode> next = new ArrayList<>();
            for (JsonNode e : level) {
                for (String id : links(e.path("fields"), "Entry", new LinkedHashSet<>())) {
                    if (!found.containsKey(id) && entries.containsKey(id)) {
                        JsonNode linked = entry(entries.get(id), locale);
                        found.put(id, linked);
                        includedEntries.put(id, linked);
                        next.add(linked);
                    }
                }
            }
            level = next;
        }
        Set<String> assetIds = new LinkedHashSet<>();
        if (include > 0) for (JsonNode e : found.values()) links(e.path("fields"), "Asset", assetIds);
        ObjectNode includes = StubServer.obj();
        ArrayNode entryArray = includes.putArray("Entry");
        includedEntries.values().forEach(entryArray::add);
        ArrayNode assetArray = includes.putArray("Asset");
        for (String id : assetIds) if (assets.containsKey(id)) assetArray.add(asset(assets.get(id), locale));

        if (r.q("select") != null) {
            Set<String> keep = new LinkedHashSet<>();
            for (String f : r.q("select").split(",")) if (f.startsWith("fields.")) keep.add(f.substring(7));
            for (JsonNode i : items) ((ObjectNode) i.path("fields")).retain(keep);
        }
        return array(items, r, includes);
    }

    /** The ids of the links of linkType anywhere in a JSON value (link fields, rich text nodes). */
    private static Set<String> links(JsonNode node, String linkType, Set<String> out) {
        JsonNode sys = node.path("sys");
        if ("Link".equals(sys.path("type").asText()) && linkType.equals(sys.path("linkType").asText())) {
            out.add(sys.path("id").asText());
        } else if (node.isContainerNode()) {
            for (JsonNode child : node) links(child, linkType, out);
        }
        return out;
    }

    // endregion

    // region Resources in the delivery API's shape

    private ObjectNode entry(JsonNode e, String locale) {
        ObjectNode out = resource(e, "Entry", locale);
        ObjectNode ct = ((ObjectNode) out.path("sys")).putObject("contentType").putObject("sys");
        ct.put("type", "Link").put("linkType", "ContentType").put("id", e.path("contentType").asText());
        return out;
    }

    private ObjectNode asset(JsonNode a, String locale) {
        ObjectNode out = resource(a, "Asset", locale);
        ObjectNode file = (ObjectNode) out.path("fields").path("file");
        // The url is an absolute address on this server, unlike Contentful, which gives a
        // protocol-relative address on its asset host.
        if (file.isObject()) file.put("url", filesUrl + file.path("fileName").asText());
        return out;
    }

    private ObjectNode resource(JsonNode data, String type, String locale) {
        ObjectNode out = StubServer.obj();
        ObjectNode tags = out.putObject("metadata");
        ArrayNode tagArray = tags.putArray("tags");
        for (JsonNode t : data.path("tags")) {
            tagArray.addObject().putObject("sys").put("type", "Link").put("linkType", "Tag").put("id", t.asText());
        }
        ObjectNode sys = out.putObject("sys");
        sys.putObject("space").putObject("sys").put("type", "Link").put("linkType", "Space").put("id", space.path("id").asText());
        sys.put("id", data.path("id").asText()).put("type", type)
                .put("createdAt", space.path("publishedAt").asText()).put("updatedAt", space.path("publishedAt").asText());
        sys.putObject("environment").putObject("sys").put("id", "master").put("type", "Link").put("linkType", "Environment");
        // The revision is fixed at 1, and createdAt and updatedAt both take the space's
        // publishedAt. Contentful gives each resource its own values.
        sys.put("revision", 1).put("locale", locale);
        ObjectNode fields = out.putObject("fields");
        for (String code : fallbackChain(locale)) {
            JsonNode localized = code.equals(defaultLocale()) ? data.path("fields") : data.path(code);
            for (Iterator<Map.Entry<String, JsonNode>> it = localized.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> f = it.next();
                if (!fields.has(f.getKey())) fields.set(f.getKey(), f.getValue().deepCopy());
            }
        }
        return out;
    }

    private JsonNode array(List<JsonNode> all, StubServer.Req r, ObjectNode includes) {
        int skip = r.q("skip") == null ? 0 : Integer.parseInt(r.q("skip"));
        // Any limit is accepted here, while Contentful rejects one above 1000.
        int limit = r.q("limit") == null ? 100 : Integer.parseInt(r.q("limit"));
        ObjectNode out = StubServer.obj();
        out.putObject("sys").put("type", "Array");
        out.put("total", all.size()).put("skip", skip).put("limit", limit);
        ArrayNode items = out.putArray("items");
        all.stream().skip(skip).limit(limit).forEach(items::add);
        if (includes != null) out.set("includes", includes);
        return out;
    }

    // endregion

    // region Locales

    private String defaultLocale() {
        for (JsonNode l : space.path("locales")) if (l.path("default").asBoolean()) return l.path("code").asText();
        throw new IllegalStateException("The space has no default locale.");
    }

    private String locale(StubServer.Req r) {
        String code = r.q("locale") == null ? defaultLocale() : r.q("locale");
        // locale=* matches no listed code, so it gets a 400 here, while Contentful answers it with
        // every locale of each field.
        for (JsonNode l : space.path("locales")) if (l.path("code").asText().equals(code)) return code;
        throw badRequest("Unknown locale: " + code);
    }

    /** The locale, then its fallback, and so on, ending with the default locale. */
    private List<String> fallbackChain(String locale) {
        List<String> chain = new ArrayList<>();
        for (String code = locale; code != null && !chain.contains(code); ) {
            chain.add(code);
            String next = null;
            for (JsonNode l : space.path("locales")) {
                if (l.path("code").asText().equals(code) && l.path("fallbackCode").isTextual()) next = l.path("fallbackCode").asText();
            }
            code = next;
        }
        if (!chain.contains(defaultLocale())) chain.add(defaultLocale());
        return chain;
    }

    // endregion

    private static List<JsonNode> listOf(JsonNode array) {
        List<JsonNode> out = new ArrayList<>();
        array.forEach(out::add);
        return out;
    }

    private static StubServer.HttpError notFound(String message) {
        return error(404, "NotFound", message);
    }

    private static StubServer.HttpError badRequest(String message) {
        return error(400, "BadRequest", message);
    }

    private static StubServer.HttpError error(int status, String id, String message) {
        ObjectNode body = StubServer.obj();
        body.putObject("sys").put("type", "Error").put("id", id);
        body.put("message", message);
        return new StubServer.HttpError(status, body);
    }
}
