/*
 * Keeps the Spring application context in a static field, set when Spring calls
 * setApplicationContext, so code outside Spring beans can fetch beans.
 */
package com.sylanix.rdp.common.context;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * RDP Spring上下文，Spring启动时注入
 */
public class RDPContext implements ApplicationContextAware {
	private static ApplicationContext context;

	public static ApplicationContext getContext() {
		return context;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}
}
