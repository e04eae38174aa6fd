/*
 * Adapts a Kafka Connect Struct to the wrapper interface. Field ids are the field names of the
 * struct's schema, captured in schema order when the wrapper is built. Values are read and written
 * through the Struct itself.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo.internal;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;

public class JSONStructWrapper implements ObjectWrapper<Object> {
    private final Struct struct;
    private final List<Object> fields;

    public JSONStructWrapper(final Struct struct) {
        this.struct = struct;
        // The names are kept as Objects so the list can be returned as Collection<Object> and
        // searched with the raw id.
        fields = this.struct.schema().fields().stream()
            .<Object>map(Field::name)
            .collect(Collectors.toList());
    }

    @Override
    public Collection<Object> getAllFieldName() {
        return fields;
    }

    @Override
    public boolean contains(Object fieldId) {
        // Unlike get, contains does not call toString on the id, so only String ids can match.
        return fields.contains(fieldId);
    }

    @Override
    public Object getRecord() {
        return struct;
    }

    @Override
    public Object get(Object fieldId) {
        // Unknown names read as null instead of reaching Struct.get, which rejects a field that is
        // not in its schema.
        return fields.contains(fieldId.toString()) ? struct.get(fieldId.toString()) : null;
    }

    @Override
    public void put(Object fieldId, Object value) {
        // Struct.put checks the value against the field's schema and rejects unknown names, so a
        // bad value fails here.
        this.struct.put(fieldId.toString(), value);
    }

    @Override
    public ObjectWrapper<Object> copy(ParsedSchema schema) {
        return JSONWrapperFactory.getWrapper(struct, true);
    }

    @Override
    public String getTypeName() {
        return struct.getClass().getTypeName();
    }
}
