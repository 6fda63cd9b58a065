/*
 * Stand-in for the org.wbemservices query parser: parses the small WQL/CQL subset
 * SELECT * | p [, q ...] FROM Class [WHERE expr], with AND, OR, NOT, parentheses,
 * comparisons of a (possibly dotted) property with a literal, and name ISA Class.
 */
package org.wbemservices.wbem.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.wbem.WBEMException;

public class WQLParser {
    private static final int IDENT = 0, STRING = 1, NUMBER = 2, SYMBOL = 3, END = 4;
    private static final List<String> OPERATORS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=");

    private static final class Token {
        final int type;
        final String text;
        final int pos;

        Token(int type, String text, int pos) {
            this.type = type;
            this.text = text;
            this.pos = pos;
        }
    }

    private final String mQuery;
    private final List<Token> mTokens;
    private int mNext;

    private WQLParser(String query) throws WBEMException {
        mQuery = query;
        mTokens = tokenize(query);
    }

    /** Parses a query in "WQL" or "DMTF:CQL" (either case; the same subset for both). */
    public static ParsedQuery parse(String query, String queryLanguage) throws WBEMException {
        if (!"WQL".equalsIgnoreCase(queryLanguage) && !"DMTF:CQL".equalsIgnoreCase(queryLanguage)) {
            throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED,
                    "Query language not supported: " + queryLanguage);
        }
        if (null == query) {
            throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "No query given");
        }
        return new WQLParser(query).query();
    }

    private ParsedQuery query() throws WBEMException {
        expectKeyword("SELECT");
        SelectList selectList = new SelectList(null);
        if (!accept("*")) {
            List<String> names = new ArrayList<String>();
            do {
                names.add(name());
            } while (accept(","));
            selectList = new SelectList(names);
        }
        expectKeyword("FROM");
        String className = identifier();
        QueryExp where = null;
        if (acceptKeyword("WHERE")) {
            where = or();
        }
        if (peek().type != END) {
            throw error("Unexpected text");
        }
        return new ParsedQuery(className, selectList, where);
    }

    private QueryExp or() throws WBEMException {
        QueryExp exp = and();
        while (acceptKeyword("OR")) {
            exp = new QueryExp.Or(exp, and());
        }
        return exp;
    }

    private QueryExp and() throws WBEMException {
        QueryExp exp = not();
        while (acceptKeyword("AND")) {
            exp = new QueryExp.And(exp, not());
        }
        return exp;
    }

    private QueryExp not() throws WBEMException {
        if (acceptKeyword("NOT")) {
            return new QueryExp.Not(not());
        }
        if (accept("(")) {
            QueryExp exp = or();
            expect(")");
            return exp;
        }
        String name = name();
        if (acceptKeyword("ISA")) {
            Token t = peek();
            if (t.type == STRING) {
                mNext++;
                return new QueryExp.IsA(name, t.text);
            }
            return new QueryExp.IsA(name, identifier());
        }
        Token op = peek();
        if (op.type != SYMBOL || !OPERATORS.contains(op.text)) {
            throw error("Comparison operator expected");
        }
        mNext++;
        return new QueryExp.Compare(name, op.text, literal());
    }

    private Object literal() throws WBEMException {
        Token t = peek();
        if (t.type == STRING) {
            mNext++;
            return t.text;
        }
        if (t.type == IDENT && ("TRUE".equalsIgnoreCase(t.text) || "FALSE".equalsIgnoreCase(t.text))) {
            mNext++;
            return Boolean.valueOf(t.text.toLowerCase());
        }
        String sign = accept("-") ? "-" : "";
        if (sign.isEmpty()) {
            accept("+");
        }
        if (peek().type != NUMBER) {
            throw error("Literal expected");
        }
        return new BigDecimal(sign + mTokens.get(mNext++).text);
    }

    /** A property name, possibly dotted. */
    private String name() throws WBEMException {
        StringBuilder sb = new StringBuilder(identifier());
        while (accept(".")) {
            sb.append('.').append(identifier());
        }
        return sb.toString();
    }

    private String identifier() throws WBEMException {
        Token t = peek();
        if (t.type != IDENT || isKeyword(t.text)) {
            throw error("Name expected");
        }
        mNext++;
        return t.text;
    }

    private static boolean isKeyword(String s) {
        for (String k : new String[] {"SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "ISA", "TRUE", "FALSE"}) {
            if (k.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    private Token peek() {
        return mTokens.get(mNext);
    }

    private boolean accept(String symbol) {
        if (peek().type == SYMBOL && peek().text.equals(symbol)) {
            mNext++;
            return true;
        }
        return false;
    }

    private void expect(String symbol) throws WBEMException {
        if (!accept(symbol)) {
            throw error("'" + symbol + "' expected");
        }
    }

    private boolean acceptKeyword(String keyword) {
        if (peek().type == IDENT && peek().text.equalsIgnoreCase(keyword)) {
            mNext++;
            return true;
        }
        return false;
    }

    private void expectKeyword(String keyword) throws WBEMException {
        if (!acceptKeyword(keyword)) {
            throw error(keyword + " expected");
        }
    }

    private WBEMException error(String message) {
        return error(message, peek().pos, mQuery);
    }

    private static WBEMException error(String message, int pos, String query) {
        String where = pos >= query.length() ? "at end" : "at position " + pos;
        return new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER,
                message + " " + where + " of query: " + query);
    }

    private static List<Token> tokenize(String q) throws WBEMException {
        List<Token> tokens = new ArrayList<Token>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new Token(IDENT, q.substring(start, i), start));
            } else if (Character.isDigit(c)) {
                while (i < q.length() && Character.isDigit(q.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(NUMBER, q.substring(start, i), start));
            } else if (c == '\'' || c == '"') {
                int end = q.indexOf(c, i + 1);
                if (end < 0) {
                    throw error("Unterminated string", start, q);
                }
                tokens.add(new Token(STRING, q.substring(i + 1, end), start));
                i = end + 1;
            } else if (q.startsWith("<>", i) || q.startsWith("!=", i) || q.startsWith("<=", i)
                    || q.startsWith(">=", i)) {
                tokens.add(new Token(SYMBOL, q.substring(i, i + 2), start));
                i += 2;
            } else if ("=<>*,.()+-".indexOf(c) >= 0) {
                tokens.add(new Token(SYMBOL, String.valueOf(c), start));
                i++;
            } else {
                throw error("Unexpected character '" + c + "'", start, q);
            }
        }
        tokens.add(new Token(END, "", q.length()));
        return tokens;
    }
}
