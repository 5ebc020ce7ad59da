/*
 * Holds six string keys set through plain setters and folds each of them into the parent's
 * hashCode and equals. A null key counts as a value of its own, so entities that differ in any key
 * stay apart.
 */
package com.nokia.sai.stream.core.statistics.entity;

import com.nokia.sai.stream.core.statistics.entity.abs.AbsLogStatsEntity;

/**
 * A statistics log line with the keys of AbsLogStatsEntity plus zone, keyword, media, target,
 * slice time and status. All keys take part in equals and hashCode, so the collector combines
 * only lines that agree on every key.
 */
public class LogStatsEntity extends AbsLogStatsEntity {

	private static final long serialVersionUID = -1192829457606834795L;

	/**
	 * Changing a key while the entity sits in the collector's map changes its hash and can hide it
	 * from later merges.
	 */
	private String zone;
	private String keyword;
	private String media;
	private String target;
	private String slicetime;
	private String status;

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getSlicetime() {
		return slicetime;
	}

	public void setSlicetime(String slicetime) {
		this.slicetime = slicetime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the parent's hash so its keys count too; each key then adds 31 times the
		// running result plus its own hash, null giving 0, e.g. parent hash h with only zone "a"
		// set gives 31h+97 after zone.
		int result = super.hashCode();
		result = prime * result + ((zone == null) ? 0 : zone.hashCode());
		result = prime * result + ((keyword == null) ? 0 : keyword.hashCode());
		result = prime * result + ((media == null) ? 0 : media.hashCode());
		result = prime * result + ((target == null) ? 0 : target.hashCode());
		result = prime * result + ((slicetime == null) ? 0 : slicetime.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The six keys are compared only once the parent's keys match; the cast below relies on
		// super.equals rejecting objects of another class.
		if (!super.equals(obj))
			return false;
		LogStatsEntity other = (LogStatsEntity) obj;
		return eq(zone, other.zone) && eq(keyword, other.keyword) && eq(media, other.media)
				&& eq(target, other.target) && eq(slicetime, other.slicetime) && eq(status, other.status);
	}

	private static boolean eq(String a, String b) {
		// Two nulls are equal; a null and a non-null string are not.
		return a == null ? b == null : a.equals(b);
	}
}
