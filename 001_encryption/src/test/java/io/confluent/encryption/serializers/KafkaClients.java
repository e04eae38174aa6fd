package io.confluent.encryption.serializers;

import java.util.HashMap;
import java.util.Map;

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

    private KafkaClients() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Serializer<T> valueSerializer(Map<String, Object> settings) {
        Map<String, Object> props = new HashMap<>(settings);
        props.putIfAbsent(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        ProducerConfig config = new ProducerConfig(props);
        Serializer<T> serializer = config.getConfiguredInstance(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, Serializer.class);
        serializer.configure(config.originals(), false);
        return serializer;
    }

    @SuppressWarnings("unchecked")
    public static <T> Deserializer<T> valueDeserializer(Map<String, Object> settings) {
        Map<String, Object> props = new HashMap<>(settings);
        props.putIfAbsent(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        ConsumerConfig config = new ConsumerConfig(props);
        Deserializer<T> deserializer = config.getConfiguredInstance(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, Deserializer.class);
        deserializer.configure(config.originals(), false);
        return deserializer;
    }
}
