/*
 * Turns a source string into beaver Symbols, one token per nextToken call, using a numbered-state
 * loop that reads the current character ch, picks the next state and by default consumes that
 * character through skip. Whitespace and comments are dropped without producing tokens. mark
 * records where each token begins, and the token builders read the marked span through length and
 * text. String literals are built in sb as they are scanned, so escapes are decoded on the fly.
 * Numbers become Integer, Long, Float or Double values in NUMBER symbols. Lexical problems throw
 * beaver.Scanner.Exception at the token start.
 */
package com.raldaro.forge.ui.core.lang.compiler;

import beaver.Symbol;

/**
 * Hand-written state machine lexer for the script language. Its token ids are the terminals of the
 * grammar this scanner feeds (Parser.Terminals).
 */
class Scanner extends beaver.Scanner {

	/**
	 * Whole source; never reassigned after construction.
	 */
	private final String text;

	private final int length;

	/**
	 * Character at index, or -1 once index has reached the end; every state reads its input from
	 * here.
	 */
	private int ch;

	/**
	 * Offset of ch in text; only skip moves it, and only forward.
	 */
	private int index;

	/**
	 * Offset where the current token starts, set by mark; length() and text() measure from here.
	 */
	private int start;

	/**
	 * Zero-based line and column of the token start, copied by mark and stamped on every returned
	 * Symbol and on errors.
	 */
	private int line;

	private int column;

	/**
	 * Zero-based position of ch, kept current by skip: a newline advances the line and resets the
	 * column, and any other character, including '\r', advances the column.
	 */
	private int currentLine;

	private int currentColumn;

	/**
	 * Decoded contents of the string literal being scanned; created by capture at the opening
	 * quote and dropped by string(), so it is only non-null inside a literal.
	 */
	private StringBuilder sb;

	Scanner(String text) {
		this.text = text;
		length = text.length();
		// An empty source starts at end of input, so the first nextToken returns EOF.
		ch = length == 0 ? -1 : text.charAt(0);
	}

	/**
	 * Consumes ch and updates the position; at end of input it does nothing, which lets branches
	 * that handle -1 call it freely.
	 */
	private void skip() {
		if (index < length) {
			if (ch == '\n') {

				currentLine++;
				currentColumn = 0;
			}
			else {
				currentColumn++;
			}
			ch = (++index == length ? -1 : text.charAt(index));
		}
	}

	private void mark() {
		start = index;
		line = currentLine;
		column = currentColumn;
	}

	private int length() {
		return index - start;
	}

	private String text() {
		// When the token starts at the end of the text the span is empty, so the text "eof" is
		// returned instead.
		return (start == length ? "eof" : text.substring(start, index));
	}

	/**
	 * Runs the state machine until a state returns a token or error throws. Each pass examines
	 * input in the current state; unless the state clears advance, the examined character is then
	 * consumed and input reloads from ch. States that return without calling skip leave their
	 * lookahead character unconsumed, so it starts the next token.
	 */
	@Override
	public Symbol nextToken() throws Exception {
		int input = ch;
		int state = 0;
		for (;;) {
			boolean advance = true;
			switch (state) {
				case 0:
					// Whitespace, including the no-break space, is consumed without marking; the
					// first other character marks the token start and is re-examined in state 1
					// without being consumed.
					if (input == ' ' || input == '\t' || input == '\r' || input == '\n' || input == '\f' ||
							input == '\u00a0') {
						state = 0;
					}
					else {
						mark();
						advance = false;
						state = 1;
					}
					break;
				case 1:
					// skip is a no-op here, so every later call also returns EOF.
					if (input == -1) {
						skip();
						return eof();
					}
					if (input == '(') {
						skip();
						return symbol(Parser.Terminals.LPAR);
					}
					if (input == ')') {
						skip();
						return symbol(Parser.Terminals.RPAR);
					}
					if (input == '[') {
						skip();
						return symbol(Parser.Terminals.LBRK);
					}
					if (input == ']') {
						skip();
						return symbol(Parser.Terminals.RBRK);
					}
					if (input == '{') {
						skip();
						return symbol(Parser.Terminals.LBRC);
					}
					if (input == '}') {
						skip();
						return symbol(Parser.Terminals.RBRC);
					}
					if (input == ':') {
						skip();
						return symbol(Parser.Terminals.COLON);
					}
					if (input == '?') {
						skip();
						return symbol(Parser.Terminals.QST);
					}
					if (input == ',') {
						skip();
						return symbol(Parser.Terminals.COMMA);
					}
					if (input == ';') {
						skip();
						return symbol(Parser.Terminals.SEMI);
					}
					if (input == '$') {
						skip();
						return symbol(Parser.Terminals.DOLLAR);
					}
					if (input == '@') {
						skip();
						return symbol(Parser.Terminals.AT);
					}
					// Characters that may begin a two-character operator or a comment move to a
					// lookahead state; the character itself is consumed by the advance at the end
					// of the pass.
					if (input == '=') {
						state = 2;
					}
					else if (input == '|') {
						state = 3;
					}
					else if (input == '&') {
						state = 4;
					}
					else if (input == '!') {
						state = 5;
					}
					else if (input == '<') {
						state = 6;
					}
					else if (input == '>') {
						state = 7;
					}
					else if (input == '+') {
						skip();
						return symbol(Parser.Terminals.PLUS);
					}
					else if (input == '-') {
						state = 8;
					}
					else if (input == '*') {
						skip();
						return symbol(Parser.Terminals.STAR);
					}
					else if (input == '/') {
						state = 9;
					}
					else if (input == '%') {
						skip();
						return symbol(Parser.Terminals.REM);
					}
					else if (input == '"') {
						// The opening quote is consumed but not stored; sb collects only the
						// decoded contents.
						capture();

						state = 13;
					}
					else if (input >= 'a' && input <= 'z' || input >= 'A' && input <= 'Z') {
						state = 19;
					}
					else if (input == '.') {
						state = 20;
					}
					else if (input == '0') {
						state = 21;
					}
					else if (input >= '1' && input <= '9') {
						state = 23;
					}
					else {
						// error always throws, so the loop does not continue.
						skip();
						error(input);
					}
					break;
				case 2:
					if (input == '=') {
						skip();
						return symbol(Parser.Terminals.EQEQ);
					}
					// A lone '=' is EQ; the following character has not been consumed and starts
					// the next token.
					return symbol(Parser.Terminals.EQ);
				case 3:
					if (input == '|') {
						skip();
						return symbol(Parser.Terminals.BARBAR);
					}
					return symbol(Parser.Terminals.BAR);
				case 4:
					if (input == '&') {
						skip();
						return symbol(Parser.Terminals.AMPAMP);
					}
					// A single '&' has no token of its own; the error names the character after
					// it.
					skip();
					error(input);
				// error never returns, so control does not fall into this case from case 4.
				case 5:
					if (input == '=') {
						skip();
						return symbol(Parser.Terminals.NOTEQ);
					}
					return symbol(Parser.Terminals.NOT);
				case 6:
					if (input == '=') {
						skip();
						return symbol(Parser.Terminals.LE);
					}
					return symbol(Parser.Terminals.LT);
				case 7:
					if (input == '=') {
						skip();
						return symbol(Parser.Terminals.GE);
					}
					return symbol(Parser.Terminals.GT);
				case 8:
					if (input == '>') {
						skip();
						return symbol(Parser.Terminals.ARROW);
					}
					return symbol(Parser.Terminals.MINUS);
				case 9:
					if (input == '/') {
						state = 10;
					}
					else if (input == '*') {
						state = 11;
					}
					else {
						return symbol(Parser.Terminals.SLASH);
					}
					break;
				case 10:
					// The newline ending a line comment is consumed by the normal advance; end of
					// input drops back to state 0, where it becomes EOF.
					if (input == '\n' || input == -1) {
						state = 0;
					}
					else {
						// Same effect as the default advance: the character is consumed once.
						skip();
						advance = false;
						state = 10;
					}
					break;
				case 11:
					if (input == '*') {
						state = 12;
					}
					else if (input != -1) {
						state = 11;
					}
					else {
						// End of input inside a block comment is reported at the comment's opening
						// '/', where mark was set.
						skip();
						error(input);
					}
					break;
				case 12:
					if (input == '/') {
						state = 0;
					}
					else if (input == '*') {
						state = 12;
					}
					else {
						// Any other character after '*' returns to the comment body; it is
						// consumed here and advance is cleared so it is consumed only once.
						skip();
						advance = false;
						state = 11;
					}
					break;
				case 13:
					if (input == '"') {
						// The closing quote counts in the symbol's length but not in its value.
						skip();
						return string();
					}
					if (input == '\\') {
						state = 14;
					}
					else if (input != '\n' && input != '\r' && input != -1) {
						put(input);

						state = 13;
					}
					else {
						// Raw newlines, carriage returns and end of input are not allowed inside a
						// string literal.
						skip();
						error(input);
					}
					break;
				case 14:
					if (input == '\\') {
						put('\\');

						state = 13;
					}
					else if (input == '"') {
						put('"');

						state = 13;
					}
					else if (input == 't') {
						put('\t');

						state = 13;
					}
					else if (input == 'n') {
						put('\n');

						state = 13;
					}
					else if (input == 'r') {
						put('\r');

						state = 13;
					}
					else if (input == 'u') {
						state = 15;
					}
					else {
						skip();
						error(input);
					}
					break;
				case 15:
					if (input >= '0' && input <= '9' || input >= 'A' && input <= 'F' || input >= 'a' && input <= 'f') {
						putHex(input);

						state = 16;
					}
					else {
						skip();
						error(input);
					}
					break;
				case 16:
					if (input >= '0' && input <= '9' || input >= 'A' && input <= 'F' || input >= 'a' && input <= 'f') {
						replaceHex(input);

						state = 17;
					}
					else {
						skip();
						error(input);
					}
					break;
				case 17:
					if (input >= '0' && input <= '9' || input >= 'A' && input <= 'F' || input >= 'a' && input <= 'f') {
						replaceHex(input);

						state = 18;
					}
					else {
						skip();
						error(input);
					}
					break;
				case 18:
					if (input >= '0' && input <= '9' || input >= 'A' && input <= 'F' || input >= 'a' && input <= 'f') {
						replaceHex(input);

						state = 13;
					}
					else {
						skip();
						error(input);
					}
					break;
				case 19:
					// After the first letter, digits and underscores are also allowed; the first
					// other character ends the identifier and is left for the next token.
					if (input >= '0' && input <= '9' || input >= 'A' && input <= 'Z' || input >= 'a' && input <= 'z' ||
							input == '_') {
						state = 19;
					}
					else {
						return id();
					}
					break;
				case 20:
					// A dot directly followed by a digit starts a fraction such as .5; otherwise
					// it is the DOT token.
					if (input >= '0' && input <= '9') {
						state = 24;
					}
					else {
						return symbol(Parser.Terminals.DOT);
					}
					break;
				case 21:
					// A leading zero only continues into hex, a fraction or a type suffix; any
					// other follower ends the literal, so "07" scans as the number 0 followed by
					// the number 7.
					if (input == 'x' || input == 'X') {
						state = 22;
					}
					else if (input == '.') {
						state = 24;
					}
					else if (input == 'l' || input == 'L') {
						skip();
						return longZero();
					}
					else if (input == 'f' || input == 'F') {
						skip();
						return floatZero();
					}
					else if (input == 'd' || input == 'D') {
						skip();
						return doubleZero();
					}
					else {
						return zero();
					}
					break;
				case 22:
					if (input >= '0' && input <= '9' || input >= 'A' && input <= 'F' || input >= 'a' && input <= 'f') {
						state = 22;
					}
					else if (input == 'l' || input == 'L') {
						skip();
						return hexLong();
					}
					else {
						return hexNumber();
					}
					break;
				case 23:
					// The fraction and exponent states are shared by integer-first and dot-first
					// literals.
					if (input >= '0' && input <= '9') {
						state = 23;
					}
					else if (input == '.') {
						state = 24;
					}
					else if (input == 'e' || input == 'E') {
						state = 25;
					}
					else if (input == 'l' || input == 'L') {
						skip();
						return longLiteral();
					}
					else if (input == 'f' || input == 'F') {
						skip();
						return floatLiteral();
					}
					else if (input == 'd' || input == 'D') {
						skip();
						return doubleLiteral(true);
					}
					else {
						return integerLiteral();
					}
					break;
				case 24:
					if (input >= '0' && input <= '9') {
						state = 24;
					}
					else if (input == 'e' || input == 'E') {
						state = 25;
					}
					else if (input == 'f' || input == 'F') {
						skip();
						return floatLiteral();
					}
					else if (input == 'd' || input == 'D') {
						skip();
						return doubleLiteral(true);
					}
					else {
						// Without a suffix the whole span, such as "1." or "2.50", is parsed as a
						// double.
						return doubleLiteral(false);
					}
					break;
				case 25:
					if (input >= '0' && input <= '9') {
						state = 26;
					}
					else if (input == '+' || input == '-') {
						state = 27;
					}
					else {
						// An 'e' must be followed by a digit or a sign, so "1e" followed by a
						// space is an error.
						skip();
						error(input);
					}
					break;
				case 26:
					if (input >= '0' && input <= '9') {
						state = 26;
					}
					else if (input == 'f' || input == 'F') {
						skip();
						return floatLiteral();
					}
					else if (input == 'd' || input == 'D') {
						skip();
						return doubleLiteral(true);
					}
					else {
						return doubleLiteral(false);
					}
					break;
				case 27:
					// An exponent sign must be followed by at least one digit.
					if (input >= '0' && input <= '9') {
						state = 26;
					}
					else {
						skip();
						error(input);
					}
					break;
				default:
					throw new IllegalStateException("Unknown state: " + state);
			}
			if (advance) {
				skip();
			}
			input = ch;
		}
	}

	/**
	 * EOF gets length 1 and a fixed text rather than the empty span.
	 */
	private Symbol eof() {
		return new Symbol(Parser.Terminals.EOF, line, column, 1, "end-of-file");
	}

	private Symbol symbol(short type) {
		return new Symbol(type, line, column, length(), text());
	}

	/**
	 * Keywords match the whole identifier case-sensitively; anything else, such as "If", is an ID.
	 */
	private Symbol id() {
		String value = text();
		return "true".equals(value) ? symbol(Parser.Terminals.TRUE) :
				"false".equals(value) ? symbol(Parser.Terminals.FALSE) :
						"null".equals(value) ? symbol(Parser.Terminals.NULL) :
								"typeOf".equals(value) ? symbol(Parser.Terminals.TYPEOF) :
										"new".equals(value) ? symbol(Parser.Terminals.NEW) :
												"emit".equals(value) ? symbol(Parser.Terminals.EMIT) :
														"eval".equals(value) ? symbol(Parser.Terminals.EVAL) :
																"assert".equals(value) ? symbol(Parser.Terminals.ASSERT) :
																		"return".equals(value) ? symbol(Parser.Terminals.RETURN) :
																				"if".equals(value) ? symbol(Parser.Terminals.IF) :
																						"else".equals(value) ? symbol(Parser.Terminals.ELSE) :
																								"switch".equals(value) ? symbol(Parser.Terminals.SWITCH) :
																										"case".equals(value) ? symbol(Parser.Terminals.CASE) :
																												"default".equals(value) ? symbol(Parser.Terminals.DEFAULT) :
																														"break".equals(value) ? symbol(Parser.Terminals.BREAK) :
																																symbol(Parser.Terminals.ID);
	}

	private void capture() {
		sb = new StringBuilder(80);
	}

	private void put(int input) {
		sb.append((char) input);
	}

	private void putHex(int input) {
		put(hex(input));
	}

	private void replaceHex(int input) {
		sb.setCharAt(sb.length() - 1, (char) (sb.charAt(sb.length() - 1) * 16 + hex(input)));
	}

	private Symbol string() {
		String s = sb.toString();
		sb = null;
		return new Symbol(Parser.Terminals.STRING, line, column, length(), s);
	}

	/**
	 * Callers only pass characters already checked to be hex digits, so the 0 fallback is not
	 * reached from them.
	 */
	private static int hex(int ch) {
		return ch >= '0' && ch <= '9' ? ch - '0' :
				ch >= 'a' && ch <= 'f' ? ch - 'a' + 10 :
				ch >= 'A' && ch <= 'F' ? ch - 'A' + 10 : 0;
	}

	private Symbol zero() {
		return new Symbol(Parser.Terminals.NUMBER, line, column, length(), 0);
	}

	private Symbol longZero() {
		return new Symbol(Parser.Terminals.NUMBER, line, column, length(), 0L);
	}

	private Symbol floatZero() {
		return new Symbol(Parser.Terminals.NUMBER, line, column, length(), 0F);
	}

	private Symbol doubleZero() {
		return new Symbol(Parser.Terminals.NUMBER, line, column, length(), 0D);
	}

	private Symbol hexLong() {
		int l = length();
		// Strips the leading "0x" and trailing 'L'; the digits are read as unsigned, so
		// 0xFFFFFFFFFFFFFFFFL becomes -1L.
		return new Symbol(Parser.Terminals.NUMBER, line, column, l, Long.parseUnsignedLong(text().substring(2, l - 1), 16));
	}

	private Symbol hexNumber() {
		int l = length();
		String t = text();
		Object value;
		// Up to 8 hex digits (length 10 with "0x") gives an unsigned int, so 0xFFFFFFFF is -1;
		// longer spans give a Long without needing the L suffix.
		if (l <= 10) {
			value = Integer.parseUnsignedInt((t).substring(2), 16);
		}
		else {
			value = Long.parseUnsignedLong((t).substring(2), 16);
		}
		return new Symbol(Parser.Terminals.NUMBER, line, column, l, value);
	}

	private Symbol integerLiteral() {
		// Unsuffixed decimal literals must fit in an int: Integer.valueOf throws
		// NumberFormatException otherwise, for example on 2147483648.
		return new Symbol(Parser.Terminals.NUMBER, line, column, length(), Integer.valueOf(text()));
	}

	private Symbol longLiteral() {
		int l = length();
		// Drops the trailing 'L' before parsing.
		return new Symbol(Parser.Terminals.NUMBER, line, column, l, Long.valueOf(text().substring(0, l - 1)));
	}

	private Symbol floatLiteral() {
		// The span may end in 'f' or 'F'; Float.valueOf accepts that suffix, so the text is passed
		// unstripped.
		return new Symbol(Parser.Terminals.NUMBER, line, column, length(), Float.valueOf(text()));
	}

	private Symbol doubleLiteral(boolean suffix) {
		int l = length();
		String t = text();
		// With suffix set the trailing 'd' or 'D' is removed first, so 1.5d and 1.5 both yield
		// 1.5.
		return new Symbol(Parser.Terminals.NUMBER, line, column, length(), Double.valueOf(suffix ? t.substring(0, l - 1) : t));
	}

	private void error(int input) throws Exception {
		// The position is the current token's start as recorded by mark, not necessarily where the
		// offending character sits.
		throw new Exception(line, column,
				input == -1 ? "Unexpected end of file" :
						input == '\t' ? "Unexpected character '\t'" :
								input == '\n' ? "Unexpected character '\n'" :
										input == '\r' ? "Unexpected character '\r'" :
												"Unexpected character '" + (char) input + '\''
		);
	}
}
