/*
 * Turns the filter, sort, pagination and fields parameters of an HTTP request into parsed query
 * settings, using three injected parsers. setHttpServletRequest drives everything: it clears
 * earlier results, stores the request and, if the request is not null, fills filter, sort fields,
 * pagination and selected attributes in that order. Each value stays null when its parameter is
 * absent or empty, and the public setters let callers replace any of them afterwards.
 */
package com.mellano.msbase.queryparameters;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

public class Parameters {

	@Inject
	private ISelectAttributesParser selectAttributesParser;
	@Inject
	private ISortFieldParser sortFieldParser;
	@Inject
	private IFilterParameterParser filterParameterParser;

	private HttpServletRequest httpServletRequest;
	private SelectedAttributes selectAttributes;
	private SortFields sortFields;
	private PaginationInfo paginationInfo;
	/**
	 * Null until a non-empty filter parameter is parsed or setFilterConditions is called.
	 */
	private Filter filter;

	public HttpServletRequest getHttpServletRequest() {
		return httpServletRequest;
	}

	public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
		// Clearing first means a new request, or a null one, never keeps values parsed from the
		// previous request.
		clearParameters();

		this.httpServletRequest = httpServletRequest;

		if (this.httpServletRequest != null) {
			setFilterConditions();
			setSortParameters();
			setPaginationInfo();
			setSelectAttributesFields();
		}
	}

	public SortFields getSortFields() {
		return this.sortFields;
	}

	public void setSortFields(SortFields sortFields) {
		this.sortFields = sortFields;
	}

	public PaginationInfo getPaginationInfo() {
		return this.paginationInfo;
	}

	public void setPaginationInfo(PaginationInfo paginationInfo) {
		this.paginationInfo = paginationInfo;
	}

	public Filter getFilterConditions() {
		return filter;
	}

	public void setFilterConditions(Filter filter) {
		this.filter = filter;
	}

	private void setPaginationInfo() {
		// start/pageSize take precedence; offset/limit are used when no start is given
		if (!extractPaginationParams(httpServletRequest.getParameter("start"), httpServletRequest.getParameter("pageSize"))) {
			extractPaginationParams(httpServletRequest.getParameter("offset"), httpServletRequest.getParameter("limit"));
		}
	}

	/**
	 * Returns true only when an offset is present. The offset goes into both offset and
	 * startIndex, and the limit into both limit and pageSize. With only a limit, such as "20", the
	 * info becomes offset 0 and page size 20 and false is returned, so the caller still goes on to
	 * the offset/limit pair. Non-numeric values throw NumberFormatException from Integer.parseInt.
	 */
	private boolean extractPaginationParams(String offset, String limit) {
		if (!StringUtils.isEmpty(offset)) {
			this.paginationInfo = new PaginationInfo();
			this.paginationInfo.setOffset(Integer.parseInt(offset.trim()));
			this.paginationInfo.setStartIndex(Integer.parseInt(offset.trim()));
			if (!StringUtils.isEmpty(limit)) {
				this.paginationInfo.setLimit(Integer.parseInt(limit.trim()));
				this.paginationInfo.setPageSize(Integer.parseInt(limit.trim()));
			}
			return true;
		} else if (!StringUtils.isEmpty(limit)) {
			this.paginationInfo = new PaginationInfo();
			this.paginationInfo.setOffset(0);
			this.paginationInfo.setStartIndex(0);

			this.paginationInfo.setLimit(Integer.parseInt(limit.trim()));
			this.paginationInfo.setPageSize(Integer.parseInt(limit.trim()));
		}
		return false;
	}

	private void setSortParameters() {
		String sortParameter = this.httpServletRequest.getParameter("sort");
		if (sortParameter != null && !sortParameter.isEmpty()) {
			this.sortFields = this.sortFieldParser.parseSortParameterValue(sortParameter);
		}
	}

	private void setFilterConditions() {
		String filters = this.httpServletRequest.getParameter("filter");
		if (filters != null && !filters.isEmpty()) {

			this.filter = filterParameterParser.parseFilter(filters);
		}
	}

	private void setSelectAttributesFields() {
		final String fields = this.httpServletRequest.getParameter("fields");
		if (!StringUtils.isEmpty(fields)) {
			this.selectAttributes = this.selectAttributesParser.parse(fields);
		}
	}

	public SelectedAttributes getSelectAttributes() {
		return this.selectAttributes;
	}

	public void setSelectAttributes(SelectedAttributes selectAttributeFields) {
		this.selectAttributes = selectAttributeFields;
	}

	private void clearParameters() {
		this.filter = null;
		this.paginationInfo = null;
		this.sortFields = null;
		this.selectAttributes = null;

	}

}
