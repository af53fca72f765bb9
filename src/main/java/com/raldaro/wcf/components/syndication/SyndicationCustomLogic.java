package com.raldaro.wcf.components.syndication;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.info.AbstractComponentCustomLogic;
import com.raldaro.wcf.core.module.ComponentEntity;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Custom logic for the Syndication component.
 */
public class SyndicationCustomLogic extends AbstractComponentCustomLogic {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(@NotNull ComponentEntity componentEntity,
			@NotNull List<String> errors,
			@NotNull ComponentContext componentContext,
			@NotNull ContextKeyMetaDataProvider provider) {
	}
}
