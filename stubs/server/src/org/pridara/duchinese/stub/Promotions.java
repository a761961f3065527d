// Part of the stand-in server (not the real service): the promotions of documents/my_page, from
// stubs/server/data/promotions.json.
package org.pridara.duchinese.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;

/** The promotions running today (starts_at to ends_at, inclusive), with absolute image URLs. */
final class Promotions {
    private final JsonNode all;
    private final String imagesUrl;

    Promotions(Path dataDir, String baseUrl) {
        imagesUrl = baseUrl + "/files/images/";
        try {
            all = StubServer.JSON.readTree(StubServer.read(dataDir.resolve("promotions.json")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Nothing is ever bought here, so the answer is always unpaid. */
    JsonNode myPage() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        ObjectNode page = StubServer.JSON.createObjectNode().put("is_subscribed", false);
        ArrayNode running = page.putArray("promotions");
        for (JsonNode p : all) {
            if (today.isBefore(LocalDate.parse(p.path("starts_at").asText())) || today.isAfter(LocalDate.parse(p.path("ends_at").asText())))
                continue;
            ObjectNode out = p.deepCopy();
            out.remove("image");
            out.put("large_image_url", imagesUrl + p.path("image").asText());
            running.add(out);
        }
        return page;
    }
}
