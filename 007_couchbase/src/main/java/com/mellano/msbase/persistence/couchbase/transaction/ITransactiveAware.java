/*
 * Deprecated accessor contract for transaction bookkeeping on a document: transaction id and
 * state, two expiration times held as longs, and a document type string.
 */
package com.mellano.msbase.persistence.couchbase.transaction;

@Deprecated(since = "2020-12-01",forRemoval = true)
public interface ITransactiveAware<T> {

	public String getTransactionId();
	public void setTransactionId(String transactionId);
	
	public String getTransactionState();
	public void setTransactionState(String transactionState);
	
	public long getTransactionExpirationTime();
	public void setTransactionExpirationTime(long transactionExpirationTime) ;

	public long getDisposalTransactionExpirationTime();
	public void setDisposalTransactionExpirationTime(long disposalTransactionExpirationTime);
	
	public String getMsbDocumentType();
	public void setMsbDocumentType(String msbDocumentType);
	
}
