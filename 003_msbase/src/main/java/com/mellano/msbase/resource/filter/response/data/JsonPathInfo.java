package com.mellano.msbase.resource.filter.response.data;

import java.util.List;

/**
 * The value found at one resolved path and the path's steps (item elements), e.g. "a.b[0].c"
 * gives [a, b[0], c]. The steps list is consumed from the front while the model is built.
 */
public class JsonPathInfo {

	private Object data;

	private List<String> itemElements;

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public List<String> getItemElements() {
		return itemElements;
	}

	public void setItemElements(List<String> itemElements) {
		this.itemElements = itemElements;
	}

}
