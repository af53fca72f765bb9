/*
 * Walks a path such as "order/lines[2]/price" or "lines[sku='A1']" from a starting data object
 * down to one property and, where one is given, a list index. It then reads, writes, tests or
 * clears that value under a fixed time range. The constructor tokenizes the path with TokenStack
 * and lets process advance dataObject, property and index one step at a time. During that walk,
 * get also fetches the value that each '/' descends into. If a step finds no value or no matching
 * list element, compilation is marked unsuccessful, and later get and isSet calls report nothing.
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
 * The Accessor compiles a path expression to a property once,
 * so that the property can then be read or set repeatedly
 * without re-compiling the path.
 */
class Accessor {

    protected static final int NO_INDEX = -1;

    protected DataObject dataObject;
    protected Property property;
    protected int index;
    /**
     * False when process stopped at a null intermediate value or an unmatched filter; get then
     * returns null and isSet returns false.
     */
    protected boolean successfulCompilation = true;
    protected SpecificTimeRange str;

    protected Accessor( DataObject dataObject, String path, SpecificTimeRange timeRange ) {
        this.str = timeRange;
        this.dataObject = dataObject;
        // The path is compiled here, so a malformed path fails at construction with
        // IllegalArgumentException, IllegalStateException, NumberFormatException or
        // IndexOutOfBoundsException.
        successfulCompilation = process( path );
    }

    /**
     * Clears the value by setting the property to null for the accessor's time range, ignoring any
     * index.
     */
    protected void unset() {
        ((AbstractDataObject) dataObject).set( property, null, str );
    }

    /**
     * Begins a new step on another object with no property selected, so get returns that object
     * itself until a name follows.
     */
    private void setDataObject( DataObject dataObject ) {
        this.dataObject = dataObject;
        this.property = null;
        index = NO_INDEX;
    }

    private void setPropertyName( String name ) {
        if( name != null ) {
            // Resolves the name through getProperty on the current object's type and clears any
            // earlier index.
            property = dataObject.getType().getProperty( name );
        }
        else {
            property = null;
        }
        index = NO_INDEX;
    }

    private void setIndex( int index ) {
        this.index = index;
        // Only indexes above 0 are checked, so index 0 is accepted on a single-valued property,
        // and get then returns the whole value.
        if( index > 0 && !property.isMany() ) {
            throw new IndexOutOfBoundsException( "Index applies only to mutli-valued features." );
        }
    }

    protected boolean process( String path )
            throws IllegalArgumentException {

        if( path == null || path.trim().length() < 1 ) {
            throw new IllegalArgumentException( "Path must not be null or zero length" );
        }

        if( path.charAt( path.length() - 1 ) == '/' ) {
            throw new IllegalArgumentException( "Trailing '/' is invalid: " + path );
        }

        if( path.charAt( 0 ) == '/' ) {
            throw new IllegalArgumentException( "Path starting from root '/' not implemented: " + path );
        }

        // For "a/b[name='x']" the tokens are a, /, b, [, name, =, x, ]; the tokenizer strips the
        // quotes.
        TokenStack tokens = new TokenStack( path );
        int size = tokens.size();
        int x = 0;
        if( "/".equals( tokens.peek( 0 ) ) ) {
            x++;
        }
        while( x < size ) {

            String token = tokens.peek( x );
            char c = token.charAt( 0 );

            if( '/' == c ) {

                // A '/' after a property whose value type has no properties is rejected, because
                // the path would descend from a leaf.
                if( this.property != null && ((Type) this.property.getValueType()).getProperties().isEmpty() ) {
                    throw new IllegalArgumentException( "Property '" + this.property.getName() + "' " +
                                                              "is a leaf node. Invalid path: " + path );
                }

                // get resolves the value selected so far, including any index, so "lines[2]/price"
                // descends into the second line.
                Object obj = get();

                if( obj == null ) {
                    return false;
                }

                if( !(obj instanceof DataObject) ) {
                    throw new IllegalStateException( "Value for property : " + this.property.getName() + " is not a dataObject" );
                }
                setDataObject( (DataObject) obj );
            }
            else if( "..".equals( token ) ) {
                DataObject container = this.dataObject.getContainer();
                if( container != null ) {
                    setDataObject( container );
                }
                else {
                    throw new IllegalArgumentException("No containing object for " + this.dataObject);
                }
            }
            else if( '.' == c ) {
                // Dotted indexes are zero-based: "lines.1" selects the second element.
                x = x + 1;
                token = tokens.peek( x );
                int indx = Integer.parseInt( token );
                setIndex( indx );
            }
            else if( '[' == c ) {
                x++;
                token = tokens.peek( x );
                char following = tokens.peek( x + 1 ).charAt( 0 );

                if( '=' != following ) {// Just an index
                    // Bracketed numeric indexes are one-based: "lines[2]" becomes index 1. The
                    // extra step skips the closing ']'.
                    int indx = Integer.parseInt( token ) - 1;
                    setIndex( indx );
                    x++;
                }
                else {
                    // move past the equals sign
                    x++;
                    x++;
                    String attributeValue = tokens.peek( x );

                    if( "\"".equals( attributeValue ) ) {
                        x++;
                        x++;
                        attributeValue = tokens.peek( x );
                    }
                    // move past the ']'
                    x++;

                    // The filter searches the whole list value of the current property. For
                    // "lines[sku='A1']", the first line whose sku converts to "A1" supplies the
                    // index.
                    List<DataObject> tmpList = (List<DataObject>) get();
                    int indx = matchingIndex( tmpList, token, attributeValue );
                    if( indx < 0 ) {
                        return false;
                    }
                    setIndex( indx );
                }
            }
            else if( '@' == c ) {
                // no-op: just don't treat this as a token to be interpreted for property name
            }
            else {
                setPropertyName( token );
            }

            // Each branch leaves x on the last token it consumed, so this step moves to the next
            // unread token.
            x++;
        }

        return true;
    }

    private int matchingIndex( List<DataObject> dataObjects, String attributeName, String attributeValue ) {
        int size = dataObjects.size();
        for( int i = 0; i < size; i++ ) {
            DataObject dObj = dataObjects.get( i );
            Property feature = dObj.getType().getProperty( attributeName );
            // Values are compared as strings, as converted by ConversionUtils, and an element
            // whose value converts to null never matches.
            String test = ConversionUtils.convertToString( dObj.get( feature, str ) );
            if( test != null && attributeValue.equals( test ) ) {
                return i;
            }
        }
        return -1;
    }

    protected Object get() {
        if( !successfulCompilation ) {
            return null;
        }
        if( property == null ) {
            return dataObject;
        }
        else if( index >= 0 && property.isMany() ) {
            List<?> list = (List<?>) dataObject.get( property, str );
            return list != null && index < list.size() ? list.get( index ) : null;
        }
        else {
            return dataObject.get( property, str );
        }

    }

    @SuppressWarnings("unchecked")
    protected void set( Object newValue ) {
        // With an index on a many-valued property, the element is replaced in place through
        // List.set, which needs an existing position. Otherwise the whole property value is set.
        // Either way dataObject must be an AbstractDataObject.
        if( index >= 0 && property.isMany() ) {
            List<Object> list = (List<Object>) ((AbstractDataObject) dataObject).get( property, str );
            assert list != null;
            list.set( index, newValue );
        }
        else {
            ((AbstractDataObject) dataObject).set( property, newValue, str );
        }

    }

    protected boolean isSet() {
        // A path that selected no property counts as set, and an unsuccessful compilation never
        // counts as set.
        return successfulCompilation && (property == null ||
                                         ((AbstractDataObject) dataObject).isSet( property, str ));
    }

    private static class TokenStack {

        private List<String> tokens = new ArrayList<String>();

        private TokenStack( String sdoPath ) {

            char[] path = sdoPath.toCharArray();
            int pathLength = path.length;
            StringBuffer token = new StringBuffer( 64 );

            // cPrev lets repeated separators such as ".." stay in one token; quoteChar is nonzero
            // while a quoted value is being read.
            char cPrev, c = (char) 0, quoteChar = (char) 0, cNext;

            for( int pos = 0; pos < pathLength; pos++ ) {
                cPrev = c;
                c = path[pos];
                cNext = pos < (pathLength - 1) ? path[pos + 1] : (char) 0;

                // Inside quotes, every character up to the matching quote is kept, including
                // whitespace and separators. The closing quote ends the token even when it is
                // empty, so '' still yields a token.
                if( quoteChar != (char) 0 ) {
                    if( c != quoteChar ) {
                        token.append( c );
                    }
                    else {
                        endToken( token, true );
                        quoteChar = (char) 0;
                    }
                }
                else if( Character.isWhitespace( c ) ) {
                    // Whitespace ends the current token, and c is normalised to a space so that a
                    // run of whitespace is handled once.
                    if( cPrev != ' ' ) {
                        endToken( token, false );
                    }
                    c = ' ';
                }
                else {
                    quoteChar = parseChar( token, c, quoteChar, cPrev, cNext );
                }
            }

            endToken( token, false );

        }

        private char parseChar( StringBuffer token, char c, char quoteChar, char cPrev, char cNext ) {
            switch( c ) {
                case '\"':
                case '\'':
                    endToken( token, false );
                    quoteChar = c;
                    break;

                case '/':
                case '.':
                case ':':
                    // '/', '.' and ':' form tokens of their own, and a doubled one stays together:
                    // "../a" gives "..", "/", "a".
                    if( cPrev != c ) {
                        endToken( token, false );
                    }
                    token.append( c );
                    if( cNext != c ) {
                        endToken( token, false );
                    }
                    break;

                case '!':
                    // '!' starts a new token and stays attached to the text that follows it.
                    endToken( token, false );
                    token.append( c );
                    break;

                case '[':
                case ']':
                case '=':
                case '@':
                case '|':
                case '*':
                case '(':
                case ')':
                    endToken( token, false );
                    // These characters always become single-character tokens of their own.
                    tokens.add( String.valueOf( c ) );
                    break;

                default:
                    token.append( c );
                    break;
            }
            return quoteChar;
        }

        private String peek( int index ) {
            // Reading past the end returns a single space instead of throwing, so process can look
            // one token ahead and call charAt(0) safely.
            return index < tokens.size() ? tokens.get( index ) : " ";
        }

        private int size() {
            return tokens.size();
        }

        private void endToken( StringBuffer token, boolean includeEmpty ) {
            // Empty tokens are dropped, except for quoted values, which pass includeEmpty as true.
            if( includeEmpty || token.length() > 0 ) {
                tokens.add( token.toString() );
            }
            token.setLength( 0 );
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder( "Accessor (object:" );
        result.append( dataObject == null ? "null" : dataObject.toString() );
        result.append( ", feature:" );
        result.append( property == null ? "null" : property.getName() );
        result.append( ", index:" );
        result.append( index );
        result.append( ')' );
        return result.toString();
    }
}
