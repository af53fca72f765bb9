/*
 * Suite is the contract for a named container of test cases: lookup by name, add, remove one or
 * clear all.
 */
package com.raldaro.wcf.core.module;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Suite {
    String getEntityId();
    ModuleItemType getEntityType();
    Collection<TestCase> getTestCases();
    boolean isEmpty();
    @Nullable TestCase getTestCase(@NotNull String name);
    void addTestCase(@NotNull TestCase test);
    boolean removeTestCase(@NotNull TestCase test);
    void removeAllTests();
}
