/*
 * Serializable holder of one schema version row: a version id tied to a business oid, code and
 * type, plus creation time, remark and status, all set and read through plain accessors.
 */
package com.nokia.sai.stream.core.metadata.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * Version of a business schema: the version id of a business code and type.
 */
public class MetaVerSchemaEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int verId;
	/**
	 * Boxed, so it can be null when unset, while the int fields default to 0.
	 */
	private Long bizOid;
	private String bizCode;
	private int bizType;
	private Date createTime;
	private String remark;
	private int status;

	public int getVerId() {
		return verId;
	}

	public void setVerId(int verId) {
		this.verId = verId;
	}

	public Long getBizOid() {
		return bizOid;
	}

	public void setBizOid(Long bizOid) {
		this.bizOid = bizOid;
	}

	public String getBizCode() {
		return bizCode;
	}

	public void setBizCode(String bizCode) {
		this.bizCode = bizCode;
	}

	public int getBizType() {
		return bizType;
	}

	public void setBizType(int bizType) {
		this.bizType = bizType;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Keeps the given Date reference itself, so later changes to that Date show through
	 * getCreateTime.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
