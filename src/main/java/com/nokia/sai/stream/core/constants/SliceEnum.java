package com.nokia.sai.stream.core.constants;

/**
 * Time slice granularities. value is the slice length in seconds (a month counts 30 days, a year
 * 365); shortName is the one-letter code used in slice types, e.g. 'H' for one hour.
 */
public enum SliceEnum {
	SLICE_1MIN('1', 60), SLICE_5MIN('5', 300), SLICE_10MIN('T', 600), SLICE_15MIN('Q', 900), SLICE_30MIN('B', 1800),
	SLICE_60MIN('H', 3600), SLICE_DAY('D', 86400), SLICE_WEEK('W', 604800), SLICE_MONTH('M', 2592000),
	SLICE_YEAR('Y', 31536000);

	private final char shortName;
	private final int value;

	private SliceEnum(char shortName, int value) {
		this.shortName = shortName;
		this.value = value;
	}

	public char getShortName() {
		return shortName;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns the value of the slice whose short name is the given text (e.g. "H" gives 3600), or
	 * -1 when none matches.
	 */
	public static int searchSliceTypeByName(String name) {
		if (name != null && name.length() == 1) {
			for (SliceEnum slice : values()) {
				if (slice.shortName == name.charAt(0)) {
					return slice.value;
				}
			}
		}
		return -1;
	}
}
