/*
 * XStream root for direct-remote.xml: a remotes element whose DirectRemote children sit directly
 * beneath it, with no wrapping list element, and are collected into directRemotes.
 */
package com.nokia.sai.stream.core.config.meta;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

@XStreamAlias("remotes")
public class DirectRemotes {

	@XStreamImplicit
	private List<DirectRemote> directRemotes;

	public List<DirectRemote> getDirectRemotes() {
		return directRemotes;
	}

	public void setDirectRemotes(List<DirectRemote> directRemotes) {
		this.directRemotes = directRemotes;
	}

}
