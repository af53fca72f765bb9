/*
 * Walks runtime values. For each i18n value it looks up the string its key points to, adds that
 * string to the target module under a new "plain." key, and rewrites the value's key to point at
 * the target module. The null and parameter visitors are this same object, so nested runtime
 * values are copied the same way.
 */
package com.raldaro.wcf.core.module.base;

import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.runtimevalue.AbstractRuntimeValueVisitor;
import com.raldaro.wcf.core.module.runtimevalue.I18nRuntimeValue;
import com.raldaro.wcf.core.util.QName;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Visitor that copies the definition of i18nRV from a src module to a target module
 *
 */
public class I18nCopier extends AbstractRuntimeValueVisitor {
  private final Module srcModule;
  private final Module targetModule;

  public I18nCopier(@NotNull final Module srcModule, @NotNull final Module targetModule) {
    this.srcModule = srcModule;
    this.targetModule = targetModule;
    // Checked only when assertions are enabled.
    assert !targetModule.isUser() : "user modules may not contain i18nRVs";
  }

  @Override
  public void visit(final I18nRuntimeValue i18nRV) {
    final String fqId = i18nRV.getKey();
    // The key is fully qualified: the prefix is the owning module's id and the postfix is the
    // string's key within that module.
    final QName qName = new QName(fqId);
    Module moduleToGetFrom = srcModule;
    final String moduleId = qName.getPrefix();
    if (!moduleId.equals(srcModule.getFullyQualifiedId())) {
      try {
        // If the module cannot be found, the exception is ignored and the string is read from
        // srcModule instead.
        moduleToGetFrom = ModuleManager.getModule(moduleId);
      } catch (ModuleOperationException ignore) {
      }
    }
    // Read in the root locale; when the key is missing, a marker made from the key between "???"
    // pairs is copied instead, so a string is always added.
    final String baseString = moduleToGetFrom.getString(Locale.ROOT, qName.getPostfix(), "???" + fqId + "???");
    assert baseString != null;
    // The target module decides the new key; only the "plain." prefix is given here.
    final String newKey = targetModule.addStringWithKeyPrefix("plain.", baseString);

    // The new key is qualified with the target module's id, matching the format parsed above.
    i18nRV.setKey(targetModule.getFullyQualifiedId() + '.' + newKey);
    // Called after the key is rewritten, so nested values are visited as well.
    super.visit(i18nRV);
  }

  @Override
  protected AbstractRuntimeValueVisitor getOnNullVisitor() {
    // Returning this makes nested values be processed by the same copier and modules.
    return this;
  }

  @Override
  protected AbstractRuntimeValueVisitor getParameterVisitor(final int paramNum) {
    return this;
  }
}
