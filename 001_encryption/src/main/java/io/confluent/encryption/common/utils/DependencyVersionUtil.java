package io.confluent.encryption.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Optional;
import java.util.Properties;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the version of a dependency: from its Maven descriptor when the named artifact is on the
 * classpath, otherwise from the Maven descriptor or the manifest of the jar or classes directory
 * that holds the given class.
 */
public class DependencyVersionUtil {

    private static final Logger log = LoggerFactory.getLogger(DependencyVersionUtil.class);

    public static Optional<String> getVersion(Class<?> clazz, String groupId, String artifactId) {
        Optional<String> version = readVersion(clazz.getClassLoader().getResourceAsStream(
            "META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties"));
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        if (version.isPresent() || codeSource == null) {
            return version;
        }
        try {
            Path location = Paths.get(codeSource.getLocation().toURI());
            if (Files.isDirectory(location)) {
                return getVersion(location);
            }
            try (FileSystem jar = FileSystems.newFileSystem(location)) {
                return getVersion(jar.getPath("/"));
            }
        } catch (Exception e) {
            log.warn("Unable to read the version of the code source of '{}'.", clazz.getName(), e);
            return Optional.empty();
        }
    }

    private static Optional<String> getVersion(Path root) throws IOException {
        Path maven = root.resolve("META-INF/maven");
        if (Files.isDirectory(maven)) {
            try (Stream<Path> files = Files.walk(maven, 3)) {
                Optional<Path> descriptor = files.filter(p -> p.endsWith("pom.properties")).findFirst();
                if (descriptor.isPresent()) {
                    return readVersion(Files.newInputStream(descriptor.get()));
                }
            }
        }
        Path manifest = root.resolve("META-INF/MANIFEST.MF");
        if (!Files.exists(manifest)) {
            return Optional.empty();
        }
        try (InputStream in = Files.newInputStream(manifest)) {
            return Optional.ofNullable(new Manifest(in).getMainAttributes().getValue("Implementation-Version"));
        }
    }

    private static Optional<String> readVersion(InputStream stream) {
        if (stream == null) {
            return Optional.empty();
        }
        try (InputStream in = stream) {
            Properties properties = new Properties();
            properties.load(in);
            return Optional.ofNullable(properties.getProperty("version"));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
