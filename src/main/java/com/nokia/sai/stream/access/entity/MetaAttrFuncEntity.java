/*
 * Holds the settings of one function rule applied to record columns. These are two referenced
 * column indexes, the rule text, an ODM map with its key column and oid, a DataFilterAdapter,
 * extra parameters and a key oid. Other code fills and applies these; this class only stores them.
 */
package com.nokia.sai.stream.access.entity;

import com.nokia.sai.stream.core.interfaces.service.DataFilterAdapter;

import java.io.Serializable;
import java.util.HashMap;

public class MetaAttrFuncEntity implements Serializable {

	private static final long serialVersionUID = -6852103152862003070L;
	private int columnX;   //函数引用字段A
	private int columnY;   //函数引用字段B
	private String function;  //函数规则
	/**
	 * A raw HashMap, so keys and values are unchecked Objects. It starts empty, but setOdmMap can
	 * replace it with null or a map shared with the caller, which is then used as is.
	 */
	private HashMap odmMap = new HashMap();  //ODM mapping
	private int odmCol; //ODM关联字段索引号
	private String odmOid;     //ODM关联oid
	/**
	 * If the adapter's runtime class is not Serializable, serializing this entity fails with
	 * NotSerializableException.
	 */
	private DataFilterAdapter adapter;
	private String extPars;
	private String keyOid;

	public String getKeyOid() {
		return keyOid;
	}

	public void setKeyOid(String keyOid) {
		this.keyOid = keyOid;
	}

	public String getExtPars() {
		return extPars;
	}

	public void setExtPars(String extPars) {
		this.extPars = extPars;
	}

	public int getColumnX() {
		return columnX;
	}

	public int getOdmCol() {
		return odmCol;
	}

	public void setOdmCol(int odmCol) {
		this.odmCol = odmCol;
	}

	public void setColumnX(int columnX) {
		this.columnX = columnX;
	}

	public int getColumnY() {
		return columnY;
	}

	public void setColumnY(int columnY) {
		this.columnY = columnY;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public HashMap getOdmMap() {
		return odmMap;
	}

	public void setOdmMap(HashMap odmMap) {
		this.odmMap = odmMap;
	}

	public DataFilterAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(DataFilterAdapter adapter) {
		this.adapter = adapter;
	}

	public String getOdmOid() {
		return odmOid;
	}

	public void setOdmOid(String odmOid) {
		this.odmOid = odmOid;
	}

}
