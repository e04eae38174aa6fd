package io.confluent.encryption.serializers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.kafka.schemaregistry.standin.SchemaRegistryServer;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Creates and configures value serializers and deserializers from a client configuration, as
 * KafkaProducer and KafkaConsumer do.
 */
public final class KafkaClients {

    /**
     * Lazily started on the first registryUrl call and kept for the life of the JVM.
     */
    private static SchemaRegistryServer registry;

    private KafkaClients() {
    }

    /** The URL of one Schema Registry stand-in shared by all tests of the JVM (ids stay unique). */
    public static synchronized String registryUrl() {
        // synchronized ensures concurrent first calls start only one server; port 0 lets it bind
        // any free port.
        try {
            if (registry == null) {
                registry = SchemaRegistryServer.start(0);
            }
            return registry.url();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Registers an Avro schema under a subject as a user does: POST /subjects/&lt;s&gt;/versions. */
    public static void register(String subject, String avroSchema) {
        try {
            // The REST body is a JSON object whose schema member holds the Avro schema as a
            // string, so the schema text is escaped inside it.
            String body = new ObjectMapper().writeValueAsString(Map.of("schema", avroSchema));
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(registryUrl() + "/subjects/" + subject + "/versions"))
                    .header("Content-Type", "application/vnd.schemaregistry.v1+json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 fails with the server's response body as the message.
            if (response.statusCode() != 200) {
                throw new IllegalStateException(response.body());
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Serializer<T> valueSerializer(Map<String, Object> settings) {
        Map<String, Object> props = new HashMap<>(settings);
        // The key class is set only when missing, because ProducerConfig rejects a configuration
        // without key.serializer.
        props.putIfAbsent(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        ProducerConfig config = new ProducerConfig(props);
        // Instantiates the class named by value.serializer; configure is then called explicitly
        // with all original entries, custom cipher settings included, and isKey false.
        Serializer<T> serializer = config.getConfiguredInstance(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, Serializer.class);
        serializer.configure(config.originals(), false);
        return serializer;
    }

    @SuppressWarnings("unchecked")
    public static <T> Deserializer<T> valueDeserializer(Map<String, Object> settings) {
        Map<String, Object> props = new HashMap<>(settings);
        // Same as for the producer: key.deserializer is a required ConsumerConfig entry.
        props.putIfAbsent(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        ConsumerConfig config = new ConsumerConfig(props);
        Deserializer<T> deserializer = config.getConfiguredInstance(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, Deserializer.class);
        deserializer.configure(config.originals(), false);
        return deserializer;
    }
}
