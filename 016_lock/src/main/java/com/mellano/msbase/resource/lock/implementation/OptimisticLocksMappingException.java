/*
 * Unchecked error for unusable If-Match or ETag text and for unknown lock keys; the entity id is
 * null unless the two-argument constructor supplied it.
 */
package com.mellano.msbase.resource.lock.implementation;

public class OptimisticLocksMappingException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private String m_EntityId;

  public OptimisticLocksMappingException(String msg) {
    super(msg);
  }

  public OptimisticLocksMappingException(String msg, String entityId) {
    super(msg);
    m_EntityId = entityId;
  }

  public String getEntityId() {
    return m_EntityId;
  }
}
