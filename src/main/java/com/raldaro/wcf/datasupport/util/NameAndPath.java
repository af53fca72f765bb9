package com.raldaro.wcf.datasupport.util;

/**
 * A parameter name and the path that follows it in a parameter reference.
 */
public class NameAndPath {
  private final String name;
  private final String path;

  public NameAndPath(String name, String path) {
    this.name = name;
    this.path = path;
  }

  public String getName() {
    return name;
  }

  public String getPath() {
    return path;
  }
}
