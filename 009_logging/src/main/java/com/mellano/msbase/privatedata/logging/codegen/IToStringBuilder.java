package com.mellano.msbase.privatedata.logging.codegen;

/**
 * This interface is used to convert a Class into a toString method.
 */
public interface IToStringBuilder {

  /**
   * Builds a toString method from a Class type
   * @param cls The Class type for the method
   * @return the toString method
   */
  IToString build(Class<?> cls);

}
