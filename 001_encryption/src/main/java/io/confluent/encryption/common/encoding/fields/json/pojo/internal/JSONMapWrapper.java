/*
 * Adapts a Map to the wrapper interface, with the map's keys as field names and its values as
 * field values. Every operation reads or writes the backing map directly, and getAllFieldName
 * returns the live key set rather than a snapshot.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo.internal;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class JSONMapWrapper implements ObjectWrapper<Object> {
    private final Map<Object, Object> map;

    public JSONMapWrapper(final Map<Object, Object> map) {
        this.map = map;
    }

    @Override
    public Iterator<Object> iterator() {
        // Iterates values, not keys, matching the other wrappers whose iterators yield field
        // values.
        return map.values().iterator();
    }

    @Override
    public boolean contains(final Object fieldId) {
        return map.containsKey(fieldId);
    }

    @Override
    public Collection<Object> getAllFieldName() {
        return map.keySet();
    }

    @Override
    public Map<Object, Object> getRecord() {
        return map;
    }

    @Override
    public Object get(final Object fieldId) {
        return map.get(fieldId);
    }

    @Override
    public void put(Object fieldId, Object value) {
        // A missing key is added rather than rejected, so put can grow the map.
        map.put(fieldId, value);
    }

    @Override
    public ObjectWrapper<Object> copy(final ParsedSchema schema) {
        // Copying is left to the factory with the copy flag set, the same way every other wrapper
        // does it.
        return JSONWrapperFactory.getWrapper(map, true);
    }

    @Override
    public String getTypeName() {
        return map.getClass().getTypeName();
    }
}
