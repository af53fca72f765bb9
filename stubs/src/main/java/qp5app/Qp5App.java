// Stand-in for qp5app, the outside SQL formatting and parsing program that SQLParserServiceImpl
// starts (no registry serves it): written from the protocol that com.raldaro.wcf.portal.sqlparser
// speaks with it, it formats and tokenizes SQL plainly, the same way for every LANGUAGE. Started by
// stubs/qp5app/bin/qp5app. Named in the README.
package qp5app;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads commands from standard input, each one {@code <QP5_COMMAND>} element (its TEXT may span
 * lines), and answers each on standard output with one {@code <QP5_OUTPUT>} element whose closing
 * tag stands alone on the last line:
 * <ul>
 * <li>COMMAND format: DATA holds the SQL with keywords in capitals, one space between tokens and
 * each main clause on a new line; TEXT holds the faults found (a string, quoted name or comment not
 * closed, brackets that don't match), and DATA is then formatted as far as it goes.</li>
 * <li>COMMAND parseinfo: a CHUNK for each statement (status ok, or error for a fault), holding a
 * TOKEN for each token and a COMMENT for each comment, with line, col (both from 1), size and, for a
 * TOKEN, cat (keyword, identifier, literal, punctuation, other) and value; the select list of a
 * SELECT, the assignments of an UPDATE's SET and the column list of an INSERT stand in
 * SELECT_LIST, ASSIGN_LIST and COLUMN_LIST. Values and comment texts are XML-escaped once more
 * inside the XML, as the reader unescapes them again.</li>
 * </ul>
 * Only ASCII is written: everything else goes out as character references.
 */
public class Qp5App
{
    private static final String END_OF_COMMAND = "</QP5_COMMAND>";

    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
        "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BEGIN", "BETWEEN", "BY", "CASE", "CAST", "COMMIT",
        "CONSTRAINT", "CREATE", "CROSS", "DECLARE", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP",
        "ELSE", "END", "EXCEPT", "EXISTS", "FALSE", "FOREIGN", "FROM", "FULL", "FUNCTION", "GRANT",
        "GROUP", "HAVING", "IF", "IN", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "LEFT",
        "LIKE", "LIMIT", "MERGE", "MINUS", "NATURAL", "NOT", "NULL", "OFFSET", "ON", "OR", "ORDER",
        "OUTER", "OVER", "PARTITION", "PRIMARY", "PROCEDURE", "REFERENCES", "RETURN", "REVOKE",
        "RIGHT", "ROLLBACK", "SELECT", "SET", "SOME", "TABLE", "THEN", "TRUE", "TRUNCATE", "UNION",
        "UNIQUE", "UPDATE", "USING", "VALUES", "VIEW", "WHEN", "WHERE", "WITH"));

    /** Keywords that start a line when they stand outside brackets. */
    private static final Set<String> CLAUSES = new HashSet<String>(Arrays.asList(
        "SELECT", "FROM", "WHERE", "GROUP", "ORDER", "HAVING", "UNION", "INTERSECT", "EXCEPT", "MINUS",
        "VALUES", "SET", "LIMIT", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL"));

    /** Keywords after which a join keyword stays on the line. */
    private static final Set<String> JOIN_PREFIXES = new HashSet<String>(Arrays.asList(
        "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "NATURAL", "OUTER"));

    private static final Set<String> SELECT_LIST_ENDS = new HashSet<String>(Arrays.asList(
        "FROM", "INTO", "WHERE", "GROUP", "ORDER", "HAVING", "UNION", "INTERSECT", "EXCEPT", "MINUS", "LIMIT"));

    private static final Set<String> ASSIGN_LIST_ENDS = new HashSet<String>(Arrays.asList("FROM", "WHERE"));

    private static final String[] OPERATORS = {"<=", ">=", "<>", "!=", "||", ":=", "=>", "::"};
    private static final String PUNCTUATION = "(),;.+-*/=<>%&|^~!?:[]{}";

    public static void main(String[] args) throws IOException
    {
        Reader in = new InputStreamReader(System.in);
        Writer out = new BufferedWriter(new OutputStreamWriter(System.out, "US-ASCII"));
        String command;
        while ((command = readCommand(in)) != null)
        {
            out.write(answer(command));
            out.flush();
        }
    }

    /**
     * The next command, from its start tag to its end tag, or null at the end of the input.
     */
    static String readCommand(Reader in) throws IOException
    {
        StringBuilder command = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0)
        {
            command.append((char) c);
            if (c == '>' && command.length() >= END_OF_COMMAND.length()
                && command.substring(command.length() - END_OF_COMMAND.length()).equals(END_OF_COMMAND))
            {
                return command.toString().trim();
            }
        }
        return null;
    }

    static String answer(String command)
    {
        String name;
        String text;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(command)));
            name = childText(document, "COMMAND");
            text = childText(document, "TEXT");
        }
        catch (Exception e)
        {
            return message("The command could not be read: " + e.getMessage());
        }
        List<Token> tokens = tokenize(text);
        if ("format".equals(name))
        {
            StringBuilder faults = new StringBuilder();
            for (List<Token> statement : statements(tokens))
            {
                String fault = fault(statement);
                if (fault != null)
                {
                    faults.append(faults.length() > 0 ? "\n" : "").append(fault);
                }
            }
            StringBuilder out = new StringBuilder("<QP5_OUTPUT>");
            if (faults.length() > 0)
            {
                out.append("<MESSAGES><TEXT>").append(escape(faults.toString(), true)).append("</TEXT></MESSAGES>");
            }
            return out.append("<DATA>").append(escape(format(tokens), true)).append("</DATA>\n</QP5_OUTPUT>\n").toString();
        }
        if ("parseinfo".equals(name))
        {
            return parseInfo(tokens);
        }
        return message("Unknown command: " + name);
    }

    private static String childText(Document document, String name)
    {
        NodeList nodes = document.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : "";
    }

    private static String message(String text)
    {
        return "<QP5_OUTPUT><MESSAGES><TEXT>" + escape(text, true) + "</TEXT></MESSAGES>\n</QP5_OUTPUT>\n";
    }

    static class Token
    {
        final String text;
        final String cat;
        final int line;
        final int col;
        /** Why the token is faulty (not closed), or null. */
        final String fault;

        Token(String text, String cat, int line, int col, String fault)
        {
            this.text = text;
            this.cat = cat;
            this.line = line;
            this.col = col;
            this.fault = fault;
        }

        String word()
        {
            return "keyword".equals(cat) ? text.toUpperCase(Locale.ENGLISH) : null;
        }

        boolean is(String punctuation)
        {
            return "punctuation".equals(cat) && text.equals(punctuation);
        }
    }

    static List<Token> tokenize(String sql)
    {
        List<Token> tokens = new ArrayList<Token>();
        int line = 1;
        int col = 1;
        int i = 0;
        while (i < sql.length())
        {
            char c = sql.charAt(i);
            int end = i + 1;
            String cat = "other";
            String fault = null;
            if (Character.isWhitespace(c))
            {
                cat = null;
            }
            else if (sql.startsWith("--", i))
            {
                end = sql.indexOf('\n', i);
                end = end < 0 ? sql.length() : end;
                cat = "comment";
            }
            else if (sql.startsWith("/*", i))
            {
                end = sql.indexOf("*/", i + 2);
                fault = end < 0 ? "comment not closed" : null;
                end = end < 0 ? sql.length() : end + 2;
                cat = "comment";
            }
            else if (c == '\'' || c == '"' || c == '`' || c == '[')
            {
                char close = c == '[' ? ']' : c;
                end = i + 1;
                while (end < sql.length() && (sql.charAt(end) != close || (end + 1 < sql.length() && sql.charAt(end + 1) == close && close != ']')))
                {
                    end += sql.charAt(end) == close ? 2 : 1;
                }
                fault = end >= sql.length() ? (c == '\'' ? "string not closed" : "quoted name not closed") : null;
                end = Math.min(end + 1, sql.length());
                cat = c == '\'' ? "literal" : "identifier";
            }
            else if (Character.isDigit(c) || (c == '.' && i + 1 < sql.length() && Character.isDigit(sql.charAt(i + 1))))
            {
                while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '.'
                    || ((sql.charAt(end) == '+' || sql.charAt(end) == '-') && Character.toUpperCase(sql.charAt(end - 1)) == 'E')))
                {
                    end++;
                }
                cat = "literal";
            }
            else if (isWordStart(c) || (c == ':' && i + 1 < sql.length() && isWordStart(sql.charAt(i + 1))))
            {
                while (end < sql.length() && (isWordStart(sql.charAt(end)) || Character.isDigit(sql.charAt(end))))
                {
                    end++;
                }
                cat = KEYWORDS.contains(sql.substring(i, end).toUpperCase(Locale.ENGLISH)) ? "keyword" : "identifier";
            }
            else
            {
                for (String operator : OPERATORS)
                {
                    if (sql.startsWith(operator, i))
                    {
                        end = i + operator.length();
                    }
                }
                if (end > i + 1 || PUNCTUATION.indexOf(c) >= 0)
                {
                    cat = "punctuation";
                }
            }
            if (cat != null)
            {
                tokens.add(new Token(sql.substring(i, end), cat, line, col, fault));
            }
            for (; i < end; i++)
            {
                if (sql.charAt(i) == '\n')
                {
                    line++;
                    col = 1;
                }
                else
                {
                    col++;
                }
            }
        }
        return tokens;
    }

    private static boolean isWordStart(char c)
    {
        return Character.isLetter(c) || c == '_' || c == '$' || c == '#' || c == '@';
    }

    /**
     * The tokens split into statements, each ending with its semicolon.
     */
    static List<List<Token>> statements(List<Token> tokens)
    {
        List<List<Token>> statements = new ArrayList<List<Token>>();
        List<Token> statement = new ArrayList<Token>();
        for (Token token : tokens)
        {
            statement.add(token);
            if (token.is(";"))
            {
                statements.add(statement);
                statement = new ArrayList<Token>();
            }
        }
        if (!statement.isEmpty())
        {
            statements.add(statement);
        }
        return statements;
    }

    /**
     * The first fault of a statement, with its place, or null.
     */
    static String fault(List<Token> statement)
    {
        int depth = 0;
        for (Token token : statement)
        {
            if (token.fault != null)
            {
                return "Line " + token.line + ", column " + token.col + ": " + token.fault;
            }
            depth += token.is("(") ? 1 : token.is(")") ? -1 : 0;
            if (depth < 0)
            {
                return "Line " + token.line + ", column " + token.col + ": ')' without '('";
            }
        }
        if (depth > 0)
        {
            Token first = statement.get(0);
            return "Line " + first.line + ", column " + first.col + ": '(' not closed in the statement";
        }
        return null;
    }

    static String format(List<Token> tokens)
    {
        StringBuilder out = new StringBuilder();
        for (List<Token> statement : statements(tokens))
        {
            if (out.length() > 0)
            {
                out.append('\n');
            }
            int depth = 0;
            Token previous = null;
            for (int i = 0; i < statement.size(); i++)
            {
                Token token = statement.get(i);
                Token next = i + 1 < statement.size() ? statement.get(i + 1) : null;
                String word = token.word();
                boolean newLine = previous != null && (previous.text.startsWith("--")
                    || (depth == 0 && word != null && CLAUSES.contains(word) && (next == null || !next.is("("))
                        && !JOIN_PREFIXES.contains(previous.word())));
                boolean joined = previous == null || token.is(",") || token.is(";") || token.is(")") || token.is(".")
                    || token.is("::") || previous.is("(") || previous.is(".") || previous.is("::")
                    || (token.is("(") && "identifier".equals(previous.cat));
                out.append(newLine ? "\n" : joined ? "" : " ").append(word != null ? word : token.text);
                depth += token.is("(") ? 1 : token.is(")") ? -1 : 0;
                previous = token;
            }
        }
        return out.toString();
    }

    static String parseInfo(List<Token> tokens)
    {
        StringBuilder out = new StringBuilder("<QP5_OUTPUT>\n");
        for (List<Token> statement : statements(tokens))
        {
            Token first = statement.get(0);
            out.append("<CHUNK line=\"").append(first.line).append("\" col=\"").append(first.col)
                .append("\" status=\"").append(fault(statement) == null ? "ok" : "error").append("\">\n");
            List<String> lists = new ArrayList<String>();
            List<Integer> listDepths = new ArrayList<Integer>();
            String pending = null;
            String verb = null;
            for (Token token : statement)
            {
                if (!"comment".equals(token.cat))
                {
                    verb = token.word();
                    break;
                }
            }
            boolean update = "UPDATE".equals(verb);
            boolean insert = "INSERT".equals(verb);
            int depth = 0;
            Token previous = null;
            for (Token token : statement)
            {
                String word = token.word();
                while (!lists.isEmpty() && ends(lists.get(lists.size() - 1), listDepths.get(listDepths.size() - 1), token, depth))
                {
                    out.append("</").append(lists.remove(lists.size() - 1)).append(">\n");
                    listDepths.remove(listDepths.size() - 1);
                }
                if (pending != null && !("SELECT_LIST".equals(pending) && ("DISTINCT".equals(word) || "ALL".equals(word) || "UNIQUE".equals(word))))
                {
                    if (!ends(pending, depth, token, depth))
                    {
                        out.append("<").append(pending).append(">\n");
                        lists.add(pending);
                        listDepths.add(depth);
                    }
                    pending = null;
                }
                if ("comment".equals(token.cat))
                {
                    // the reader of a list takes elements only, so the lists pause around a comment
                    for (int i = lists.size() - 1; i >= 0; i--)
                    {
                        out.append("</").append(lists.get(i)).append(">\n");
                    }
                    out.append("<COMMENT").append(place(token)).append(">").append(escape(escape(token.text, false), true)).append("</COMMENT>\n");
                    for (String list : lists)
                    {
                        out.append("<").append(list).append(">\n");
                    }
                }
                else
                {
                    out.append("<TOKEN").append(place(token)).append(" cat=\"").append(token.cat).append("\" value=\"")
                        .append(escape(escape(token.text, false), true)).append("\"/>\n");
                }
                if ("SELECT".equals(word))
                {
                    pending = "SELECT_LIST";
                }
                else if ("SET".equals(word) && update && depth == 0)
                {
                    pending = "ASSIGN_LIST";
                }
                else if (token.is("(") && insert && depth == 0 && previous != null && "identifier".equals(previous.cat))
                {
                    pending = "COLUMN_LIST";
                    insert = false;
                }
                depth += token.is("(") ? 1 : token.is(")") ? -1 : 0;
                previous = token;
            }
            for (int i = lists.size() - 1; i >= 0; i--)
            {
                out.append("</").append(lists.get(i)).append(">\n");
            }
            out.append("</CHUNK>\n");
        }
        return out.append("</QP5_OUTPUT>\n").toString();
    }

    /**
     * Whether the token, at the given bracket depth, ends a list opened at listDepth.
     */
    private static boolean ends(String list, int listDepth, Token token, int depth)
    {
        if (token.is(";") || (token.is(")") && depth <= listDepth))
        {
            return true;
        }
        String word = token.word();
        return depth == listDepth && word != null
            && ("SELECT_LIST".equals(list) ? SELECT_LIST_ENDS : "ASSIGN_LIST".equals(list) ? ASSIGN_LIST_ENDS : new HashSet<String>()).contains(word);
    }

    private static String place(Token token)
    {
        return " line=\"" + token.line + "\" col=\"" + token.col + "\" size=\"" + token.text.length() + "\"";
    }

    /**
     * Escapes the five XML characters; with all, also every character outside printable ASCII, as
     * a character reference.
     */
    static String escape(String text, boolean all)
    {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            int c = text.codePointAt(i);
            if (c > 0xffff)
            {
                i++;
            }
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default:
                    if (all && (c < 0x20 || c > 0x7e))
                    {
                        out.append("&#").append(c).append(';');
                    }
                    else
                    {
                        out.appendCodePoint(c);
                    }
            }
        }
        return out.toString();
    }
}
