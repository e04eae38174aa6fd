/*
 * Contract for walking a wrapped JSON value and handing each matched field to a callback as its
 * containing wrapper plus that field's key.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo;

import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;

public interface JSONFieldProcessor {

    interface Processor {
        void processField(ObjectWrapper<Object> jsonImpl, Object fieldKey);
    }

    void processObject(ObjectWrapper<Object> jsonImpl, Processor processor);
}
