/*
 * Finds every field whose name equals the expression, at any depth, and hands its primitive
 * content to the Processor. processObject scans each field of a container. A matching name goes to
 * the three-argument processValue, which processes the value if it is primitive and every
 * supported primitive beneath it otherwise. Other fields go to the two-argument processValue,
 * which only descends into maps, lists, Structs and plain objects to keep searching. processList
 * scans lists element by element.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo.internal;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.json.pojo.JSONFieldProcessor;
import io.confluent.encryption.common.utils.TypeUtils;
import io.confluent.encryption.serializers.exceptions.NotSupportedException;

import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Struct;

public class RecursiveFieldProcessor implements JSONFieldProcessor {

  private final String expression;

  public RecursiveFieldProcessor(String expression) {
    // Drops the first two characters, so "//ssn" becomes "ssn".
    this.expression = expression.substring(2);
  }


  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public void processObject(ObjectWrapper<Object> object, Processor processor) {
    object.getAllFieldName().forEach(fieldName -> {
      // Field ids are compared by toString(), so a non-string id matches when its text equals the
      // expression.
      if (expression.equals(fieldName.toString())) {
        processValue(object, fieldName, processor);
      } else {
        processValue(processor, object.get(fieldName));
      }
    });
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void processValue(ObjectWrapper<Object> wrapper, Object fieldName, Processor processor) {
    Object value = wrapper.get(fieldName);
    if (value == null) {
      return;
    }
    if (SecuredSchema.isPrimitiveSupported(value)) {
      processor.processField(wrapper, fieldName);
      return;
    }
    ObjectWrapper<Object> objectWrapper;
    if (value instanceof Map) {
      objectWrapper = new JSONMapWrapper((Map) value);
    } else if (value instanceof List) {
      objectWrapper = new JSONListWrapper((List) value);
    } else if (value instanceof Struct) {
      objectWrapper = new JSONStructWrapper((Struct) value);
    } else {
      // A matched value of wrapper type throws here, while wrapper-type values nested below a
      // match are skipped by the loop.
      if (TypeUtils.isWrapperType(value.getClass())) {
        throw new NotSupportedException(expression);
      }
      objectWrapper = new JSONObjectWrapper(value);
    }
    objectWrapper.getAllFieldName().forEach(fieldId -> {
      Object valueInWrapper = objectWrapper.get(fieldId);
      if (valueInWrapper == null) {
        return;
      }
      if (SecuredSchema.isPrimitiveSupported(valueInWrapper)) {
        processor.processField(objectWrapper, fieldId);
      } else if (!TypeUtils.isWrapperType(valueInWrapper.getClass())) {
        // Everything under the matched field is processed, at any depth
        processValue(objectWrapper, fieldId, processor);
      }
    });
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void processList(ObjectWrapper<Object> values, Processor processor) {
    if (values == null) {
      return;
    }
    values.forEach(value -> {
      processValue(processor, value);
    });
  }

  /**
   * This method only searches: primitives and wrapper types are never processed here, and null
   * falls through every branch.
   */
  private void processValue(Processor processor, Object value) {
    if (value instanceof Map) {
      processObject(new JSONMapWrapper((Map) value), processor);
    } else if (value instanceof List) {
      processList(new JSONListWrapper((List) value), processor);
    } else if (value instanceof Struct) {
      processObject(new JSONStructWrapper((Struct) value), processor);
    } else if (value != null && !TypeUtils.isWrapperType(value.getClass())
        && !SecuredSchema.isPrimitiveSupported(value)) {
      processObject(new JSONObjectWrapper(value), processor);
    }
  }
}
