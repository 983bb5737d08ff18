/*
 * Converts between Document and Jackson token streams by walking the tokens by hand. writeDocument
 * emits the reserved fields and then the body, and parseDocument reads them back. parseRevisions,
 * parseRevPath and readValue each consume one value and leave the parser on that value's last
 * token, so the caller's loop can advance past it.
 */
package net.beltatia.sofa.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.beltatia.sofa.doc.Document;
import net.beltatia.sofa.doc.ImmutableDocumentImpl;
import net.beltatia.sofa.doc.InvalidDocumentException;
import net.beltatia.sofa.doc.RevPath;

/**
 * Reads and writes a document as the document-database HTTP API does: "_id", "_rev", "_deleted"
 * (only when true), "_revisions" (only when there is a history), then the body's own fields. The
 * parser needs no codec; the generator needs one for the body's values.
 */
public final class Codec {
    private Codec() {
    }

    public static void writeDocument(JsonGenerator gen, Document doc) throws IOException {
        gen.writeStartObject();
        // Id and revision are left out when null, so a document that has not been saved is written
        // without them.
        if (doc.getId() != null) {
            gen.writeStringField("_id", doc.getId());
        }
        if (doc.getRevision() != null) {
            gen.writeStringField("_rev", doc.getRevision());
        }
        if (doc.isDeleted()) {
            gen.writeBooleanField("_deleted", true);
        }
        RevPath revPath = doc.getRevPath();
        if (revPath != null) {
            gen.writeObjectFieldStart("_revisions");
            gen.writeNumberField("start", revPath.start);
            // The hash list goes through writeObjectField too, so it also needs the generator's
            // codec, not just the body values.
            gen.writeObjectField("ids", revPath.ids);
            gen.writeEndObject();
        }
        // Body fields follow copyBody's order, which for ImmutableDocumentImpl is insertion order.
        for (Map.Entry<String, Object> field : doc.copyBody().entrySet()) {
            gen.writeObjectField(field.getKey(), field.getValue());
        }
        gen.writeEndObject();
    }

    /**
     * The parser must be on the document's START_OBJECT; reading stops at its END_OBJECT. Other
     * "_" fields are skipped.
     */
    public static Document parseDocument(JsonParser parser) throws IOException {
        String id = null;
        String rev = null;
        boolean deleted = false;
        RevPath revPath = null;
        Map<String, Object> body = new LinkedHashMap<>();
        // Each pass reads one field name. The loop stops on the first token that is not a field
        // name, which is the object's END_OBJECT.
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.currentName();
            // Advancing here puts the parser on the value, which every branch below expects,
            // including skipChildren on a nested start token.
            parser.nextToken();
            switch (name) {
                case "_id":
                    id = parser.getValueAsString();
                    break;
                case "_rev":
                    rev = parser.getValueAsString();
                    break;
                case "_deleted":
                    deleted = parser.getValueAsBoolean();
                    break;
                case "_revisions":
                    revPath = parseRevisions(parser);
                    break;
                default:
                    // Unknown reserved fields such as "_conflicts" are skipped whole, nested
                    // content included; skipChildren does nothing on a scalar.
                    if (name.startsWith("_")) {
                        parser.skipChildren();
                    } else {
                        body.put(name, readValue(parser));
                    }
            }
        }
        return new ImmutableDocumentImpl(id, rev, deleted, body, revPath);
    }

    private static RevPath parseRevisions(JsonParser parser) throws IOException {
        Long start = null;
        List<String> ids = null;
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.currentName();
            parser.nextToken();
            if (name.equals("start")) {
                // getLongValue throws on a non-numeric token, so a string "3" is rejected rather
                // than converted.
                start = parser.getLongValue();
            } else if (name.equals("ids")) {
                ids = parseRevPath(parser);
            } else {
                parser.skipChildren();
            }
        }
        // Both keys are required and ids must be non-empty, because a history without a first hash
        // has no newest revision.
        if (start == null || ids == null || ids.isEmpty()) {
            throw new InvalidDocumentException("invalid _revisions");
        }
        return new RevPath(start, ids);
    }

    /**
     * Reads a JSON array of strings; the parser must be on its START_ARRAY.
     */
    public static List<String> parseRevPath(JsonParser parser) throws IOException {
        // Keeps a string or an object from being read as a list.
        if (parser.currentToken() != JsonToken.START_ARRAY) {
            throw new InvalidDocumentException("expected an array of revisions");
        }
        List<String> revs = new ArrayList<>();
        // Elements are read with getValueAsString, so a number becomes its text and a JSON null
        // element stays null.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            revs.add(parser.getValueAsString());
        }
        return revs;
    }

    /**
     * Converts the current value recursively into LinkedHashMaps that keep key order, lists,
     * strings, numbers and booleans. JSON null and any token not listed become null.
     */
    private static Object readValue(JsonParser parser) throws IOException {
        switch (parser.currentToken()) {
            case START_OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    String name = parser.currentName();
                    parser.nextToken();
                    map.put(name, readValue(parser));
                }
                return map;
            case START_ARRAY:
                List<Object> list = new ArrayList<>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    list.add(readValue(parser));
                }
                return list;
            case VALUE_STRING:
                return parser.getText();
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                // getNumberValue gives the smallest type Jackson picks, such as Integer for 1 and
                // Double for 2.5.
                return parser.getNumberValue();
            case VALUE_TRUE:
            case VALUE_FALSE:
                return parser.getBooleanValue();
            default:
                return null;
        }
    }
}
