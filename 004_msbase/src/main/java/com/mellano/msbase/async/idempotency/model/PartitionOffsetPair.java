package com.mellano.msbase.async.idempotency.model;

/**
 * Where a handled message was read: its partition and offset.
 */
public class PartitionOffsetPair {

    private final int partition;
    private final long offset;

    public PartitionOffsetPair(int partition, long offset) {
        this.partition = partition;
        this.offset = offset;
    }

    public int getPartition() {
        return partition;
    }

    public long getOffset() {
        return offset;
    }
}
