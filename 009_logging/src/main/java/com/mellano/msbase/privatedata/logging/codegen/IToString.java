package com.mellano.msbase.privatedata.logging.codegen;

/**
 * This interface provides a functional interface for
 * converting values to string using the class name
 * using the ToStringGenerator.
 *
 *
 */
public interface IToString {

  /**
   * Return a string representation of an object
   * @param obj the object to convert to a string
   * @return a string representation of the object
   */
  String toString(Object obj);

}
