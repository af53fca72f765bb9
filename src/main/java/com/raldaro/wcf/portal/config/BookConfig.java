package com.raldaro.wcf.portal.config;

import com.raldaro.wcf.portal.Book;

import java.lang.reflect.Constructor;

/**
 * Book configuration.
 */
class BookConfig extends BaseConfig<Book>
{
	/**
	 * @param constructor The constructor.
	 */
	public BookConfig(Constructor<? extends Book> constructor)
	{
		// Carries only the constructor, with no title, permission or other settings.
		super(constructor);
	}
}
