/*
 * Base for counter formulas that read typed attribute values from one XdrEntity and write counter
 * values back to it by index. Subclasses must set _xdr before calling any helper, because every
 * helper dereferences it. The getCompareValue overloads build comma-delimited tokens from a value.
 */
package com.nokia.sai.stream.core.entity;

import com.nokia.sai.stream.core.constants.Constants;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.Date;

public abstract class AbsCounterFormula implements ICounterFormula {
	protected static final AppLogger logger = AppLoggerFactory.getLogger(AbsCounterFormula.class);
	protected XdrEntity _xdr;
	protected String _destCode;
	protected String _counterCode;
	
	/**
	 * True when the attribute slot holds any non-null value; the type is not checked.
	 */
	protected boolean isNotNull(int index) {
		Object v = _xdr.getAttr(index);
		if(v == null) return false;
		return true;
	}
	
	protected long getXdrValue2Long(int index) {
		return _xdr.getAttr2Long(index);
	}
	
	protected double getXdrValue2Double(int index) {
		return _xdr.getAttr2Double(index);
	}
	
	protected String getXdrValue2String(int index) {
		return _xdr.getAttr2String(index);
	}
	
	protected Date getXdrValue2Date(int index) {
		return _xdr.getAttr2Date(index);
	}
	
	/**
	 * Each overload passes straight to XdrEntity.addCount at the given index.
	 */
	protected void setCountValue(int index, long value) {
		_xdr.addCount(index, value);
	}
	
	protected void setCountValue(int index, double value) {
		_xdr.addCount(index, value);
	}
	
	protected void setCountValue(int index, String value) {
		_xdr.addCount(index, value);
	}
	
	protected void setCountValue(int index, Date value) {
		_xdr.addCount(index, value);
	}

	/**
	 * Wraps the value in commas, so 42 becomes ",42," and the text ab becomes ",ab,".
	 */
	protected String getCompareValue(long value) {
		return Constants.getLocalStringBuilder().append(",").append(value).append(",").toString();
	}

	protected String getCompareValue(double value) {
		return Constants.getLocalStringBuilder().append(",").append(value).append(",").toString();
	}

	protected String getCompareValue(String value) {
		return Constants.getLocalStringBuilder().append(",").append(value).append(",").toString();
	}

	/**
	 * The Date is rendered with Date.toString, so the token depends on the default time zone.
	 */
	protected String getCompareValue(Date value) {
		return Constants.getLocalStringBuilder().append(",").append(value).append(",").toString();
	}
}
