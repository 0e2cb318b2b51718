/*
 * There are only getters: Gson fills the tags and their key and value pairs from the request body.
 * The list keeps the order in which the tags were sent.
 */
package com.dorrerio.diagnosticTools.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The subject of an Alert Manager request: its tags name the tier, server and instance.
 */
public class Subject {
  private List<Tag> tags = new ArrayList<>();

  public List<Tag> getTags() {
    return tags;
  }

  public static class Tag {
    private String key;
    private String value;

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }
  }
}
