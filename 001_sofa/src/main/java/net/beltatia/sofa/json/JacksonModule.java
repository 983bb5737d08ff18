/*
 * Registers a serializer and a deserializer for the Document interface, so an ObjectMapper reads
 * and writes documents in Codec's layout, including documents nested in other objects such as
 * BulkUpdate's list. The serializer's generator comes from the mapper and carries its codec.
 */
package net.beltatia.sofa.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import net.beltatia.sofa.doc.Document;

/**
 * Writes and reads Document through Codec.
 */
public class JacksonModule extends SimpleModule {
    public JacksonModule() {
        super("sofa");
        addSerializer(Document.class, new JsonSerializer<>() {
            @Override
            public void serialize(Document doc, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                Codec.writeDocument(gen, doc);
            }
        });
        addDeserializer(Document.class, new JsonDeserializer<>() {
            @Override
            public Document deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
                // Jackson calls this with the parser on the object's START_OBJECT, which
                // parseDocument requires.
                return Codec.parseDocument(parser);
            }
        });
    }
}
