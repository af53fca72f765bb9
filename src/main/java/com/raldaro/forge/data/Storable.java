package com.raldaro.forge.data;

/**
 * A writable object that is kept in its namespace's store.
 */
public interface Storable extends Writable, Resolvable {
    boolean store();

    boolean delete();
}
