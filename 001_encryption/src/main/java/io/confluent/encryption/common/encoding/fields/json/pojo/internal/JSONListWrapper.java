/*
 * Adapts a List to the wrapper interface, using integer indexes as field names. The keys 0 to
 * size-1 are captured once at construction, so later adds or removes do not change what
 * getAllFieldName reports. get and put go straight to the backing list, and copy asks the factory
 * for a copying wrapper over that list.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo.internal;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class JSONListWrapper implements ObjectWrapper<Object> {
    private final List<Object> list;
    private final List<Object> keys;

    public JSONListWrapper(final List<Object> list) {
        this.list = list;
        keys = new ArrayList<>();

        for (int idx = 0; idx < list.size(); idx++) {
            keys.add(idx);
        }
    }

    @Override
    public Iterator<Object> iterator() {
        return list.iterator();
    }

    @Override
    public boolean contains(final Object fieldId) {
        // The id is cast to int, so a key that is not an Integer throws ClassCastException rather
        // than returning false.
        return (int) fieldId < this.list.size();
    }

    @Override
    public Collection<Object> getAllFieldName() {
        return keys;
    }

    @Override
    public List<Object> getRecord() {
        return list;
    }

    @Override
    public Object get(final Object fieldId) {
        return list.get((int)fieldId);
    }

    @Override
    public void put(Object fieldId, Object value) {
        // set replaces an existing slot; an index at or beyond the list size throws
        // IndexOutOfBoundsException instead of growing the list.
        list.set((int)fieldId, value);
    }

    @Override
    public ObjectWrapper<Object> copy(final ParsedSchema schema) {
        return JSONWrapperFactory.getWrapper(this.list, true);
    }


    @Override
    public String getTypeName() {
        return list.getClass().getTypeName();
    }
}
