/*
 * Checks that a document survives a round trip through an ObjectMapper with JacksonModule, and
 * through Codec alone with a plain JsonFactory parser. It also checks that the reserved fields
 * appear in the plain JSON shape, and that unknown "_" fields are dropped while null body values
 * are kept.
 */
package net.beltatia.sofa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.doc.RevPath;
import net.beltatia.sofa.json.Codec;
import net.beltatia.sofa.json.JacksonModule;

import org.junit.jupiter.api.Test;

class CodecTest {
    private final ObjectMapper om = new ObjectMapper().registerModule(new JacksonModule());

    @Test
    void aDocumentIsWrittenAndReadAgainThroughJacksonAndThroughACodeclessParser() throws Exception {
        Document doc = new ImmutableDocumentImpl("a", "3-c", true,
                Map.of("n", 1, "nested", Map.of("list", List.of("x", 2.5, false))),
                RevPath.fromList(List.of("3-c", "2-b", "1-a")));
        String json = om.writeValueAsString(doc);
        // Reading into a plain Map bypasses the module and shows the raw JSON keys.
        Map<?, ?> plain = om.readValue(json, Map.class);
        assertEquals(true, plain.get("_deleted"));
        // start reads back as Integer 3, the type Jackson picks for a small integer, so it equals
        // the Map.of value.
        assertEquals(Map.of("start", 3, "ids", List.of("c", "b", "a")), plain.get("_revisions"));

        Document viaModule = om.readValue(json, Document.class);
        JsonParser parser = new JsonFactory().createParser(json);
        // Moves the parser onto START_OBJECT, which parseDocument requires.
        parser.nextToken();
        Document viaCodec = Codec.parseDocument(parser);
        for (Document read : List.of(viaModule, viaCodec)) {
            assertEquals("a", read.getId());
            assertEquals("3-c", read.getRevision());
            assertTrue(read.isDeleted());
            assertEquals(List.of("3-c", "2-b", "1-a"), read.getRevPath().toList());
            assertEquals(doc.copyBody(), read.copyBody());
        }

        // "_conflicts" is skipped and "k":null is kept as a body entry with a null value, so the
        // body has one entry and is written back unchanged.
        Document live = om.readValue("{\"_id\":\"b\",\"_rev\":\"1-a\",\"_conflicts\":[],\"k\":null}", Document.class);
        assertEquals(false, live.isDeleted());
        assertNull(live.getRevPath());
        assertEquals(1, live.copyBody().size());
        assertEquals("{\"_id\":\"b\",\"_rev\":\"1-a\",\"k\":null}", om.writeValueAsString(live));
    }
}
