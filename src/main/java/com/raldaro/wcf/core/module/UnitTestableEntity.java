package com.raldaro.wcf.core.module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Marker interface for entities can that bear the responsibility of holding, supervising and testing unit tests.
 *
 */
public interface UnitTestableEntity extends Entity {
   /**
    * The suite may be null, so callers check it before reading or copying tests.
    */
   @Nullable Suite getSuite();
   boolean copyUnitTests(@NotNull final Suite suite);
}
