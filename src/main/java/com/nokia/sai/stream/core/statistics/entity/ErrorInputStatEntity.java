/*
 * Sums error-row and size counts from entities of this type and keeps a capped list of sample
 * error lines for the log output, with blankSize starting at 10. combineSelf moves the entity's
 * own errorLine into a lazily made list on the first combine or statsInfo call. combine then
 * copies the other entity's lines until blankSize runs out, while the counters keep adding.
 */
package com.nokia.sai.stream.core.statistics.entity;

import com.nokia.sai.stream.core.constants.StatisticsEnum;
import com.nokia.sai.stream.core.interfaces.IStatistics;
import com.nokia.sai.stream.core.logger.entity.LogEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 错误数据统计
 * 
 *
 */
public class ErrorInputStatEntity extends AbsStatEntity {

	private long inputrows = 0l;
	private double inputsizes = 0;
	private String errorLine;
	/**
	 * Slots left for sample lines; each addErrorLine call takes one.
	 */
	private int blankSize = 10;
	private List<String> errorLines;

	public void combine(IStatistics entity) {

		combineSelf();
		ErrorInputStatEntity stat = (ErrorInputStatEntity) entity;
		this.inputrows += stat.getInputrows();
		this.inputsizes += stat.getInputsizes();
		// No slots left: the counters are still merged, but the lines are dropped.
		if (this.blankSize == 0)
			return;
		// An entity that was never combined still holds only its single errorLine, which is copied
		// even if null.
		if (stat.errorLines == null) {
			this.addErrorLine(stat.errorLine);
		} else {
			for (String statErrorLine : stat.errorLines) {
				this.addErrorLine(statErrorLine);
				// Checked after each add, so with 3 slots left and 5 incoming lines only the first
				// 3 are kept.
				if (this.blankSize == 0)
					return;
			}
		}
	}

	public String statsInfo() {

		combineSelf();

		LogEntity log = new LogEntity();
		log.setAction(action);
		log.setService(service);
		log.setOtherTag(StatisticsEnum.errorows.name(), inputrows);
		log.setOtherTag(StatisticsEnum.size.name(),
				BigDecimal.valueOf(inputsizes));
		log.setOtherTag(StatisticsEnum.sizeMB.name(),
				String.format("%.2f", inputsizes / (1024 * 1024)) + "MB,");
		log.setOtherTag(StatisticsEnum.datas.name(), errorLines);

		return log.toString();
	}

	/**
	 * Its body runs once; after the list exists, later calls do nothing.
	 */
	private void combineSelf() {
		if (this.errorLines == null) {
			errorLines = new ArrayList<String>();
			this.addErrorLine(errorLine);
		}

	}

	private void addErrorLine(String errorLine) {
		errorLines.add(errorLine);
		this.blankSize--;

	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public long getInputrows() {
		return inputrows;
	}

	public void setInputrows(long inputrows) {
		this.inputrows = inputrows;
	}

	public double getInputsizes() {
		return inputsizes;
	}

	public void setInputsizes(double inputsizes) {
		this.inputsizes = inputsizes;
	}

	public String getErrorLine() {
		return errorLine;
	}

	public void setErrorLine(String errorLine) {
		this.errorLine = errorLine;
	}

	public List<String> getErrorLines() {
		return errorLines;
	}

	public void setErrorLines(List<String> errorLines) {
		this.errorLines = errorLines;
	}
}
