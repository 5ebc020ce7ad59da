/*
 * Defines the two result states as constants: success and fail.
 */
package com.nokia.sai.stream.core.statistics.enums;

public enum StatusEnum {
	success, fail
}
