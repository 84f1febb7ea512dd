// Stand-in for org.braledex.util.query, written from this project's calls.
package org.braledex.util.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.JsonPointer;

/**
 * Reads the {@code _queryFilter} syntax, by recursive descent:
 * <pre>
 * filter  := or
 * or      := and ("or" and)*
 * and     := not ("and" not)*
 * not     := "!" not | primary
 * primary := "(" or ")" | "true" | "false" | field "pr" | field operator value
 * value   := "string" | 'string' | number | true | false
 * </pre>
 * Fields are JSON pointers, with or without a leading slash. Operators other than eq, co, sw, lt, le, gt and ge
 * give extended matches.
 */
final class QueryFilterParser {
    private static final Pattern OPERATOR = Pattern.compile("[A-Za-z][A-Za-z0-9_-]*");
    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    private static final Set<String> KEYWORDS = Set.of("and", "or", "pr", "true", "false");

    /** A token: its kind, its text (unescaped for strings) and its start in the input. */
    private record Token(char kind, String text, int position) {
        static final char WORD = 'w';
        static final char STRING = 's';
        static final char END = '$';
    }

    private final String input;
    private final List<Token> tokens = new ArrayList<>();
    private int next;

    QueryFilterParser(String input) {
        if (input == null) {
            throw error("The query filter is missing", 0);
        }
        this.input = input;
        tokenize();
    }

    QueryFilter<JsonPointer> parse() {
        QueryFilter<JsonPointer> filter = parseOr();
        Token token = peek();
        if (token.kind() != Token.END) {
            throw error("Unexpected '" + token.text() + "'", token.position());
        }
        return filter;
    }

    private QueryFilter<JsonPointer> parseOr() {
        List<QueryFilter<JsonPointer>> filters = new ArrayList<>();
        filters.add(parseAnd());
        while (isWord(peek(), "or")) {
            next++;
            filters.add(parseAnd());
        }
        return filters.size() == 1 ? filters.get(0) : QueryFilter.or(filters);
    }

    private QueryFilter<JsonPointer> parseAnd() {
        List<QueryFilter<JsonPointer>> filters = new ArrayList<>();
        filters.add(parseNot());
        while (isWord(peek(), "and")) {
            next++;
            filters.add(parseNot());
        }
        return filters.size() == 1 ? filters.get(0) : QueryFilter.and(filters);
    }

    private QueryFilter<JsonPointer> parseNot() {
        if (peek().kind() == '!') {
            next++;
            return QueryFilter.not(parseNot());
        }
        return parsePrimary();
    }

    private QueryFilter<JsonPointer> parsePrimary() {
        Token token = take();
        if (token.kind() == '(') {
            QueryFilter<JsonPointer> filter = parseOr();
            Token close = take();
            if (close.kind() != ')') {
                throw error("Expected ')'", close.position());
            }
            return filter;
        }
        if (isWord(token, "true")) {
            return QueryFilter.alwaysTrue();
        }
        if (isWord(token, "false")) {
            return QueryFilter.alwaysFalse();
        }
        if (token.kind() != Token.WORD || KEYWORDS.contains(token.text())) {
            throw error("Expected a field, '(', '!', true or false", token.position());
        }
        JsonPointer field = new JsonPointer(token.text());
        Token operator = take();
        if (operator.kind() != Token.WORD || !OPERATOR.matcher(operator.text()).matches()
                || KEYWORDS.contains(operator.text()) && !operator.text().equals("pr")) {
            throw error("Expected an operator after the field '" + token.text() + "'", operator.position());
        }
        if (operator.text().equals("pr")) {
            return QueryFilter.present(field);
        }
        Object value = parseValue();
        return switch (operator.text()) {
        case "eq" -> QueryFilter.equalTo(field, value);
        case "co" -> QueryFilter.contains(field, value);
        case "sw" -> QueryFilter.startsWith(field, value);
        case "lt" -> QueryFilter.lessThan(field, value);
        case "le" -> QueryFilter.lessThanOrEqualTo(field, value);
        case "gt" -> QueryFilter.greaterThan(field, value);
        case "ge" -> QueryFilter.greaterThanOrEqualTo(field, value);
        default -> QueryFilter.extendedMatch(field, operator.text(), value);
        };
    }

    private Object parseValue() {
        Token token = take();
        if (token.kind() == Token.STRING) {
            return token.text();
        }
        String text = token.text();
        if (token.kind() == Token.WORD) {
            if (text.equals("true") || text.equals("false")) {
                return Boolean.valueOf(text);
            }
            if (INTEGER.matcher(text).matches()) {
                BigInteger integer = new BigInteger(text);
                if (integer.bitLength() < 32) {
                    return integer.intValue();
                }
                return integer.bitLength() < 64 ? (Object) integer.longValue() : integer;
            }
            if (DECIMAL.matcher(text).matches()) {
                return new BigDecimal(text).doubleValue();
            }
        }
        throw error("Expected a quoted string, a number or a boolean", token.position());
    }

    private static boolean isWord(Token token, String word) {
        return token.kind() == Token.WORD && token.text().equals(word);
    }

    private Token peek() {
        return tokens.get(next);
    }

    private Token take() {
        Token token = tokens.get(next);
        if (token.kind() == Token.END) {
            throw error("Unexpected end of the query filter", token.position());
        }
        next++;
        return token;
    }

    private void tokenize() {
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == '!') {
                tokens.add(new Token(c, String.valueOf(c), i));
                i++;
            } else if (c == '"' || c == '\'') {
                i = readString(i);
            } else {
                int start = i;
                while (i < input.length() && !Character.isWhitespace(input.charAt(i))
                        && "()\"'".indexOf(input.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(new Token(Token.WORD, input.substring(start, i), start));
            }
        }
        tokens.add(new Token(Token.END, "", input.length()));
    }

    /** Reads a quoted string with JSON escapes (and {@code \'}), returning the index after its closing quote. */
    private int readString(int start) {
        char quote = input.charAt(start);
        StringBuilder value = new StringBuilder();
        int i = start + 1;
        while (i < input.length()) {
            char c = input.charAt(i++);
            if (c == quote) {
                tokens.add(new Token(Token.STRING, value.toString(), start));
                return i;
            }
            if (c != '\\') {
                value.append(c);
                continue;
            }
            if (i >= input.length()) {
                break;
            }
            char escaped = input.charAt(i++);
            switch (escaped) {
            case '"', '\'', '\\', '/' -> value.append(escaped);
            case 'b' -> value.append('\b');
            case 'f' -> value.append('\f');
            case 'n' -> value.append('\n');
            case 'r' -> value.append('\r');
            case 't' -> value.append('\t');
            case 'u' -> {
                if (i + 4 > input.length()) {
                    throw error("Incomplete \\u escape", i - 2);
                }
                try {
                    value.append((char) Integer.parseInt(input.substring(i, i + 4), 16));
                } catch (NumberFormatException e) {
                    throw error("Invalid \\u escape", i - 2);
                }
                i += 4;
            }
            default -> throw error("Invalid escape '\\" + escaped + "'", i - 2);
            }
        }
        throw error("Unterminated string", start);
    }

    private LocalizedIllegalArgumentException error(String reason, int position) {
        return new LocalizedIllegalArgumentException(LocalizableMessage.raw(
                "Invalid query filter '%s': %s at position %d", input, reason, position));
    }
}
