/*
 * Holds the per-record state of one encode or decode run: topic, headers, the key/value flag, the
 * original input and a mutable working copy, user data, and a cipher cache preloaded from the
 * headers. executeInContext is the entry point. It builds the context, runs the callback, wraps
 * any Exception in EncodingRuntimeException, and writes the cipher cache back to the headers
 * whether the callback succeeded or failed. Handler and cipher lookups resolve the name through
 * the stack's default name resolver with the topic, then use the cipher cache. Encryption and
 * tokenization calls delegate to the stack and pass this context along.
 */
package io.confluent.encryption.common.encoding;

import io.confluent.encryption.common.EncryptionStack;
import io.confluent.encryption.common.configuration.ScopeRegistry;
import io.confluent.encryption.common.crypto.cipher.Cipher;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherHandler;
import io.confluent.encryption.common.crypto.cipher.handlers.CipherProperties;
import io.confluent.encryption.common.crypto.cipher.impl.cache.CacheableCipher;
import io.confluent.encryption.common.dynamic.NameResolvers;
import io.confluent.encryption.common.encoding.configuration.CipherConfiguration;
import io.confluent.encryption.common.exceptions.EncodingRuntimeException;
import io.confluent.encryption.common.tokenization.TokenizationExecutionContext;
import io.confluent.encryption.common.tokenization.tokenizer.types.Value;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.StreamSupport;

import org.apache.kafka.common.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncodingExecutionContext implements TokenizationExecutionContext {
    private static final Logger log = LoggerFactory.getLogger(EncodingExecutionContext.class);

    private final String topic;
    private final Headers headers;
    private final EncryptionStack stack;
    private final EncodingCipherCache cipherCache;
    private final Map<String, Object> userData = new HashMap<>();
    private final boolean forKey;
    /**
     * The untouched input. data starts as the same object and changes only through setData.
     */
    private final Object dataToProcess;
    private Object data;

    public Charset getStringEncoding() {
        return stack.getEncryption().getStringEncoding();
    }

    public EncryptionStack getStack() {
        return stack;
    }

    public ScopeRegistry getRegistry() {
        return stack.getRegistry();
    }

    public String getTopic() {
        return topic;
    }

    public Headers getHeaders() {
        return headers;
    }

    public Object getDataToProcess() {
        return dataToProcess;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isForKey() {
        return forKey;
    }

    @FunctionalInterface
    public interface ExecuteInContext<T> {
        T doExecute(EncodingExecutionContext encodingExecutionContext);
    }

    public static <T> T executeInContext(
            String topic,
            Headers headers,
            Object originalData,
            boolean forKey,
            EncryptionStack encryptionStack,
            ExecuteInContext<T> toExecute) {
        Objects.requireNonNull(toExecute);
        // The constructor rejects null headers or a null stack with NullPointerException. This
        // happens outside the try, so that exception is not wrapped.
        EncodingExecutionContext executionContext = new EncodingExecutionContext(topic, headers, originalData, forKey, encryptionStack);

        try {
            return toExecute.doExecute(executionContext);
        } catch (Exception t) {
            String msg = "Error during encoding execution.";
            throw new EncodingRuntimeException(msg, t);
        } finally {
            // Runs on success and on failure, so ciphers used before an error are still recorded
            // in the headers.
            executionContext.cipherCache.toHeader(headers, forKey);
        }
    }

    private EncodingExecutionContext(String topic, Headers headers, Object dataToProcess, boolean forKey, EncryptionStack encryptionStack) {
        Objects.requireNonNull(headers);
        Objects.requireNonNull(encryptionStack);
        this.topic = topic;
        this.headers = headers;
        this.dataToProcess = dataToProcess;
        this.data = dataToProcess;
        this.stack = encryptionStack;
        this.forKey = forKey;

        // Built last, from the same headers and key flag, so preloading reads the header variant
        // that toHeader later writes.
        cipherCache = new EncodingCipherCache(headers, forKey, encryptionStack);
    }

    public synchronized <T> void putUserData(String key, T value) {
        userData.put(key, value);
    }

    /**
     * The cast is unchecked. A type mismatch surfaces as ClassCastException where the caller uses
     * the value.
     */
    public synchronized <T> T getUserData(String key) {
        return (T) userData.get(key);
    }

    public synchronized CipherHandler getHandler(CipherConfiguration cfg) {
        return getHandler(
                cfg.getCipherName(this),
                cfg.getCipherProperties(this),
                cfg.getProviderName(this)
        );
    }

    /**
     * The provider and properties are read once, when this method is called. Cipher names are
     * split on commas and their handlers are looked up lazily, on each pass over the iterable. For
     * example, "a, b,,c" yields handlers for a, b and c. Repeated passes hit the cipher cache.
     */
    public Iterable<CipherHandler> getHandlers(CipherConfiguration cfg) {
        String providerName = cfg.getProviderName(this);
        CipherProperties properties = cfg.getCipherProperties(this);

        String cipherNames = cfg.getCipherName(this);
        return () -> StreamSupport.stream(split(cipherNames).spliterator(), false)
                .map(cipherName -> getHandler(
                        cipherName,
                        properties,
                        providerName)).iterator();
    }

    /**
     * Every handler lookup by name or config ends here, so name resolution is applied exactly
     * once, before the cache is asked.
     */
    public synchronized CipherHandler getHandler(String cipherName, CipherProperties properties, String providerName) {
        return cipherCache.getHandler(
                resolveName(cipherName, NameResolvers.DEFAULT_NAME_RESOLVER_NAME),
                properties,
                providerName
        );
    }

    public synchronized CipherHandler getHandler(String cipherName, CipherConfiguration cfg) {
        return getHandler(cipherName, cfg.getCipherProperties(this), cfg.getProviderName(this));
    }

    public synchronized Cipher getCipher(CipherConfiguration cfg) {
        return getCipher(resolveName(cfg.getCipherName(this), NameResolvers.DEFAULT_NAME_RESOLVER_NAME), cfg.getProviderName(this));
    }

    /**
     * Uses the stack's global cipher cache, not the per-record one. The configured cipher name is
     * passed without resolution.
     */
    public synchronized Cipher getCachedCipher(String cipherID, CipherConfiguration cfg) {
        return stack.getGlobalCipherCache().getCipher(
                cipherID,
                cfg.getCipherName(this)
        );
    }

    /**
     * The cipher is wrapped in a CacheableCipher before storing, and the wrapper is what the
     * caller gets back.
     */
    public synchronized Cipher putCachedCipher(Cipher cipher, CipherConfiguration cfg) {
        CacheableCipher cacheableCipher = new CacheableCipher(cipher);
        stack.getGlobalCipherCache().putCipher(cacheableCipher);
        return cacheableCipher;
    }

    public byte[] encrypt(byte[] bytesToEncrypt, CipherConfiguration cfg) {
        return stack.getEncryption().encrypt(getHandler(cfg), bytesToEncrypt);
    }

    public byte[] encrypt(byte[] bytesToEncrypt, CipherHandler handler) {
        return stack.getEncryption().encrypt(handler, bytesToEncrypt);
    }

    public byte[] decrypt(byte[] bytesToDecrypt, CipherConfiguration cfg) {
        return stack.getEncryption().decrypt(getHandler(cfg), bytesToDecrypt);
    }

    public String decrypt(String stringToDecrypt, CipherConfiguration cfg) {
        return stack.getEncryption().decrypt(getHandler(cfg), stringToDecrypt);
    }

    public byte[] decrypt(byte[] bytesToDecrypt, CipherHandler handler) {
        return stack.getEncryption().decrypt(handler, bytesToDecrypt);
    }

    public byte[] decrypt(byte[] bytesToDecrypt, Cipher cipher, CipherConfiguration cipherConfiguration) {
        // Builds a fresh handler from the given cipher, bypassing the per-record handler cache.
        return stack.getEncryption().decrypt(cipher.getHandler(cipherConfiguration.getCipherProperties(this)), bytesToDecrypt);
    }

    public String decrypt(String stringToDecrypt, CipherHandler handler) {
        return stack.getEncryption().decrypt(handler, stringToDecrypt);
    }

    public Value getToken(Value value, Map<String, Object> properties) {
        return stack.getTokenization().getToken(value, properties, this);
    }

    public Value getFormattedToken(Value value, String pattern, Map<String, Object> properties) {
        return stack.getTokenization().getFormattedToken(value, pattern, properties, this);
    }

    public Value getValue(Value toDetokenize, Map<String, Object> properties) {
        return stack.getTokenization().getValue(toDetokenize, properties, this);
    }

    public Value getValue(Value toDetokenize, String pattern, Map<String, Object> properties) {
        return stack.getTokenization().getValue(toDetokenize, pattern, properties, this);
    }

    /**
     * The resolver gets the topic, so the same configured name can resolve differently per topic.
     */
    private String resolveName(String name, String resolverName) {
        return stack.getNameResolvers()
                .getResolver(resolverName)
                .resolve(name, topic);
    }

    private Cipher getCipher(String cipherName, String providerName) {
        return cipherCache.getCipher(cipherName, providerName);
    }

    private static Iterable<String> split(String text) {
        // With a null name list there are no handlers, so getHandlers yields an empty iteration.
        if (text == null) {
            return Collections.emptyList();
        }

        // Because this is a method reference to iterator, each iterator() call rebuilds the
        // stream, so the Iterable can be traversed more than once.
        return Arrays.stream(text.split(","))
                .map(String::trim)
                .filter(name -> !name.isEmpty())::iterator;
    }
}
