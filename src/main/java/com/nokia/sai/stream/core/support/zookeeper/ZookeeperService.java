/*
 * Wraps a ZooKeeper client that connects on demand. Every operation first calls checkZk, which
 * opens a session when there is none and replaces one that is no longer alive. connectZookeeper
 * closes any old client, starts a new one and waits on a latch that ConnWatcher releases on
 * SyncConnected. With digest settings, the session is authenticated and nodes created afterwards
 * carry an ACL for that identity alone. Create methods throw AppException, while the other helpers
 * log errors and return null, an empty string or false.
 */
package com.nokia.sai.stream.core.support.zookeeper;

import com.nokia.sai.stream.core.config.zookeeper.ZkConfig;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.data.Stat;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

public class ZookeeperService implements Serializable {
	private static final long serialVersionUID = 1286945457862979876L;

	private static final AppLogger logger = AppLoggerFactory.getLogger(ZookeeperService.class);
	
	private ZooKeeper zookeeper = null;
	private String connectString;
	/**
	 * In milliseconds, this is both the session timeout passed to ZooKeeper and the longest wait
	 * for a connection.
	 */
	private int sessionTimeout = 180000;
	private transient CountDownLatch connectedSignal = null;
	private ZkConfig zkConfig = null;

	/**
	 * Per instance and rebuilt on connect. It is set only by a digest-auth connect, and createZnode
	 * uses it for every node; otherwise nodes get OPEN_ACL_UNSAFE.
	 */
	private transient List<ACL> acl = null;

	public ZookeeperService(ZkConfig zkConfig , int sessionTimeout) {
		this.zkConfig = zkConfig;
		this.sessionTimeout = sessionTimeout;
	}

	public void connectZookeeper() throws AppException {
		try {
			releaseConnection();
			// The latch is transient, so it is null after deserialization and is made here. It is
			// created again once a previous connect has released it, so each connect waits for its
			// own SyncConnected.
			if (connectedSignal == null || connectedSignal.getCount() == 0) {
				this.connectedSignal = new CountDownLatch(1);
			}
			if(zkConfig != null) {
				zookeeper = new ZooKeeper(zkConfig.getConnectStr(), sessionTimeout,new ConnWatcher());
				// The digest schema is matched ignoring case, and both user and password must be
				// set.
				if(zkConfig.getSchema() != null  && "digest".equals(zkConfig.getSchema().toLowerCase()) && zkConfig.getUser() != null &&  zkConfig.getPasswd() != null) {
					// The identity "user:password" is sent as auth data, and generateDigest turns
					// it into the id form used in ACLs.
					String idPassword = zkConfig.getUser() + ":" + zkConfig.getPasswd();
					zookeeper.addAuthInfo(zkConfig.getSchema(), idPassword.getBytes());
					acl = new ArrayList<ACL>();
					Id adminId = null;
					try {
						adminId = new Id(zkConfig.getSchema(), DigestAuthenticationProvider.generateDigest(idPassword));
					} catch (NoSuchAlgorithmException e) {
						logger.error("zookeeper open ACL fail! {}", e);
					}
					// Bits 1, 2, 4, 8 and 16 are ZooKeeper's READ, WRITE, CREATE, DELETE and
					// ADMIN, so this identity gets every permission.
					ACL adminAcl = new ACL(1 | 2 | 4 | 8 | 16, adminId);
					acl.add(adminAcl);
				}
			}
			else zookeeper = new ZooKeeper(this.connectString, sessionTimeout, new ConnWatcher());
			// Blocks until the watcher sees SyncConnected, for at most the session timeout.
			if (!this.connectedSignal.await(sessionTimeout, TimeUnit.MILLISECONDS)) {
				String msg = "Get zookeeper timeout,zkConfig:" + this.zkConfig;
				throw new AppException(msg, new TimeoutException(msg));
			}
			logger.info("zookeeper connect success,zkConfig:" + this.zkConfig);
		} catch (IOException | InterruptedException e) {
			throw new AppException("Get zookeeper error,zkConfig:" + this.zkConfig, e);

		}
	}

	public void createZnode(String znode, byte[] data) throws AppException {
		try {
			this.checkZk();

			// Creates a persistent node. An existing node makes create fail, and the failure is
			// rethrown as AppException.
			if(this.acl != null) zookeeper.create(znode, data, this.acl, CreateMode.PERSISTENT);
			else zookeeper.create(znode, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			logger.info("Zookeeper create znode success,znode:" + znode);
		} catch (KeeperException e) {
			throw new AppException("Zookeeper create znode error,znode:"+ znode, e);
		} catch (InterruptedException e) {
			throw new AppException("Zookeeper create znode error,znode:"+ znode, e);
		}
	}

	public void checkExistAndCreateZnode(String znode, byte[] data) throws AppException {
		try {
			this.checkZk();

			// Unlike createZnode, this leaves an existing node and its data untouched.
			if (zookeeper.exists(znode, false) == null) {
				if(this.acl != null) zookeeper.create(znode, data, this.acl, CreateMode.PERSISTENT);
				else zookeeper.create(znode, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				logger.info("Zookeeper create znode success,znode:" + znode);
			}
		} catch (KeeperException e) {
			throw new AppException("Zookeeper create znode error,znode:" + znode + ",error:" + e, e);
		} catch (InterruptedException e) {
			throw new AppException("Zookeeper create znode error,znode:" + znode + ",error:" + e, e);
		}
	}

	public Stat isExist(String znode) {
		try {
			this.checkZk();
			// Returns null both when the node is missing and when the call fails, so callers
			// cannot tell these apart.
			return zookeeper.exists(znode, false);
		} catch (KeeperException e) {
			logger.error("Zookeeper exists znode error,znode:" + znode, e);
		} catch (InterruptedException e) {
			logger.error("Zookeeper exists znode error,znode:" + znode, e);
		}
		return null;
	}

	public Stat putData(String path, byte[] data,int version) {
		try {
			this.checkZk();
			// Version -1 matches any version, so the write is unconditional; null means it failed
			// and was logged.
			return zookeeper.setData(path, data, version);
		} catch (KeeperException e) {
			logger.error("Zookeeper set data error,path:" + path + ",data:"+ data, e);
		} catch (InterruptedException e) {
			logger.error("Zookeeper set data error,path:" + path + ",data:"+ data, e);
		}
		return null;
	}
	
	public String getData(String path){
		try {
			this.checkZk();
			byte[] data = zookeeper.getData(path, false, new Stat());
			// The bytes are decoded with the platform default charset. On failure the result is
			// "", the same as for a node holding no bytes.
			return new String(data);
		} catch (KeeperException e) {
			logger.error("Zookeeper get data error,path:" + path, e);
		} catch (InterruptedException e) {
			logger.error("Zookeeper get data error,path:" + path, e);
		}
		return "";
	}
	
	public List<String> getChildNodes(String path){
		try {
			this.checkZk();
			return zookeeper.getChildren(path, false);
		} catch (KeeperException e) {
			logger.error("zookeeper get child node error,node not exist,path" + path);
		} catch (InterruptedException e) {
			logger.error("zookeeper get child node error,node not exist,path" + path);
		}
		return null;
	}
	  
	public void releaseConnection()  {
		if (zookeeper != null) {
			try {
				zookeeper.close();
				logger.info("zookeeper close success...");
				zookeeper = null;
			} catch (InterruptedException e) {
				logger.error("zookeeper close fail...", e);
			}
		}
	}

    /*
     * Connects when there is no client and reconnects when the client is no longer alive
     */
    public void checkZk(){
		try {
			//e.g. session timeout, zk close, manual set null
			if(this.zookeeper == null){
				this.connectZookeeper();
			}
			ZooKeeper.States stats = zookeeper.getState();
			// A closed or auth-failed client is not alive and is replaced.
			if(!stats.isAlive()){
				releaseConnection();
				this.connectZookeeper();
			}
		} catch (AppException e) {
			// A connect failure is only logged, and the calling operation then runs against
			// whatever client is assigned.
			logger.error("zookeeper check alive error,",e);
		}
	}
    
    /*
     * Delete appoint znode
     */
    public boolean deleteNode(String znode){
    	try {
    		this.checkZk();
			// Version -1 deletes whatever the version; a node that still has children fails here
			// and false is returned.
			this.zookeeper.delete(znode, -1);
			return true;
		} catch (Exception e) {
			logger.error("zookeeper delete znode:"+znode+" error,",e);
		}
    	return false;
    }
    
    /*
     * delete this znode and it's sons;
     */
    public boolean deleteNodeAll(String znode){
    	try {
			this.checkZk();
			// Works depth-first, so for /a holding /a/b/c it deletes /a/b/c, then /a/b, then /a. A
			// child's failure is logged in its own call and the loop goes on, but the parent's
			// delete then fails if that child remains.
			List<String> childnodes = this.zookeeper.getChildren(znode,false);
			if(childnodes != null) {
				for(String child : childnodes) {
					deleteNodeAll(znode+"/"+child);
				}
			}
			this.zookeeper.delete(znode, -1);
			return true;
		} catch (Exception e) {
			logger.error("zookeeper delete znode:"+znode+" error,",e);
		}
    	return false;
    }

	class ConnWatcher implements Watcher {

		/**
		 * Only SyncConnected counts the latch down. A later event on a latch already at zero has
		 * no effect.
		 */
		public void process(WatchedEvent event) {
			if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
				connectedSignal.countDown();
			}
		}
	}

	/**
	 * @return the sessionTimeout
	 */
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * @param sessionTimeout
	 *            the sessionTimeout to set
	 */
	public void setSessionTimeout(int sessionTimeout) {
		// Takes effect at the next connect.
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * @return the zkConfig
	 */
	public ZkConfig getZkConfig() {
		return zkConfig;
	}

	/**
	 * @param zkConfig the zkConfig to set
	 */
	public void setZkConfig(ZkConfig zkConfig) {
		// Used at the next connect.
		this.zkConfig = zkConfig;
	}

	/**
	 * @return the zookeeper
	 */
	public ZooKeeper getZookeeper() {
		// Null before the first operation and after a successful release.
		return zookeeper;
	}

	
}
