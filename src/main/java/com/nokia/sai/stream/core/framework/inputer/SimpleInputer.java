/*
 * Input source whose open starts a background thread running SimpleInputThread over the current
 * groupings, and whose close interrupts that thread. Its params, init and reset do nothing.
 */
package com.nokia.sai.stream.core.framework.inputer;

import com.nokia.sai.stream.core.exception.AppException;
import com.nokia.sai.stream.core.framework.config.ParamDefConfig;
import com.nokia.sai.stream.core.framework.grouping.abs.IGrouping;

import java.util.List;

public class SimpleInputer implements IInputer {

    private static final long serialVersionUID = 6994386216621229201L;

    private List<IGrouping> groupings;

    /**
     * Transient, so a deserialized instance starts with no thread, and close does nothing until
     * open has run.
     */
    private transient Thread inputThread;

    /**
     * @see com.nokia.sai.stream.core.framework.inputer.IInputer#open()
     */
    @Override
    public void open() throws AppException {
        // The thread captures the list held at this moment. A later setGroupings, such as the one
        // from the builder's reset, does not reach a thread that is already running.
        SimpleInputThread simpleInputThread = new SimpleInputThread(groupings);
        // Every call to open starts a new thread, and close interrupts it.
        Thread t = new Thread(simpleInputThread, "SimpleInputer-RUN");
        // Only the latest thread is remembered, so after two opens, close interrupts just the
        // second.
        inputThread = t;
        t.start();

    }

    /**
     * @see com.nokia.sai.stream.core.framework.inputer.IInputer#close()
     */
    @Override
    public void close() throws AppException {
        if (inputThread != null) {
            inputThread.interrupt();
            inputThread = null;
        }
    }

    /**
     * @see com.nokia.sai.stream.core.framework.inputer.IInputer#setGroupings(java.util.List)
     */
    @Override
    public void setGroupings(List<IGrouping> groupings) {
        this.groupings = groupings;
    }

    /**
     * @see com.nokia.sai.stream.core.framework.inputer.IInputer#setParams(java.util.List)
     */
    @Override
    public void setParams(List<ParamDefConfig> params) {

    }

    /**
     * @see com.nokia.sai.stream.core.framework.inputer.IInputer#init()
     */
    @Override
    public void init() throws AppException {

    }

    /**
     * @see com.nokia.sai.stream.core.framework.inputer.IInputer#reset()
     */
    @Override
    public void reset() throws AppException {
        
    }

}
