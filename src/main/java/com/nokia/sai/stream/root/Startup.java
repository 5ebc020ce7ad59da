/*
 * Starts the stream topology defined in topology.xml by passing that name to StreamTopology.root.
 */
package com.nokia.sai.stream.root;

import com.nokia.sai.stream.core.framework.StreamTopology;

public class Startup {
	
	public static void main(String[] args) throws Exception {
        StreamTopology.root("topology.xml");
    }
	
}
