/*
 * Entry point that starts the stream topology described by topology.xml.
 */
package com.nokia.sai.stream.access;

import com.nokia.sai.stream.core.framework.StreamTopology;

public class AppRun {
	public static void main( String[] args ) throws Exception{
		StreamTopology.root("topology.xml");
	}
}
