/*
 * Stand-in for the configuration database's CRUD repository: a document store kept in JSON files,
 * one per collection, under <work>/configdb. Documents carry "_id":{"$oid":"<24 hex>"}; replies
 * have the shapes the callers read ({"status":..,"msg":..}).
 */
package com.dorrerio.configdb.crudFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pac1.Bean.Config;

public class CrudRepository {

  private static final SecureRandom random = new SecureRandom();

  public synchronized JSONObject insert(String collection, String json, String dbName) {
    try {
      JSONArray docs = read(collection);
      JSONObject doc = (JSONObject) new JSONParser().parse(json);
      String id = newId();
      JSONObject oid = new JSONObject();
      oid.put("$oid", id);
      doc.put("_id", oid);
      docs.add(doc);
      write(collection, docs);
      JSONObject reply = reply(true, "Document inserted");
      reply.put("_id", id);
      return reply;
    } catch (Exception e) {
      return reply(false, "Insert failed: " + e);
    }
  }

  public synchronized JSONObject findById(String collection, String id, String dbName) {
    try {
      JSONObject doc = byId(read(collection), id);
      return doc != null ? doc : reply(false, "No document with id " + id + " in " + collection);
    } catch (Exception e) {
      return reply(false, "Find failed: " + e);
    }
  }

  /** Sets the given top-level keys on the document, as an update with $set does. */
  public synchronized JSONObject update(String collection, String id, String json, String dbName) {
    try {
      JSONArray docs = read(collection);
      JSONObject doc = byId(docs, id);
      if (doc == null)
        return reply(false, "No document with id " + id + " in " + collection);
      JSONObject values = (JSONObject) new JSONParser().parse(json);
      values.remove("_id");
      doc.putAll(values);
      write(collection, docs);
      return reply(true, "Document updated");
    } catch (Exception e) {
      return reply(false, "Update failed: " + e);
    }
  }

  public synchronized JSONObject deleteById(String collection, String id, String dbName) {
    try {
      JSONArray docs = read(collection);
      JSONObject doc = byId(docs, id);
      if (doc == null)
        return reply(false, "No document with id " + id + " in " + collection);
      docs.remove(doc);
      write(collection, docs);
      return reply(true, "Document deleted");
    } catch (Exception e) {
      return reply(false, "Delete failed: " + e);
    }
  }

  public synchronized JSONObject deleteAll(String collection, List<String> ids, String dbName) {
    try {
      JSONArray docs = read(collection);
      int count = 0;
      for (Iterator<?> it = docs.iterator(); it.hasNext();) {
        if (ids.contains(oid((JSONObject) it.next()))) {
          it.remove();
          count++;
        }
      }
      write(collection, docs);
      return reply(true, count + " documents deleted");
    } catch (Exception e) {
      return reply(false, "Delete failed: " + e);
    }
  }

  public synchronized JSONArray find(String collection, String dbName) {
    try {
      return read(collection);
    } catch (Exception e) {
      return error("Find failed: " + e);
    }
  }

  /** The documents whose top-level keys equal every key of the filter. */
  public synchronized JSONArray findByFilter(String collection, String filter, String dbName) {
    try {
      JSONObject keys = (JSONObject) new JSONParser().parse(filter);
      JSONArray found = new JSONArray();
      for (Object o : read(collection)) {
        JSONObject doc = (JSONObject) o;
        boolean match = true;
        for (Object e : keys.entrySet())
          match &= Objects.equals(doc.get(((Map.Entry<?, ?>) e).getKey()), ((Map.Entry<?, ?>) e).getValue());
        if (match)
          found.add(doc);
      }
      return found;
    } catch (Exception e) {
      return error("Find failed: " + e);
    }
  }

  public synchronized JSONArray findAllByID(String collection, List<String> ids, String dbName) {
    try {
      JSONArray found = new JSONArray();
      for (Object o : read(collection))
        if (ids.contains(oid((JSONObject) o)))
          found.add(o);
      return found;
    } catch (Exception e) {
      return error("Find failed: " + e);
    }
  }

  /** The id of a document as the store returned it. */
  public String getDocumentId(String collection, String document, String dbName) {
    try {
      return oid((JSONObject) new JSONParser().parse(document));
    } catch (Exception e) {
      return null;
    }
  }

  private static String newId() {
    StringBuilder id = new StringBuilder(Long.toHexString(System.currentTimeMillis() / 1000));
    while (id.length() < 24)
      id.append(Integer.toHexString(random.nextInt(16)));
    return id.toString();
  }

  private static String oid(JSONObject doc) {
    Object id = doc.get("_id");
    return id instanceof JSONObject ? (String) ((JSONObject) id).get("$oid") : null;
  }

  private static JSONObject byId(JSONArray docs, String id) {
    for (Object o : docs)
      if (Objects.equals(oid((JSONObject) o), id))
        return (JSONObject) o;
    return null;
  }

  private static JSONObject reply(boolean status, String msg) {
    JSONObject reply = new JSONObject();
    reply.put("status", status);
    reply.put("msg", msg);
    return reply;
  }

  private static JSONArray error(String msg) {
    JSONArray array = new JSONArray();
    array.add(reply(false, msg));
    return array;
  }

  private static File file(String collection) {
    return new File(Config.getWorkPath() + "/configdb/" + collection + ".json");
  }

  private static JSONArray read(String collection) throws Exception {
    File file = file(collection);
    if (!file.exists())
      return new JSONArray();
    return (JSONArray) new JSONParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
  }

  private static void write(String collection, JSONArray docs) throws Exception {
    File file = file(collection);
    file.getParentFile().mkdirs();
    File tmp = new File(file.getPath() + ".tmp");
    Files.write(tmp.toPath(), docs.toJSONString().getBytes(StandardCharsets.UTF_8));
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }
}
