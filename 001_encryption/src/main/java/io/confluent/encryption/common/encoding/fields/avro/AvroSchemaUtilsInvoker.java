/*
 * Finds, once per class load, which overload of AvroSchemaUtils.getSchema exists on the classpath,
 * then calls it reflectively to derive an Avro schema from any object. The candidates differ only
 * in how many boolean parameters follow the object (one, two or three), and the enum order decides
 * which is tried first. discoverVersion fills the static cache during class initialization.
 * deriveSchemaFromRecord reads that cache, and invokeMethod supplies the argument list that
 * matches the cached overload.
 */
package io.confluent.encryption.common.encoding.fields.avro;

import io.confluent.encryption.common.exceptions.EncryptionRuntimeException;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvroSchemaUtilsInvoker {

    private static final Logger log = LoggerFactory.getLogger(AvroSchemaUtilsInvoker.class);

    public final static String GET_SCHEMA = "getSchema";

    /**
     * Computed during static initialization; if no overload is found, the exception escapes class
     * initialization, the JVM reports ExceptionInInitializerError and the class cannot be used.
     */
    private static final ReflectionCache cachedVersion = discoverVersion();

    public <T> Schema deriveSchemaFromRecord(T rec) {
        try {
            // Every reflective failure, including an exception thrown inside getSchema itself, is
            // rewrapped as EncryptionRuntimeException.
            return this.invokeMethod(rec, cachedVersion);
        } catch (Exception e) {
            throw new EncryptionRuntimeException("Unexpected error invoking cached method version", e);
        }
    }

    private static ReflectionCache discoverVersion() {
        CPVersion[] versions = CPVersion.values();
        // Tries V601, then V602, then V620, and keeps the first that resolves. For example, if
        // only getSchema(Object, boolean, boolean) exists, V601 throws NoSuchMethodException and
        // is logged, and V602 is cached.
        for (CPVersion versionToTry : versions) {
            try {
                Method method = reflectMethod(versionToTry);
                return new ReflectionCache(versionToTry, method);
            } catch (Exception e) {
                log.info("Failed invoking method against version {}, trying next...", versionToTry);
            }
        }
        throw new EncryptionRuntimeException(getMsg());
    }

    private <T> Schema invokeMethod(T rec, ReflectionCache ver) throws IllegalAccessException, InvocationTargetException {
        Schema result = null;
        switch (ver.getCachedVersion()) {
            case V601:
                // getSchema is static, so the invocation target is null; the number of booleans
                // after the record must match the parameter list chosen in reflectMethod.
                result = (Schema) ver.getSchemaMethod().invoke(null, rec, true);
                break;
            case V602:
                result = (Schema) ver.getSchemaMethod().invoke(null, rec, true, false);
                break;
            case V620:
                result = (Schema) ver.getSchemaMethod().invoke(null, rec, true, false, false);
                break;
        }
        return result;
    }

    private static Method reflectMethod(CPVersion ver) throws NoSuchMethodException {
        Method  getSchemaMethod;
        switch (ver) {
            case V601:
                // getMethod sees only public methods, inherited ones included; a missing overload
                // throws NoSuchMethodException, which discoverVersion treats as a signal to try
                // the next version.
                getSchemaMethod = AvroSchemaUtils.class.getMethod(GET_SCHEMA, Object.class, boolean.class);
                break;
            case V602:
                getSchemaMethod = AvroSchemaUtils.class.getMethod(GET_SCHEMA, Object.class, boolean.class, boolean.class);
                break;
            case V620:
                getSchemaMethod = AvroSchemaUtils.class.getMethod(GET_SCHEMA, Object.class, boolean.class, boolean.class, boolean.class);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + ver);
        }
        return getSchemaMethod;
    }

    private static String getMsg() {
        return "Unexpected AK binding - cannot find " + AvroSchemaUtils.class.getSimpleName() + " method to bind to.";
    }

    private enum CPVersion {
        V601,
        V602,
        V620
    }

    /**
     * Lombok generates the all-args constructor and the getCachedVersion and getSchemaMethod
     * getters used above.
     */
    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    @Getter
    private static final class ReflectionCache {
        private final CPVersion cachedVersion;
        private final Method schemaMethod;
    }
}
