/*
 * Provides a SecuredSchema in which every getter returns null, as does every getter of its nested
 * field type: no name, type, fields, alternatives, value type or properties. Code that receives it
 * cannot rely on any schema detail and has to handle null from each call, including lookups by
 * field name.
 */
package io.confluent.encryption.common.encoding.fields;

import java.util.List;
import java.util.Map;

public class NullSecuredSchema implements SecuredSchema {


    public static class NullSecuredField implements SecuredSchema.Field {
        @Override
        public String getName() {
            return null;
        }

        @Override
        public SecuredSchema getSchema() {
            return null;
        }

        @Override
        public Map<String, Object> getProperties() {
            return null;
        }
    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public SecuredSchema getValueType() {
        return null;
    }

    @Override
    public List<SecuredSchema> getTypes() {
        return null;
    }

    @Override
    public Type getType() {
        return null;
    }

    @Override
    public List<Field> getFields() {
        return null;
    }

    @Override
    public Field getField(String fieldName) {
        return null;
    }

    @Override
    public Map<String, Object> getProperties() {
        return null;
    }
}
