package com.mellano.msbase.privatedata.logging.codegen;

/**
 * This class is responsible for validating classes passed to the
 * {@link ToStringFactory}. It is mainly used to filter out classes which
 * shouldn't be tried for toString implementations
 */
public class ClassValidator {

  /**
   * This class shouldn't be instantiated
   */
  private ClassValidator(){
    // No implementation
  }

  /**
   * Checks that the canonical name of a class is valid.
   *
   * @param cls The {@link Class} being tested.
   * @return <code>true</code> if <code>cls</code> is valid.
   */
  public static boolean isClassValidForToString(Class<?> cls) {
    // contains, not startsWith, so a name with "java." anywhere is rejected, e.g.
    // com.example.java.Util. A null class is rejected before any name is read.
    return cls != null && cls.getCanonicalName() != null
        && !cls.getCanonicalName().contains("java.") && !cls.getCanonicalName().contains("com.sun.");
  }

}
