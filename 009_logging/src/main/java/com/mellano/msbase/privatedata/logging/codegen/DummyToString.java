package com.mellano.msbase.privatedata.logging.codegen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to handle the case where runtime
 * implementations of the {@link IToString} can't be generated.
 * This is handled by doing two things, logging out the object
 * trying to be rendered as a String to a trace message (in case
 * it is a case which can be fixed), and returning a message 
 * indicating that there was a problem.
 *
 */
public class DummyToString implements IToString {

  /**
   * The {@link Logger} object for this class. 
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(DummyToString.class);

  /**
   * The name of the class trying to be generated. This is used to
   * construct the dummy message when a class trying to be rendered
   * as a String can't be.
   *
   */
  private final String prefix;

  /**
   * Construct the DummyToString
   * @param name the name of the class that couldn't be generated
   */
  public DummyToString(final String name) {
    // Only the class name is kept, so the returned text can never carry any of the object's
    // content.
    this.prefix = name;
  }
  @Override
  public String toString(Object obj) {
    // The object itself goes only to trace output. The caller gets a fixed message naming the
    // class, not the value.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("{}", obj);
    }
    return "There was a problem in creating the runtime class for " + this.prefix;
  }

}
