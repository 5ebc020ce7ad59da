/*
 * Accumulates Kafka input and output row and size totals, keyed by a Kafka service and topic, and
 * renders them as a LogEntity string. combine adds another entity's four counters into this one.
 * equals and hashCode identify an entity by the parent's fields plus the Kafka service and topic,
 * leaving the counters out.
 */
package com.nokia.sai.stream.core.statistics.entity;

import com.nokia.sai.stream.core.constants.StatisticsEnum;
import com.nokia.sai.stream.core.interfaces.IStatistics;
import com.nokia.sai.stream.core.logger.entity.LogEntity;

import java.math.BigDecimal;

public class KafkaStatEntity extends AbsStatEntity {

	private String kafkaservice;
	private String kafkatopic;

	/**
	 * Sizes are treated as bytes: statsInfo divides them by 1048576 for the MB tags.
	 */
	private long inputrows = 0l;
	private double inputsizes = 0;
	private long outputrows = 0l;
	private double outputsizes = 0;

	public void combine(IStatistics entity) {

		// The argument must be a KafkaStatEntity, or the cast throws ClassCastException; its
		// service and topic are not checked against this one's.
		KafkaStatEntity stat = (KafkaStatEntity) entity;
		this.inputrows += stat.getInputrows();
		this.inputsizes += stat.getInputsizes();
		this.outputrows += stat.getOutputrows();
		this.outputsizes += stat.getOutputsizes();
	}

	public String statsInfo() {

		LogEntity log = new LogEntity();
		log.setAction(action);
		log.setService(service);
		log.setOtherTag(StatisticsEnum.kafkaservice.name(), kafkaservice);
		log.setOtherTag(StatisticsEnum.kafkatopic.name(), kafkatopic);
		log.setOtherTag(StatisticsEnum.inputrows.name(), inputrows);
		log.setOtherTag(StatisticsEnum.inputsizes.name(),
				BigDecimal.valueOf(inputsizes));
		// Example: 5242880 bytes / 1048576 = 5.0, formatted as "5.00MB".
		log.setOtherTag(StatisticsEnum.inputsizesMB.name(),
				String.format("%.2f", inputsizes / (1024 * 1024)) + "MB");
		log.setOtherTag(StatisticsEnum.outputrows.name(), outputrows);
		log.setOtherTag(StatisticsEnum.outputsizes.name(),
				BigDecimal.valueOf(outputsizes));
		log.setOtherTag(StatisticsEnum.outputsizesMB.name(),
				String.format("%.2f", outputsizes / (1024 * 1024)) + "MB");
		// A fixed text, not a measured duration.
		log.setOtherTag(StatisticsEnum.cost.name(), "60s");
		return log.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the parent's hash so it stays consistent with equals, which also calls
		// super.
		int result = super.hashCode();
		result = prime * result
				+ ((kafkaservice == null) ? 0 : kafkaservice.hashCode());
		result = prime * result
				+ ((kafkatopic == null) ? 0 : kafkatopic.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent's fields, and how null is treated, are left to super.equals before the class
		// check.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Counters are not compared, so entities with equal keys match whatever their totals.
		KafkaStatEntity other = (KafkaStatEntity) obj;
		if (kafkaservice == null) {
			if (other.kafkaservice != null)
				return false;
		} else if (!kafkaservice.equals(other.kafkaservice))
			return false;
		if (kafkatopic == null) {
			if (other.kafkatopic != null)
				return false;
		} else if (!kafkatopic.equals(other.kafkatopic))
			return false;
		return true;
	}

	public String getKafkaservice() {
		return kafkaservice;
	}

	public void setKafkaservice(String kafkaservice) {
		this.kafkaservice = kafkaservice;
	}

	public String getKafkatopic() {
		return kafkatopic;
	}

	public void setKafkatopic(String kafkatopic) {
		this.kafkatopic = kafkatopic;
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
