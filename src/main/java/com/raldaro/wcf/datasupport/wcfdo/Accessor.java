/*
 * Resolves a path against a data object once, in the constructor, into a final object, an optional
 * property and an optional list index. TokenStack splits the path into tokens, and process walks
 * them. '/' steps into the current value, '..' moves to the container, '@name' or a plain name
 * picks a property, ".n" and "[n]" pick an element, and "[attr=value]" picks the first element
 * whose attribute matches. get, set, isSet and unset then act on that final position, passing the
 * time range given at construction.
 */
package com.raldaro.wcf.datasupport.wcfdo;

import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.ConversionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Accessor is a wrapper around a DataObject and a Property. Accessor can also handle paths with more than two elements.
 */
class Accessor {
  /**
   * Marks that no element index was chosen, so get and set act on the whole property value.
   */
  protected static final int NO_INDEX = -1;
  protected DataObject dataObject;
  protected Property property;
  protected int index;
  /**
   * False when the path could not be followed to its end, for example through a null value. get
   * then returns null and isSet returns false.
   */
  protected boolean successfulCompilation = true;
  protected SpecificTimeRange str;

  /**
   * Constructor takes the initial DataObject to inspect and a path
   */
  protected Accessor(DataObject dataObject, String path, SpecificTimeRange str) {
    this.str = str;
    this.dataObject = dataObject;
    successfulCompilation = process(path);
  }

  protected void unset() {
    ((AbstractDataObject) dataObject).set(property, null, str);
  }

  /**
   * Stepping into a new object discards the property and index chosen on the previous one.
   */
  private void setDataObject(DataObject dataObject) {
    this.dataObject = dataObject;
    property = null;
    index = NO_INDEX;
  }

  private void setPropertyName(String name) {
    if (name != null) {
      property = dataObject.getType().getProperty(name);
    } else {
      property = null;
    }
    index = NO_INDEX;
  }

  /**
   * Must run after a property is chosen. Index 0 passes on any property; only a larger index
   * requires a many-valued one.
   */
  private void setIndex(int index) {
    this.index = index;
    if (index > 0 && !property.isMany()) {
      throw new java.lang.IndexOutOfBoundsException("Index applies only to mutli-valued features.");
    }
  }

  /**
   * Walks the tokens left to right, each one moving the current object, property or index. Example
   * "items[2]/name" gives the tokens items, [, 2, ], /, name. "items" picks the property, "[2]"
   * sets zero-based index 1, "/" moves into the second item, and "name" picks its property.
   * Returns false instead of throwing when a step reaches a null value or no element matches.
   */
  protected boolean process(String path) throws IllegalArgumentException {
    if (path == null || path.trim().length() < 1) {
      throw new IllegalArgumentException("Path must not be null or zero length");
    }
    if (path.charAt(path.length() - 1) == '/') {
      throw new IllegalArgumentException("Trailing '/' is invalid: " + path);
    }
    if (path.charAt(0) == '/') {
      throw new IllegalArgumentException("Path starting from root '/' not implemented: " + path);
    }
    Accessor.TokenStack tokens = new Accessor.TokenStack(path);
    int size = tokens.size();
    int x = 0;

    if ("/".equals(tokens.peek(0))) {
      x++;
    }
    for (; x < size; x++) {
      String token = tokens.peek(x);
      char c = token.charAt(0);

      if ('/' == c) {
        // A '/' can only follow a property whose value type has properties to step into.
        if (property != null && property.getValueType().getProperties().isEmpty()) {
          throw new IllegalArgumentException("Property '" + property.getName() + "' " + "is a leaf node. Invalid path: " + path);
        }
        Object obj = get();
        if (obj == null) {
          return false;
        }
        if (!(obj instanceof DataObject)) {
          throw new IllegalStateException("Value for property : " + property.getName() + " is not a dataObject");
        }
        setDataObject((DataObject) obj);
      } else if ("..".equals(token)) {
        DataObject container = dataObject.getContainer();
        if (container == null) {
          throw new IllegalArgumentException("No containing object for " + dataObject);
        }
        setDataObject(container);
      } else if ('.' == c) {
        // The ".n" form takes the number as a zero-based index, unlike the one-based "[n]" form.
        x++;
        token = tokens.peek(x);
        int indx = Integer.parseInt(token);
        setIndex(indx);
      } else if ('[' == c) {
        x++;
        token = tokens.peek(x);
        // Looks ahead at the token after the bracket's content. peek yields " " past the end, so
        // charAt(0) still has a character to read.
        char following = tokens.peek(x + 1).charAt(0);
        if ('=' != following) {
          int indx = Integer.parseInt(token) - 1;
          setIndex(indx);
          x++;
        } else {
          // bump it twice
          x++;
          // For "[code=A]", x now sits on the value token "A". The bump below leaves it on "]", so
          // the loop's own increment moves past the bracket.
          x++;
          String attributeValue = tokens.peek(x);
          if ("\"".equals(attributeValue)) {

            //bump
            x++;

            //get it again
            x++;
            attributeValue = tokens.peek(x);
          }
          //bump once
          x++;

          // Requires the current value to be the list of a many-valued property.
          int indx = matchingIndex((List<DataObject>) get(), token, attributeValue);
          if (indx < 0) {
            return false;
          }
          setIndex(indx);
        }
      } else if ('@' == c) {
        x++;
        setPropertyName(tokens.peek(x));
      } else {
        setPropertyName(token);
      }
    }
    return true;
  }

  /**
   * Converts each element's attribute to a string and compares it exactly with the expected value.
   * Elements whose attribute converts to null are skipped, and the first match wins.
   */
  private int matchingIndex(List<DataObject> dataObjects, String attributeName, String attributeValue) {
    int size = dataObjects.size();
    for (int i = 0; i < size; i++) {
      DataObject dObj = dataObjects.get(i);
      Property feature = dObj.getType().getProperty(attributeName);
      String test = ConversionUtils.convertToString(dObj.get(feature, str));
      if (test != null) {

        if (attributeValue.equals(test)) {
          return i;
        }
      }
    }
    return NO_INDEX;
  }

  /**
   * With no property the path ended on an object (after '/' or '..'), which is itself the value.
   * An index past the end of the list gives null rather than an exception.
   */
  protected Object get() {
    if (!successfulCompilation) {
      return null;
    }

    if (property == null) {
      return dataObject;
    } else if (index >= 0 && property.isMany()) {
      List<?> list = (List<?>) dataObject.get(property, str);
      return list != null && index < list.size() ? list.get(index) : null;
    }
    return dataObject.get(property, str);

  }

  /**
   * Replacing an element needs the list to exist and the index to lie within it, as List.set
   * requires. Both branches also require the object to be an AbstractDataObject.
   */
  protected void set(Object newValue) {
    if (index >= 0 && property.isMany()) {
      List<Object> list = (List<Object>) ((AbstractDataObject) dataObject).get(property, str);
      assert list != null;
      list.set(index, newValue);
    } else {
      ((AbstractDataObject) dataObject).set(property, newValue, str);
    }
  }

  protected boolean isSet() {
    // A path that stops on an object counts as set as long as it resolved.
    return successfulCompilation && (property == null || ((AbstractDataObject) dataObject).isSet(property, str));
  }

  /**
   * TokenStack parses and stores a path into a list of tokens
   */
  private static class TokenStack {
    private List<String> tokens = new ArrayList<String>();

    /**
     * Splits on whitespace and on the punctuation handled in parseChar. Quoted text stays one
     * token with the quotes removed, and an empty quoted value still yields an empty token.
     * Example: items[code="A"] gives items, [, code, =, A, ].
     */
    private TokenStack(String path) {
      char[] sp = path.toCharArray();
      int length = sp.length;

      StringBuffer token = new StringBuffer(64);
      char c = 0, cPrev = 0, cNext = 0, quoteChar = 0;

      for (int i = 0; i < length; i++) {
        cPrev = c;
        c = sp[i];
        cNext = ((i < length - 1) ? sp[i + 1] : 0);

        // check quotes
        if (quoteChar != '\0') {
          if (c == quoteChar) {
            endToken(token, true);
            quoteChar = 0;

          } else {
            token.append(c);
          }
        } else if (Character.isWhitespace(c)) {
          // ignore more than one whitespace in a row
          if (cPrev != ' ') {
            endToken(token, false);
          }
          // c = whitespace
          c = ' ';
        } else {
          quoteChar = parseChar(token, c, quoteChar, cPrev, cNext);
        }
      }
      endToken(token, false);
    }

    /**
     * Returns the quote character now in force, which the caller stores. Runs of the same '.', '/'
     * or ':' stay together, which is how ".." becomes one token. '!' starts a token that continues
     * with the characters after it.
     */
    private char parseChar(StringBuffer token, char c, char quoteChar, char cPrev, char cNext) {
      switch (c) {
        case '!': {
          endToken(token, false);
          token.append(c);

          break;
        }
        case '"':
        case '\'': {
          endToken(token, false);
          quoteChar = c;
          break;
        }
        case '.':
        case '/':
        case ':': {
          if (cPrev != c) {
            endToken(token, false);
          }
          token.append(c);
          if (cNext != c) {
            endToken(token, false);
          }
          break;
        }
        case '=':
        case '[':
        case ']':
        case '(':
        case ')':
        case '*':
        case '@':
        case '|':
          //add character
          endToken(token, false);
          tokens.add(String.valueOf(c));
          break;
        default:
          token.append(c);
      }
      return quoteChar;
    }

    private String peek(int index) {
      return index < tokens.size() ? tokens.get(index) : " ";
    }

    private int size() {
      return tokens.size();
    }

    /**
     * includeEmpty is true only when a quote closes, so "" still produces a token.
     */
    private void endToken(StringBuffer token, boolean includeEmpty) {
      if (includeEmpty || token.length() > 0) {
        tokens.add(token.toString());
      }
      token.setLength(0);
    }
  } // end TokenStack

  public String toString() {
    StringBuilder result = new StringBuilder("Accessor (object:");
    result.append(dataObject == null ? "null" : dataObject.toString());
    result.append(", feature:");
    result.append(property == null ? "null" : property.getName());
    result.append(", index:");
    result.append(index);
    result.append(')');
    return result.toString();
  }
}
