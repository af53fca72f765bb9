/*
 * Keys are handled as in the linked variant but without insertion ordering: keys are lower-cased
 * for the hash and matched with equalsIgnoreCase. The base map's null-key sentinel only equals
 * itself, and non-String keys fail with ClassCastException.
 */
package com.raldaro.wcf.datasupport.collections;

import java.util.Map;

import org.apache.commons.collections.map.AbstractHashedMap;

class CaseInsensitiveMapImpl extends AbstractHashedMap {

  CaseInsensitiveMapImpl() {
    super(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
  }

  CaseInsensitiveMapImpl(final Map<?, ?> map) {
    super(map);
  }

  @Override
  protected int hash(final Object key) {
    if (key == NULL) {
      return super.hash(NULL);
    }
    return super.hash(((String) key).toLowerCase());
  }

  @Override
  protected boolean isEqualKey(final Object key1, final Object key2) {
    if ((key1 == NULL) || (key2 == NULL)) {
      return (key1 == key2);
    }
    return (key1 == key2) || ((String) key1).equalsIgnoreCase((String) key2);
  }
}
