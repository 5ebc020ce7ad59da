/*
 * Accumulates input and output row and size totals and renders them as a LogEntity string,
 * together with their megabyte forms and a fixed cost of "60s"; combine adds another entity's four
 * counters into this one.
 */
package com.nokia.sai.stream.core.statistics.entity;

import com.nokia.sai.stream.core.constants.StatisticsEnum;
import com.nokia.sai.stream.core.interfaces.IStatistics;
import com.nokia.sai.stream.core.logger.entity.LogEntity;

import java.math.BigDecimal;

public class ProcessStatEntity extends AbsStatEntity {

	/**
	 * Running totals, changed only by adding in combine or by replacement through the setters.
	 */
	private long inputrows = 0l;
	private double inputsizes = 0;
	private long outputrows = 0l;
	private double outputsizes = 0;

	public void combine(IStatistics entity) {

		// The argument must be a ProcessStatEntity or the cast throws ClassCastException; action
		// and service are not merged.
		ProcessStatEntity stat = (ProcessStatEntity) entity;
		this.inputrows += stat.getInputrows();
		this.inputsizes += stat.getInputsizes();
		this.outputrows += stat.getOutputrows();
		this.outputsizes += stat.getOutputsizes();
	}

	public String statsInfo() {

		LogEntity logEntity = new LogEntity();
		logEntity.setAction(action);
		logEntity.setService(service);
		logEntity.setOtherTag(StatisticsEnum.inputrows.name(), inputrows);
		logEntity.setOtherTag(StatisticsEnum.inputsizes.name(),
				BigDecimal.valueOf(inputsizes));
		// Example: 1572864 bytes / 1048576 = 1.5, formatted as "1.50MB".
		logEntity.setOtherTag(StatisticsEnum.inputsizesMB.name(),
				String.format("%.2f", (inputsizes / (1024 * 1024))) + "MB");
		logEntity.setOtherTag(StatisticsEnum.outputrows.name(), outputrows);
		logEntity.setOtherTag(StatisticsEnum.outputsizes.name(),
				BigDecimal.valueOf(outputsizes));
		logEntity.setOtherTag(StatisticsEnum.outputsizesMB.name(),
				String.format("%.2f", (outputsizes / (1024 * 1024))) + "MB");
		logEntity.setOtherTag(StatisticsEnum.cost.name(), "60s");

		return logEntity.toString();
	}

	/**
	 * The service field is inherited from the parent; these accessors just read and write it.
	 */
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

	public long getOutputrows() {
		return outputrows;
	}

	public void setOutputrows(long outputrows) {
		this.outputrows = outputrows;
	}

	public double getOutputsizes() {
		return outputsizes;
	}

	public void setOutputsizes(double outputsizes) {
		this.outputsizes = outputsizes;
	}
}
