package com.nokia.sai.stream.core.entity;

/**
 * Test entity holding one text line, written and read by TestEntityKyroSerializer.
 */
public class TestEntity {

	private String line;

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}
}
