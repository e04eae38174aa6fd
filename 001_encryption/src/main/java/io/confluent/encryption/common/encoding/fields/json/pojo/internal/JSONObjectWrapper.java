/*
 * Adapts an arbitrary Java object to the wrapper interface through the accessors that
 * JSONFieldCache finds for its class. Field ids are turned into property names with toString, so
 * any key whose string form names a property works. Reads and writes go through the object's
 * getters and setters or its public fields, so setter side effects run on put.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo.internal;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class JSONObjectWrapper implements ObjectWrapper<Object> {
    private final Object jsonObject;
    private final Map<String, JSONFieldCache.Handler> fields;

    public JSONObjectWrapper(final Object jsonObject) {
        this.jsonObject = jsonObject;
        // The accessor map is shared through the cache, so a class is scanned at most once across
        // all wrappers of it.
        this.fields = JSONFieldCache.getInstance().getFields(jsonObject);
    }

    @Override
    public Object getRecord() {
        return this.jsonObject;
    }

    @Override
    public Iterator<Object> iterator() {
        // Values are read lazily, each through its getter or field, only as the iterator advances.
        return this.fields.values().stream()
            .map((handler) -> handler.getValue(jsonObject))
            .iterator();
    }

    @Override
    public Collection<Object> getAllFieldName() {
        // A copy is returned so that callers cannot remove names from the shared cached map
        // through its key set.
        return new ArrayList<>(this.fields.keySet());
    }

    @Override
    public boolean contains(Object fieldId) {
        return this.fields.containsKey(fieldId.toString());
    }

    @Override
    public Object get(Object fieldId) {
        JSONFieldCache.Handler handler = this.fields.get(fieldId.toString());
        // An unknown property name reads as null rather than failing.
        return handler == null ? null : handler.getValue(jsonObject);
    }

    @Override
    public void put(Object fieldId, Object value) {
        // An unknown property name has no handler, so put throws NullPointerException here.
        this.fields.get(fieldId.toString()).setValue(jsonObject, value);
    }

    @Override
    public ObjectWrapper<Object> copy(ParsedSchema schema) {
        return JSONWrapperFactory.getWrapper(jsonObject, true);
    }

    @Override
    public String getTypeName() {
        // getCanonicalName returns null for anonymous and local classes.
        return jsonObject.getClass().getCanonicalName();
    }
}
