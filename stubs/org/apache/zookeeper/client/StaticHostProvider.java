// Stands in for org.apache.zookeeper.client.StaticHostProvider of zookeeper 3.4.14, whose client
// cannot reach any server on Java 14 and later: it takes the host of an unresolved address from
// InetSocketAddress.toString(), which now reads "127.0.0.1/<unresolved>:2181", so the name never
// resolves ("java.nio.channels.UnresolvedAddressException" in ClientCnxn). Same API, resolving
// with getHostString(); it comes before the jar on the classpath.
package org.apache.zookeeper.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class StaticHostProvider implements HostProvider {

	public interface Resolver {
		InetAddress[] getAllByName(String name) throws UnknownHostException;
	}

	private final List<InetSocketAddress> serverAddresses;
	private final Resolver resolver;
	private int lastIndex = -1;
	private int currentIndex = -1;

	public StaticHostProvider(Collection<InetSocketAddress> serverAddresses) {
		this(serverAddresses, InetAddress::getAllByName);
	}

	public StaticHostProvider(Collection<InetSocketAddress> serverAddresses, Resolver resolver) {
		if (serverAddresses.isEmpty()) {
			throw new IllegalArgumentException("A HostProvider may not be empty!");
		}
		this.serverAddresses = new ArrayList<InetSocketAddress>(serverAddresses);
		Collections.shuffle(this.serverAddresses);
		this.resolver = resolver;
	}

	public int size() {
		return serverAddresses.size();
	}

	/** The next address, resolved; sleeps spinDelay ms once every address has been tried. */
	public InetSocketAddress next(long spinDelay) {
		currentIndex = (currentIndex + 1) % serverAddresses.size();
		if (currentIndex == lastIndex && spinDelay > 0) {
			try {
				Thread.sleep(spinDelay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else if (lastIndex == -1) {
			lastIndex = 0;
		}
		InetSocketAddress address = serverAddresses.get(currentIndex);
		try {
			InetAddress[] resolved = resolver.getAllByName(address.getHostString());
			return resolved.length == 0 ? address : new InetSocketAddress(resolved[0], address.getPort());
		} catch (UnknownHostException e) {
			return address;
		}
	}

	public void onConnected() {
		lastIndex = currentIndex;
	}
}
