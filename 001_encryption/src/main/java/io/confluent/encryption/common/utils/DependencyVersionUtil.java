package io.confluent.encryption.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

/**
 * Finds the version of a dependency from the Maven descriptor that its jar holds, as seen by the
 * class loader of the given class.
 */
public class DependencyVersionUtil {

    public static Optional<String> getVersion(Class<?> clazz, String groupId, String artifactId) {
        try (InputStream in = clazz.getClassLoader().getResourceAsStream(
            "META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties")) {
            if (in == null) {
                return Optional.empty();
            }
            Properties properties = new Properties();
            properties.load(in);
            return Optional.ofNullable(properties.getProperty("version"));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
