/*
 * Passes each string-rv element in the tree to SettingsConverter2001.updateStringRv and reports a
 * change if any call returned true. The loop continues after the first change, so every element
 * gets updated.
 */
package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.core.settings.converter.SettingsConverter2001;

import java.util.List;

import org.jdom.Element;

/**
 * Updates all string-rv elements using {@link SettingsConverter2001}.
 *
 */
 public class Converter2055 extends BaseConverter
 {
     @Override
     public boolean convert(final Element root, final List<String> warnings)
     {
         boolean changed = false;
         
         for (Element stringRv : getDescendantsList(root, "string-rv"))
         {
             if (SettingsConverter2001.updateStringRv(stringRv))
             {
                 changed = true;
             }
         }
         
         return changed;
     }
 }
