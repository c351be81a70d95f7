package com.pelmerio.commons.platform.beans;

/**
 * A bean notified when the managed beans service creates and disposes it.
 */
public interface ManagedBean {

	public void beanInitialize();

	public void beanDispose();
}
