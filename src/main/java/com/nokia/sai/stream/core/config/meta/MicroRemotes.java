/*
 * XStream root for micro-remote.xml: a remotes element whose remote children sit directly beneath
 * it, with no wrapping list element, and are collected into microRemotes.
 */
package com.nokia.sai.stream.core.config.meta;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("remotes")
public class MicroRemotes {

	@XStreamImplicit
	private List<MicroRemote> microRemotes;

	public List<MicroRemote> getMicroRemotes() {
		return microRemotes;
	}

	public void setMicroRemotes(List<MicroRemote> microRemotes) {
		this.microRemotes = microRemotes;
	}

}
