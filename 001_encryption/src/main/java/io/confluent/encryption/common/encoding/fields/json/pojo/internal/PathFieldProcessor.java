/*
 * Follows a slash-separated path of field names through a record and hands each matching primitive
 * field to the Processor. processObject consumes one segment per level, wrapping each map, Struct
 * or plain object it steps into, and lists are spread over by processAllFields. Once the path is
 * used up on a container, every primitive below it, at any depth, is processed. Missing fields end
 * the walk quietly, and unsupported wrapper types throw.
 */
package io.confluent.encryption.common.encoding.fields.json.pojo.internal;

import io.confluent.encryption.common.encoding.fields.SecuredSchema;
import io.confluent.encryption.common.encoding.fields.common.commands.impl.ObjectWrapper;
import io.confluent.encryption.common.encoding.fields.json.pojo.JSONFieldProcessor;
import io.confluent.encryption.common.utils.TypeUtils;
import io.confluent.encryption.serializers.exceptions.NotSupportedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathFieldProcessor implements JSONFieldProcessor {
  private static final Logger LOGGER = LoggerFactory.getLogger(PathFieldProcessor.class);

  private final List<String> expressions;
  private final String expression;
  private final int lastIndex;

  /**
   * A leading slash is dropped, so "/a/b" and "a/b" both give segments [a, b] and lastIndex 1.
   */
  public PathFieldProcessor(String expression) {
    this.expressions = new ArrayList<>();
    this.expression = expression;
    if (expression.startsWith("/")) {
      this.expressions.addAll(Arrays.asList(expression.substring(1).split("/")));
    } else {
      this.expressions.addAll(Arrays.asList(expression.split("/")));
    }
    this.lastIndex = this.expressions.size() - 1;
  }

  @Override
  public void processObject(ObjectWrapper<Object> object, Processor processor) {
    processObject(object, processor, 0);
  }

  /**
   * Past the last segment, the container itself is the match and all of its fields are processed.
   */
  private void processObject(ObjectWrapper<Object> object, String fieldName, Processor processor,
                             int idx) {
    if (idx <= lastIndex) {
      processObject(object, processor, idx);
    } else {
      processAllFields(object, fieldName, processor, idx);
    }
  }

  private void processObject(ObjectWrapper<Object> object, Processor processor, int idx) {
    if (idx >= expressions.size()) {
      return;
    }
    String fieldName = expressions.get(idx);
    Object fieldValue = object.get(fieldName);
    if (fieldValue == null) {
      // We're all done for this object or field. Since that field doesn't exist
      return;
    }
    if (fieldValue instanceof Map) {
      processObject(new JSONMapWrapper((Map) fieldValue), fieldName, processor, idx + 1);
    } else if (fieldValue instanceof List) {
      // The list consumes the segment that named it. Each element is matched against the next
      // segment, or fully processed if none is left.
      processAllFields(new JSONListWrapper((List) fieldValue), fieldName, processor, idx + 1);
    } else if (fieldValue instanceof Struct) {
      processObject(new JSONStructWrapper((Struct) fieldValue), fieldName, processor, idx + 1);
    } else if (!SecuredSchema.isPrimitiveSupported(fieldValue)) {
      if (TypeUtils.isWrapperType(fieldValue.getClass())) {
        throw new NotSupportedException(fieldName);
      }
      processObject(new JSONObjectWrapper(fieldValue), fieldName, processor, idx + 1);
    } else if (idx == lastIndex) {
      processor.processField(object, fieldName);
    } else {
      LOGGER.error("'{}' doesn't match the expression '{}'.", fieldName, expression);
    }
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void processAllFields(ObjectWrapper<Object> object, String fieldName, Processor processor,
                                int idx) {
    object.getAllFieldName().forEach(fieldId -> {
      Object value = object.get(fieldId);
      if (value == null) {
        // We're all done for this object or field. Since that field doesn't exist
        return;
      }
      // Primitives are processed whatever idx is. Containers go back through processObject with
      // the same idx, which keeps following the path if segments remain or processes everything
      // below otherwise.
      if (SecuredSchema.isPrimitiveSupported(value)) {
        processor.processField(object, fieldId);
      } else if (value instanceof Map) {
        processObject(new JSONMapWrapper((Map) value), fieldName, processor, idx);
      } else if (value instanceof List) {
        processAllFields(new JSONListWrapper((List) value), fieldName, processor, idx);
      } else if (value instanceof Struct) {
        processObject(new JSONStructWrapper((Struct) value), fieldName, processor, idx);
      } else {
        if (TypeUtils.isWrapperType(value.getClass())) {
          throw new NotSupportedException(fieldName);
        }
        processObject(new JSONObjectWrapper(value), fieldName, processor, idx);
      }
    });
  }
}
