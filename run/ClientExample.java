import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;

/**
 * The library's serializers in an application: a KafkaProducer and a KafkaConsumer built from one
 * properties file. Each non-blank line of standard input becomes a record value: the text itself, or,
 * when the file names {@code value.schema.file}, the Avro record that the JSON line describes in that
 * schema. The producer sends them to {@code topic}; the consumer reads them back and prints each value.
 * <pre>java -cp "$CP" ClientExample.java config/app-text.properties &lt; lines.txt</pre>
 */
public class ClientExample {

  public static void main(String[] args) throws Exception {
    final Properties props = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
      props.load(reader);
    }
    final String topic = (String) props.remove("topic");
    final String schemaFile = (String) props.remove("value.schema.file");
    final Schema schema = schemaFile == null ? null : new Schema.Parser().parse(new File(schemaFile));

    final List<Object> values = new ArrayList<>();
    final BufferedReader in =
        new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      if (!line.isBlank()) {
        values.add(schema == null ? line : new GenericDatumReader<>(schema)
            .read(null, DecoderFactory.get().jsonDecoder(schema, line)));
      }
    }

    // the first offset written to each partition, where the consumer starts
    final Map<TopicPartition, Long> start = new HashMap<>();
    try (KafkaProducer<Object, Object> producer = new KafkaProducer<>(props)) {
      for (Object value : values) {
        final RecordMetadata sent = producer.send(new ProducerRecord<>(topic, value)).get();
        start.putIfAbsent(new TopicPartition(topic, sent.partition()), sent.offset());
      }
    }

    try (KafkaConsumer<Object, Object> consumer = new KafkaConsumer<>(props)) {
      consumer.assign(start.keySet());
      start.forEach(consumer::seek);
      int received = 0;
      final long deadline = System.currentTimeMillis() + 30_000;
      while (received < values.size() && System.currentTimeMillis() < deadline) {
        for (ConsumerRecord<Object, Object> record : consumer.poll(Duration.ofMillis(500))) {
          System.out.println(record.value());
          received++;
        }
      }
    }
  }
}
