/*
 * Package-private pair of a count and a hashcode, both stored as text, visible only inside this
 * package.
 */
package com.dorrerio.diagnosticTools.dto;

class StackTraceBeanDto {
  private String count;
  private String hashcode;

  public String getCount() {
    return count;
  }

  public void setCount(String count) {
    this.count = count;
  }

  public String getHashcode() {
    return hashcode;
  }

  public void setHashcode(String hashcode) {
    this.hashcode = hashcode;
  }
}
