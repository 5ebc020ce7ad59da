/*
 * Starts one ScanDBThread, which is given the groupings and a period in seconds. init sets
 * startRedoFlag and reads the period from access.redoScanDB.periodSeconds, with 60 as the default.
 * open starts the thread and clears the flag, so later open calls on the same instance start
 * nothing until init runs again.
 */
package com.nokia.sai.stream.access.inputer;

import com.nokia.sai.stream.core.config.global.GlobalConfig;
import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.inputer.IInputer;
import com.nokia.sai.stream.core.interfaces.AppLogger;
import com.nokia.sai.stream.core.logger.AppLoggerFactory;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ACCESS 重做模块
 */
public class AccessRedoInput implements IInputer {
	
    private static final AppLogger logger = AppLoggerFactory.getLogger(AccessRedoInput.class);

    private static final long serialVersionUID = 6994386216621229201L;

    private List<IGrouping> groupings;
    private boolean startRedoFlag = false;
    
    /**
     * The lock is static, so open calls on every instance run one at a time. The flag is checked
     * again under the lock, so each init allows at most one started thread.
     */
    private static final Lock lock = new ReentrantLock();
    
    private int scanDBperiodSec = 60;

    public AccessRedoInput() {
    }

    public void open()  throws AppException{
        logger.info("AccessRedoInput open");
        
        if(startRedoFlag){
        	try{
        		lock.lock();
        		if(startRedoFlag){
        			ScanDBThread scanDBThread = new ScanDBThread(groupings,scanDBperiodSec);
        			Thread t = new Thread(scanDBThread,"ScanDBThread-RUN");
        			t.start();
        			startRedoFlag = false;
        		}
        	}finally{
        		lock.unlock();
        	}
        }
    }

    public void close()  throws AppException{
    }

    public void setGroupings(List<IGrouping> iGroupings) {
        this.groupings = iGroupings;
    }

    /**
     * Parameters are ignored; all settings come from the global config.
     */
    public void setParams(List<ParamDefConfig> params) {
    }

	@Override
	public void init() throws AppException {
        logger.info("AccessRedoInput init!");
        try {
        	// The flag is set before the period is parsed, so it stays true even when a
        	// non-numeric period makes init throw.
        	startRedoFlag = true;
        	if(GlobalConfig.getConfigByKey("access.redoScanDB.periodSeconds")!=null){
        		scanDBperiodSec = Integer.valueOf(GlobalConfig.getConfigByKey("access.redoScanDB.periodSeconds"));
        	}
        } catch (Exception e) {
            throw new AppException("AccessRedoInput get AccessServiceConfigParser  err!", e);
        }
	}

	@Override
	public void reset() throws AppException {
		
	}
}
