package com.raldaro.wcf.components.keyvalue;

import java.util.ArrayList;
import java.util.List;

/** A group of items of a key-value view, shown together and set apart from the next group. */
public class KeyValueGroupConfig {
    final List<KeyValueItemConfig> items = new ArrayList<KeyValueItemConfig>();
}
