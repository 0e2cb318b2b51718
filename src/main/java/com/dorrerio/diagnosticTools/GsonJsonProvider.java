/*
 * Jersey calls isReadable and readFrom for request bodies, and isWriteable and writeTo for
 * replies. One Gson instance handles both directions in UTF-8. String types are excluded, so
 * plain-text bodies keep Jersey's own string handling. A null parse result, from an empty body, is
 * replaced by the type parsed from an empty object.
 */
package com.dorrerio.diagnosticTools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes application/json bodies with Gson, as the service stores its records: fields
 * by their Java names, unknown keys ignored, an empty body read as an empty object. json-simple
 * replies are written as maps and lists, a Throwable as its text, and NaN as NaN.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class GsonJsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

  /**
   * Built once per provider. Special floats are written as literals instead of throwing. HTML
   * characters are left unescaped. Any Throwable subclass is written as one string from its
   * toString, not as its fields.
   */
  private final Gson gson = new GsonBuilder()
      .serializeSpecialFloatingPointValues()
      .disableHtmlEscaping()
      .registerTypeHierarchyAdapter(Throwable.class, (JsonSerializer<Throwable>) (e, type, context) -> new JsonPrimitive(e.toString()))
      .create();

  @Override
  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Leaving String to Jersey's built-in reader means a resource that takes a String parameter
    // receives the raw body text.
    return type != String.class;
  }

  @Override
  public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
      MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
    // Parsing against the generic type keeps element types of parameterized collections. Gson
    // returns null when the stream is empty, as for a zero-length POST.
    Object value = gson.fromJson(new InputStreamReader(entityStream, StandardCharsets.UTF_8), genericType);
    // Parsing "{}" gives an object type an instance with default fields, so an empty body arrives
    // as that instance rather than null.
    return value != null ? value : gson.fromJson("{}", genericType);
  }

  @Override
  public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    return type != String.class;
  }

  @Override
  public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
      MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
    Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
    gson.toJson(value, writer);
    // The writer is flushed but not closed, because the stream belongs to the container. Without
    // the flush, buffered characters could stay in the writer and never reach the reply.
    writer.flush();
  }
}
