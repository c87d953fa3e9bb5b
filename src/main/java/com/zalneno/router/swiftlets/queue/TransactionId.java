/*
 * Pairs a transaction number with its pull or push type; any type other than PULL_TRANSACTION
 * prints as PUSH_TRANSACTION.
 */
package com.zalneno.router.swiftlets.queue;

public class TransactionId
{
	public static final int PULL_TRANSACTION = 0;
	public static final int PUSH_TRANSACTION = 1;
	
	int transactionType = PULL_TRANSACTION;
	int txId = 0;
	
	public TransactionId(int transactionType, int txId)
	{
		this.transactionType = transactionType;
		this.txId = txId;
	}
	
	public int getTxId() { return txId; }
	public int getTransactionType() { return transactionType; }
	public String toString() 
	{ 
		return (transactionType == PULL_TRANSACTION ? "PULL_TRANSACTION" : "PUSH_TRANSACTION")
				+ " TxId: " + txId; 
	}
}
