package com.raldaro.wcf.core.module.flow;

/**
 * These are names of context keys, not values. As interface fields they are implicitly static and
 * final, and shared by every implementation.
 */
public interface ChooseTypeReaction extends ChooseReaction {

  /**
   * The context key where a choose reaction can store the value it used to select
   * the next reaction.
   */
  String PARENT_CHOOSE_TYPE_KEY = "parentChooseTypeKey";

  /**
   * The context key where a choose reaction can store the Java type that it used
   * to select the next reaction.
   */
  String CASE_DATA_TYPE = "caseDataType";

  /**
   * The context key that disambiguates between instance and list types in the
   * {@link #CASE_DATA_TYPE} key. If the type code matches this value, then the
   * value inside that key should be treated as list.
   */
  String CASE_IS_LIST = "caseIsList";

}
