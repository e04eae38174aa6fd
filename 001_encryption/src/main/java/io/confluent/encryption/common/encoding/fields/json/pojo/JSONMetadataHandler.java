/*
 * Binds one metadata entry to a field selector and a secured command. The constructor picks a
 * recursive selector when the field path starts with "//" and a path selector otherwise. It then
 * obtains the encoding or decoding command from the factory, passing null schema and field
 * placeholders. execute lets the selector visit the matching fields and runs the command once per
 * match.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo;

import io.confluent.encryption.common.encoding.EncodingExecutionContext;
import io.confluent.encryption.common.encoding.fields.NullSecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.AbstractFieldCommand;
import io.confluent.encryption.common.encoding.fields.common.commands.Command;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.SecuredCommandFactory;
import io.confluent.encryption.common.encoding.fields.common.metadata.Metadata;
import io.confluent.encryption.common.encoding.fields.json.pojo.internal.PathFieldProcessor;
import io.confluent.encryption.common.encoding.fields.json.pojo.internal.RecursiveFieldProcessor;

public class JSONMetadataHandler implements Command<ObjectWrapper<Object>> {
    private final AbstractFieldCommand<Object> command;
    private final JSONFieldProcessor processor;

    public JSONMetadataHandler(final Metadata metadata, boolean forEncoding) {
        final String expression = metadata.getFieldPath();

        // Example: "//ssn" goes to RecursiveFieldProcessor and "customer.ssn" goes to
        // PathFieldProcessor; in both cases the whole expression is passed, prefix included.
        if (expression.startsWith("//")) {
            this.processor = new RecursiveFieldProcessor(expression);
        } else {
            this.processor = new PathFieldProcessor(expression);
        }

        this.command = SecuredCommandFactory.getCommand(
            metadata,
            forEncoding,
            new NullSecuredSchema(),
            new NullSecuredSchema.NullSecuredField()
        );
    }

    @Override
    public ObjectWrapper<Object> execute(final ObjectWrapper<Object> record, final EncodingExecutionContext executionContext) {
        // The command gets the containing wrapper and the key rather than the field value, along
        // with the execution context of the current record.
        processor.processObject(record, (jsonImpl, fieldKey) -> command.execute(jsonImpl, fieldKey, executionContext));

        return record;
    }
}
