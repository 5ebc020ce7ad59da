/*
 * Handles consumer messages for a service by comparing the payload, without regard to case, with
 * the stop and start control words.
 */
package com.nokia.sai.stream.core.support.jms;

import com.nokia.sai.stream.core.interfaces.service.JmsConsumerService;

import java.io.Serializable;

/**
 * 默认Consumer消息处理类（需处理RUNSTATUS控制消息）
 *
 */
public class DefaultJmsConsumerServiceImpl implements JmsConsumerService,Serializable {

	private static final long serialVersionUID = -7778544384677555613L;

	@Override
	public void dealMessage(String serviceName, Object msg) throws Exception {
		// A payload that is not a String, such as the MessageEntity that JmsListener passes on,
		// throws ClassCastException back to the caller here.
		String msgStr = (String)msg;
		if("stop".equalsIgnoreCase(msgStr)){
			//状态控制（暂停）
		}else if("start".equalsIgnoreCase(msgStr)){
			//状态控制（启动）
		}
	}

}
