/*
 * Reads non-negative integers one at a time from a JSON array text such as "[12,345]" by moving a
 * position index through the string. nextLong returns 12, then 345, then -1 once the closing
 * bracket or the end of the string has been passed. Because a minus sign is rejected, -1 cannot be
 * a value in the array and only ever means there are no more values. Whitespace, signs or any
 * other character throws IllegalStateException.
 */
package com.fennoria.util;

/**
 * 数値のみの JSON Array のトークナイザ
 */
public class JSONLongArrayTokener {
    private final String in;

    private int pos;
    
    public JSONLongArrayTokener(String in) {
        this.in = in;
        this.pos = 0;
        
        if (this.in.length() > 0 && this.in.charAt(this.pos) == '[') {
            // Skip '['
            this.pos++;
        } else {
            // Treat invalid case as empty string
            this.pos = this.in.length();
        }
    }

    /**
     * Consumes the digits and the single ',' or ']' that ends them, and returns only the digits.
     */
    private String readLiteral() {
        String literal = "";

        int startPos = this.pos;
        while (this.pos < in.length()) {
            switch (in.charAt(this.pos)) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                this.pos++;
                break;

            case ',':
            case ']':
                // Taking the substring before the increment leaves the delimiter out of the
                // literal and moves the position past it.
                literal = in.substring(startPos, this.pos++);
                return literal;

            default:
                throw new IllegalStateException("String has illegal character: pos[" + this.pos + "][" + in + "]");
            }
        }

        // Input that ends without a delimiter still yields its last digits; "[12" gives "12".
        if (this.pos >= in.length()) {
            literal = in.substring(startPos);
        }
        return literal;
    }

    private long readLong(String token) {
        // A literal too large for a long, such as 20 digits, makes parseLong throw
        // NumberFormatException.
        long v = Long.parseLong(token, 10);
        return v;
    }

    public long nextLong() {
        long ret = -1;
        if (this.pos < in.length()) {
            switch (in.charAt(this.pos)) {
            case ']':
                // Jumping to the end makes every later call return -1.
                this.pos = in.length();
                break;

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                ret = readLong(readLiteral());
                break;

            default:
                throw new IllegalStateException("String has illegal character: pos[" + this.pos + "][" + in + "]");
            }
        }

        return ret;
    }
}
