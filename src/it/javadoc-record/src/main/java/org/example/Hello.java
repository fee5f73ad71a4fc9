package org.example;

/** Says hello. */
public class Hello {
  /** @return a greeting */
  public String greet() { return "hello"; }
}
