/*
 * Stand-in for the dimension client library's ReloadDimensionJmsConsumerServiceImpl, written from
 * its callers in this project.
 */
package com.nokia.sai.dimension.client;

/**
 * Handles dimension reload messages: every model service of this process reads its tables again
 * on next use.
 */
public class ReloadDimensionJmsConsumerServiceImpl {

	private static final ReloadDimensionJmsConsumerServiceImpl INSTANCE = new ReloadDimensionJmsConsumerServiceImpl();

	public static ReloadDimensionJmsConsumerServiceImpl getJmsService() {
		return INSTANCE;
	}

	/**
	 * Any message reloads all tables; its text is not read.
	 */
	public void dealMessage(String destination, String message) {
		for (DimensionModelServiceImpl service : DimensionModelServiceImpl.SERVICES) {
			service.reload();
		}
	}
}
