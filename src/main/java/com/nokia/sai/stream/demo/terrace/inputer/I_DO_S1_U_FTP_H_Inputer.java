/*
 * An inputer whose open starts a new thread running SimpleInputThread1 over the grouping list;
 * that thread pushes generated records to every grouping. setGroupings must be called before open,
 * and the other lifecycle methods do nothing.
 */
package com.nokia.sai.stream.demo.terrace.inputer;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;
import com.nokia.sai.stream.core.framework.inputer.IInputer;

import java.util.List;

public class I_DO_S1_U_FTP_H_Inputer implements IInputer {
	private static final long serialVersionUID = 6994386216621229201L;
	private List<IGrouping> groupings;

	@Override
	public void open() throws AppException {

		// The list reference is handed over now, so replacing it later through setGroupings does
		// not reach a thread that has already started; each open call starts another thread.
		SimpleInputThread1 simpleInputThread = new SimpleInputThread1(groupings);
		Thread t = new Thread(simpleInputThread, "SimpleInputer-RUN");
		t.start();
	}

	@Override
	public void close() throws AppException {

	}

	@Override
	public void setGroupings(List<IGrouping> groupings) {
		this.groupings = groupings;
	}


	@Override
	public void setParams(List<ParamDefConfig> params) {
		
	}

	@Override
	public void init() throws AppException {
		
	}

	@Override
	public void reset() throws AppException {
		
	}

}
