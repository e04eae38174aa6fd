/*
 * Hand-written Avro specific record with two string fields, ssn at position 0 and name at position
 * 1. Its schema puts the encrypt attribute from FieldSettings.ENCRYPT on ssn only, and Avro's
 * specific writer and reader reach the fields only through getSchema, get and put by position.
 */
package io.confluent.encryption.serializers.avro;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;

import io.confluent.encryption.serializers.FieldSettings;

/** A SpecificRecord as the Avro compiler would generate it, its ssn field marked {@code encrypt}. */
public class SpecificCustomer extends SpecificRecordBase {

    /**
     * The avro.java.string property makes Avro read these strings back as java.lang.String, which
     * the casts in put depend on.
     */
    public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"SpecificCustomer\","
            + "\"namespace\":\"io.confluent.encryption.serializers.avro\",\"fields\":[{\"name\":\"ssn\","
            + "\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"},\"encrypt\":" + FieldSettings.ENCRYPT + "},"
            + "{\"name\":\"name\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}}]}");

    public String ssn;
    public String name;

    public SpecificCustomer() {
    }

    public SpecificCustomer(String ssn, String name) {
        this.ssn = ssn;
        this.name = name;
    }

    @Override
    public Schema getSchema() {
        return SCHEMA$;
    }

    @Override
    public Object get(int field) {
        // Any index other than 0 maps to name, so the positions here must follow the schema's
        // field order.
        return field == 0 ? ssn : name;
    }

    @Override
    public void put(int field, Object value) {
        if (field == 0) {
            ssn = (String) value;
        } else {
            name = (String) value;
        }
    }
}
