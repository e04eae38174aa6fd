/*
 * Chooses a serde configuration implementation at run time. getSchemaSerdeConfig reads the
 * kafka-schema-serializer version through DependencyVersionUtil and maps it to a Target. It then
 * loads every SchemaRegistryClientConfigFactory through ServiceLoader and keeps the one reporting
 * that target. Discovery and loading are repeated on each call, with nothing cached. A missing
 * version, or zero or several matching factories, raises EncryptionRuntimeException.
 */
package io.confluent.encryption.common.utils;

import com.google.common.collect.Lists;

import io.confluent.encryption.common.exceptions.EncryptionRuntimeException;
import io.confluent.kafka.serializers.AbstractKafkaSchemaSerDeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers which version of the Schema Registry serializer is on the classpath and then loads the
 * {@link SchemaRegistryClientConfigFactory} service bound to that version.
 */
public class SchemaRegistryClientConfigService {

    private static final Logger log = LoggerFactory.getLogger(SchemaRegistryClientConfigService.class);
    
    private static final String MAVEN_PACKAGE = "io.confluent";
    private static final String MAVEN_ARTIFACT = "kafka-schema-serializer";

    static AbstractKafkaSchemaSerDeConfig getSchemaSerdeConfig(Map<?, ?> props) {
        Target bindingTarget = SchemaRegistryClientConfigService.discoverBindingTarget();
        SchemaRegistryClientConfigFactory service = findService(bindingTarget);

        return service.get(props);
    }

    static Target discoverBindingTarget() {
        Optional<String> version = DependencyVersionUtil.getVersion(
            AbstractKafkaSchemaSerDeConfig.class,
            MAVEN_PACKAGE,
            MAVEN_ARTIFACT
        );

        return Target.fromVersion(version);
    }

    public enum Target {
        CP55, AK26;

        static Target fromVersion(Optional<String> version) {
            if (!version.isPresent()) {
                throw new EncryptionRuntimeException("Unable to determine version of Schema Registry client");
            }

            // Only major and minor count: the version is split at non-digits into at most three
            // parts and weighted major*100 + minor*10, so 5.5.1 gives 550 (CP55), while 5.6.0
            // gives 560 and 6.0.0 gives 600 (both AK26); a version with a single number such as
            // "6" has no numbers[1] and throws ArrayIndexOutOfBoundsException.
            String[] numbers = version.get().split("\\D", 3);
            int verNum = Integer.parseInt(numbers[0]) * 100 + Integer.parseInt(numbers[1]) * 10;
            if (verNum < 560) {
                return CP55;
            } else {
                return AK26;
            }
        }

    }

    /**
     * A fresh ServiceLoader scans the classpath on each call, and an empty result fails before any
     * filtering by target.
     */
    static SchemaRegistryClientConfigFactory findService(Target bindingTarget) {

        ServiceLoader<SchemaRegistryClientConfigFactory> loader
            = ServiceLoader.load(SchemaRegistryClientConfigFactory.class);

        ArrayList<SchemaRegistryClientConfigFactory> factories = Lists.newArrayList(loader.iterator());

        if (factories.isEmpty()) {
            throw new EncryptionRuntimeException("Fatal: No service binding found on the classpath");
        }

        List<SchemaRegistryClientConfigFactory> bindings = factories.stream()
            .filter(x -> x.getVersionEnum() == bindingTarget)
            .collect(Collectors.toList());

        // Zero matches and several matches both throw, so each target must have exactly one
        // registered factory.
        if (bindings.size() == 1) {
            SchemaRegistryClientConfigFactory factory = bindings.get(0);
            log.debug("Found {} streams bindings, detected {} AKStreams present, using implementation {}",
                factories.size(),
                bindingTarget,
                factory
            );
            return factory;
        } else {
            throw new EncryptionRuntimeException(
                StringUtils.msg(
                    "No binding found, or more than one found on the classpath for target {} (found: {} - )",
                    new Object[]{bindingTarget, bindings.size(), bindings}
                )
            );
        }

    }
}
