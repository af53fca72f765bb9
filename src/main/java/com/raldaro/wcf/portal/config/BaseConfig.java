package com.raldaro.wcf.portal.config;

import java.lang.reflect.Constructor;

/**
 * The base class for configurations of frames and search providers.
 */
class BaseConfig<T>
{
	/**
	 * The constructor that will be used to create instances of the configured class.
	 */
	private final Constructor<? extends T> constructor;


	/**
	 * The constructor is resolved once, when the configuration loads, and reused for every
	 * instance created.
	 */
	public BaseConfig(Constructor<? extends T> constructor)
	{
		this.constructor = constructor;
	}


	public Constructor<? extends T> getConstructor()
	{
		return constructor;
	}
}
