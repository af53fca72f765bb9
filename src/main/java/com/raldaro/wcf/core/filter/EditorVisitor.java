package com.raldaro.wcf.core.filter;

/**
 * Visitor interface for filter values.
 */
public interface EditorVisitor {
  /**
   * Visits a boolean value.
   *
   * @param value Value to process.
   */
  void visit(BooleanValue value);

  /**
   * Visits a date value.
   *
   * @param value Value to process.
   */
  void visit(DateValue value);

  /**
   * Visits an enum value.
   *
   * @param value Value to process.
   */
  void visit(EnumValue value);

  /**
   * Visits a number value.
   *
   * @param value Value to process.
   */
  void visit(NumberValue value);

  /**
   * Visits a string value.
   *
   * @param value Value to process.
   */
  void visit(StringValue value);
}
