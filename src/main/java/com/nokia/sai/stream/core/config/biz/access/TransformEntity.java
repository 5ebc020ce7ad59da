package com.nokia.sai.stream.core.config.biz.access;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * One transform of the handle config: the record's topic or path (type) is looked up in the
 * mappers and the result written to the destination column. index and map are filled from the
 * config when the handle is converted.
 */
public class TransformEntity implements Serializable {

	private static final long serialVersionUID = 5146170373540458117L;

	private String type;
	private String destCol;
	private List<MapperEntity> mappers;
	private Integer index;
	private HashMap<String, String> map;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDestCol() {
		return destCol;
	}

	public void setDestCol(String destCol) {
		this.destCol = destCol;
	}

	public List<MapperEntity> getMappers() {
		return mappers;
	}

	public void setMappers(List<MapperEntity> mappers) {
		this.mappers = mappers;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	/**
	 * The map is made on first use, since the XML reader runs no constructor or field initializer.
	 */
	public HashMap<String, String> getMap() {
		if (map == null) {
			map = new HashMap<String, String>();
		}
		return map;
	}

	@Override
	public String toString() {
		return "TransformEntity [type=" + type + ", destCol=" + destCol + ", mappers=" + mappers + ", index=" + index + "]";
	}
}
