/*
 * Tests the Azure Key Vault stacks chosen by encryption.stack.class. The parameterized test only
 * expands a producer or consumer configuration and checks the provider chain that results: a data
 * cipher provider and a master provider over an Azure KMS provider, with the wrapping key resolved
 * through the master. The round-trip test starts KeyVaultServer on the IDENTITY_ENDPOINT port and
 * sends records through the secured string serde. It then unwraps the key from a record header
 * directly with the Azure SDK, which shows that the data key was wrapped by the vault key.
 */
package io.confluent.encryption.common.configuration;

import static io.confluent.encryption.serializers.KafkaClients.valueDeserializer;
import static io.confluent.encryption.serializers.KafkaClients.valueSerializer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.azure.identity.ManagedIdentityCredentialBuilder;
import com.azure.security.keyvault.keys.KeyClientBuilder;
import com.azure.security.keyvault.keys.cryptography.CryptographyClientBuilder;
import com.azure.security.keyvault.keys.cryptography.models.KeyWrapAlgorithm;

import io.confluent.encryption.common.crypto.cipher.impl.AzureCipherProvider;
import io.confluent.encryption.common.crypto.cipher.impl.CachedCipherProvider;
import io.confluent.encryption.serializers.common.SecuredStringDeserializer;
import io.confluent.encryption.serializers.common.SecuredStringSerializer;
import io.confluent.encryption.standin.keyvault.KeyVaultServer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The Azure Key Vault provider stacks named by {@code encryption.stack.class}. */
class AzureStackJobsTest {

    /**
     * The prefix is the serde entry, value.serializer or value.deserializer, so the data and
     * wrapping key names sit under it, while the vault URL and credential type go in the
     * kmsprovider namespace.
     */
    private static Map<String, Object> stack(String stackClass, String prefix, String vaultUrl) {
        Map<String, Object> props = new HashMap<>();
        props.put("encryption.stack.class", stackClass);
        props.put(prefix + ".key", "orders-data");
        props.put(prefix + ".wrapping.key", "vaultkey");
        props.put("kmsprovider.provider.vault.custom.url", vaultUrl);
        props.put("kmsprovider.provider.vault.credential.type", "ManagedIdentity");
        return props;
    }

    /**
     * Each row gives a stack, the prefix it is used under, and the data cipher provider it must
     * select.
     */
    @ParameterizedTest
    @CsvSource({
        "AzureKMSProducerStack, value.serializer, io.confluent.encryption.common.crypto.cipher.impl.CachedCipherProvider",
        "AzureKMSConsumerStack, value.deserializer, io.confluent.encryption.common.crypto.cipher.impl.LocalCipherProvider"
    })
    void stackExpandsIntoProvidersUnderTheUsersKeys(String stackClass, String prefix, String dataProvider) {
        Map<String, Object> user = stack(stackClass, prefix, "https://localhost:1");
        // This user value sits in a namespace that the stack also fills, and the final loop checks
        // that the expansion does not overwrite it.
        user.put("mastercipherprovider.provider.name", "myvault");

        Map<String, ?> config = ConfigurationProvider.getConfiguration(user, prefix, null).getConfiguration();

        assertEquals("datacipherprovider", config.get("encryption.provider.name"));
        assertEquals(dataProvider, config.get("datacipherprovider.provider.class"));
        assertEquals(CachedCipherProvider.class.getName(), config.get("mastercipherprovider.provider.class"));
        assertEquals(AzureCipherProvider.class.getName(), config.get("kmsprovider.provider.class"));
        assertEquals("mastercipherprovider", config.get(prefix + ".wrapping.key.provider.name"));
        // Every user entry must come out of the expansion unchanged, and the key is the failure
        // message so a mismatch names the entry.
        user.forEach((key, value) -> assertEquals(value, config.get(key), key));
    }

    @Test
    void recordsRoundTripWithTheDataKeyWrappedInTheVault() throws Exception {
        // String.valueOf turns a missing variable into the text null, so the host check fails with
        // its message instead of a NullPointerException.
        URI endpoint = URI.create(String.valueOf(System.getenv("IDENTITY_ENDPOINT")));
        assertEquals("localhost", endpoint.getHost(), "IDENTITY_ENDPOINT must name the local stand-in");
        // The server holds one key, vaultkey, the wrapping key named by the stack settings, and
        // expects IDENTITY_HEADER as its secret, which the ManagedIdentity credential also reads.
        KeyVaultServer.start(endpoint.getPort(), Map.of("secret", System.getenv("IDENTITY_HEADER"), "keys", "vaultkey"));
        String vaultUrl = "https://localhost:" + endpoint.getPort();
        Map<String, Object> producer = stack("AzureKMSProducerStack", "value.serializer", vaultUrl);
        producer.put("value.serializer", SecuredStringSerializer.class.getName());
        Map<String, Object> consumer = stack("AzureKMSConsumerStack", "value.deserializer", vaultUrl);
        consumer.put("value.deserializer", SecuredStringDeserializer.class.getName());
        Serializer<String> serializer = valueSerializer(producer);
        Deserializer<String> deserializer = valueDeserializer(consumer);

        Headers headers = new RecordHeaders();
        for (String value : new String[]{"first order", "second order"}) {
            // The headers are replaced for each record, so after the loop they hold only the
            // second record's headers.
            headers = new RecordHeaders();
            byte[] wire = serializer.serialize("orders", headers, value);
            assertFalse(new String(wire, StandardCharsets.UTF_8).contains(value));
            assertEquals(value, deserializer.deserialize("orders", headers, wire));
        }

        // Keeps the last header whose key ends in wrapping key name then data key name; if none
        // matches it stays null and the unwrap below fails.
        Header wrapped = null;
        for (Header header : headers) {
            wrapped = header.key().endsWith("/vaultkey/orders-data") ? header : wrapped;
        }
        var credential = new ManagedIdentityCredentialBuilder().build();
        // Unwrapping needs the full key identifier, so it is fetched first;
        // disableChallengeResourceVerification lets the client accept a challenge from a localhost
        // vault.
        String kid = new KeyClientBuilder().vaultUrl(vaultUrl).credential(credential)
            .disableChallengeResourceVerification().buildClient().getKey("vaultkey").getId();
        byte[] dataKey = new CryptographyClientBuilder().keyIdentifier(kid).credential(credential)
            .disableChallengeResourceVerification().buildClient()
            .unwrapKey(KeyWrapAlgorithm.RSA_OAEP_256, wrapped.value()).getKey();
        // 32 bytes is a 256-bit data key.
        assertEquals(32, dataKey.length);
    }
}
