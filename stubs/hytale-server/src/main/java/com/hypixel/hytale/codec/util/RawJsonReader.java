// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.util;

import java.io.IOException;
import java.util.Arrays;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * A forward-only reader over JSON text held in a char buffer. Codecs read their values straight
 * from it; {@link #readBsonValue()} turns any JSON value into a BSON value.
 */
public class RawJsonReader {

    private final char[] buffer;
    private int pos;
    private int markPos = -1;

    public RawJsonReader(char[] buffer) {
        this.buffer = buffer;
    }

    public static RawJsonReader fromJsonString(String json) {
        return new RawJsonReader(json.toCharArray());
    }

    /** The next character without consuming it, or -1 at the end of the text. */
    public int peek() {
        return pos < buffer.length ? buffer[pos] : -1;
    }

    public void consumeWhiteSpace() {
        while (pos < buffer.length && Character.isWhitespace(buffer[pos])) pos++;
    }

    /** Consumes {@code c} after any white space when it comes next; says whether it did. */
    public boolean tryConsume(char c) {
        consumeWhiteSpace();
        if (peek() == c) {
            pos++;
            return true;
        }
        return false;
    }

    public void expect(char c) throws IOException {
        if (!tryConsume(c)) throw error("expected '" + c + "'");
    }

    public void mark() {
        markPos = pos;
    }

    public void unmark() {
        markPos = -1;
    }

    /** The text between {@link #mark()} and the current position. */
    public char[] cloneMark() {
        if (markPos < 0) throw new IllegalStateException("reader is not marked");
        return Arrays.copyOfRange(buffer, markPos, pos);
    }

    public void readNullValue() throws IOException {
        consumeWhiteSpace();
        if (!readWord("null")) throw error("expected null");
    }

    /** Consumes a JSON {@code null} if one comes next. */
    public boolean tryConsumeNull() {
        consumeWhiteSpace();
        return readWord("null");
    }

    public boolean readBooleanValue() throws IOException {
        consumeWhiteSpace();
        if (readWord("true")) return true;
        if (readWord("false")) return false;
        throw error("expected a boolean");
    }

    public double readDoubleValue() throws IOException {
        String n = readNumberText();
        try {
            return Double.parseDouble(n);
        } catch (NumberFormatException e) {
            throw error("bad number '" + n + "'");
        }
    }

    public long readLongValue() throws IOException {
        String n = readNumberText();
        try {
            return Long.parseLong(n);
        } catch (NumberFormatException e) {
            double d = Double.parseDouble(n);
            if (d != Math.rint(d)) throw error("expected a whole number, got " + n);
            return (long) d;
        }
    }

    public int readIntValue() throws IOException {
        long v = readLongValue();
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) throw error("number out of int range: " + v);
        return (int) v;
    }

    /** Reads a quoted string and resolves its escapes. */
    public String readString() throws IOException {
        consumeWhiteSpace();
        if (peek() != '"') throw error("expected a string");
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= buffer.length) throw error("unterminated string");
            char c = buffer[pos++];
            if (c == '"') return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= buffer.length) throw error("unterminated escape");
            char e = buffer[pos++];
            switch (e) {
                case '"', '\\', '/' -> sb.append(e);
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'u' -> {
                    if (pos + 4 > buffer.length) throw error("bad unicode escape");
                    sb.append((char) Integer.parseInt(new String(buffer, pos, 4), 16));
                    pos += 4;
                }
                default -> throw error("bad escape '\\" + e + "'");
            }
        }
    }

    /** Reads any JSON value as BSON: whole numbers become int32 or int64, others double. */
    public BsonValue readBsonValue() throws IOException {
        consumeWhiteSpace();
        int c = peek();
        switch (c) {
            case '{' -> {
                pos++;
                BsonDocument doc = new BsonDocument();
                if (tryConsume('}')) return doc;
                do {
                    String key = readString();
                    expect(':');
                    doc.put(key, readBsonValue());
                } while (tryConsume(','));
                expect('}');
                return doc;
            }
            case '[' -> {
                pos++;
                BsonArray array = new BsonArray();
                if (tryConsume(']')) return array;
                do {
                    array.add(readBsonValue());
                } while (tryConsume(','));
                expect(']');
                return array;
            }
            case '"' -> {
                return new BsonString(readString());
            }
            case 't', 'f' -> {
                return BsonBoolean.valueOf(readBooleanValue());
            }
            case 'n' -> {
                readNullValue();
                return BsonNull.VALUE;
            }
            default -> {
                String n = readNumberText();
                if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
                    try {
                        long l = Long.parseLong(n);
                        return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? new BsonInt32((int) l) : new BsonInt64(l);
                    } catch (NumberFormatException ignored) {
                        // too large for a long: fall through to double
                    }
                }
                try {
                    return new BsonDouble(Double.parseDouble(n));
                } catch (NumberFormatException e) {
                    throw error("bad number '" + n + "'");
                }
            }
        }
    }

    /** Skips over the next JSON value of any kind. */
    public void skipValue() throws IOException {
        readBsonValue();
    }

    /** Reads the next value and fails unless it is a well-formed JSON object. */
    public static void validateBsonDocument(RawJsonReader reader) throws IOException {
        reader.consumeWhiteSpace();
        if (reader.peek() != '{') throw reader.error("expected an object");
        reader.readBsonValue();
    }

    public IOException error(String message) {
        int line = 1;
        int col = 1;
        for (int i = 0; i < Math.min(pos, buffer.length); i++) {
            if (buffer[i] == '\n') {
                line++;
                col = 1;
            } else {
                col++;
            }
        }
        return new IOException(message + " at line " + line + ", column " + col);
    }

    private boolean readWord(String word) {
        if (pos + word.length() > buffer.length) return false;
        for (int i = 0; i < word.length(); i++) {
            if (buffer[pos + i] != word.charAt(i)) return false;
        }
        pos += word.length();
        return true;
    }

    private String readNumberText() throws IOException {
        consumeWhiteSpace();
        int start = pos;
        while (pos < buffer.length && "+-0123456789.eE".indexOf(buffer[pos]) >= 0) pos++;
        if (start == pos) throw error("expected a number");
        return new String(buffer, start, pos - start);
    }
}
