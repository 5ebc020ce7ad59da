package com.nokia.sai.stream.core.support.elasticsearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows waiting for one bulk request: ids and datas are parallel lists, so index i of each belongs
 * to the same document.
 */
public class EsDataEntity {

	private List<String> ids = new ArrayList<String>();
	private List<String> datas = new ArrayList<String>();

	/**
	 * Appends one document id and its JSON source.
	 */
	public void putData(String id, String data) {
		ids.add(id);
		datas.add(data);
	}

	public List<String> getIds() {
		return ids;
	}

	public List<String> getDatas() {
		return datas;
	}
}
