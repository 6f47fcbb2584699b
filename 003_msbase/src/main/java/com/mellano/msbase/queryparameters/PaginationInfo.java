package com.mellano.msbase.queryparameters;

/**
 * The paging of a request: offset/startIndex and limit/pageSize carry the same values under the
 * two naming styles of the query parameters.
 */
public class PaginationInfo {

	private int offset;
	private int startIndex;
	private int limit;
	private int pageSize;

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	@Override
	public String toString() {
		return "PaginationInfo{offset=" + offset + ", startIndex=" + startIndex + ", limit=" + limit
				+ ", pageSize=" + pageSize + '}';
	}

}
