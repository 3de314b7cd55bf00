/*
 * Stores UTF-8 text in a fixed byte buffer, filled from a String or from length-prefixed entries
 * in a byte array. After clear, entries read by readFrom can be joined with append, which puts one
 * space between them only when the left side's trailing flag and the right side's leading flag
 * both allow it.
 */
import java.io.UnsupportedEncodingException;

public final class Utf8Text {
    private byte[] data;
    private short length;
    private boolean leadingSpace;
    private boolean trailingSpace;

    /**
     * The buffer never grows, so capacity must cover the longest text that readFrom and append
     * will build.
     */
    public Utf8Text(int capacity) {
        this.data = new byte[capacity];
        this.length = 0;
    }

    public Utf8Text(String text) {
        try {
            this.data = text.getBytes("utf-8");
            this.length = (short) this.data.length;
        } catch (UnsupportedEncodingException e) {
            // Falls back to five question-mark bytes when UTF-8 encoding is unavailable.
            this.length = 5;
            this.data = new byte[this.length];
            for (int i = 0; i < this.length; i++) {
                this.data[i] = (byte) '?';
            }
        }
    }

    public final String toString() {
        byte[] bytes = new byte[this.length];
        for (int i = 0; i < this.length; i++) {
            bytes[i] = this.data[i];
        }
        try {
            return new String(bytes, "utf-8");
        } catch (Exception e) {
            return "[UTF8-ERROR]";
        }
    }

    public final void clear() {
        this.length = 0;
    }

    // Reads a length-prefixed entry; an optional "\s" prefix carries y/n flags for leading and trailing spacing.
    public final void readFrom(byte[] src, int pos) {
        this.leadingSpace = true;
        this.trailingSpace = true;
        this.length = (short) src[pos];
        // A prefix byte of 7 followed by \s, 'n', 'y' and three text bytes leaves length 3, no
        // leading space and a trailing space.
        if (this.length > 4 && src[pos + 1] == '\\' && src[pos + 2] == 's') {
            this.leadingSpace = src[pos + 3] == 'y';
            this.trailingSpace = src[pos + 4] == 'y';
            pos += 4;
            this.length -= 4;
        }
        pos++;
        for (int i = 0; i < this.length; i++) {
            this.data[i] = src[pos++];
        }
    }

    public final void append(Utf8Text other) {
        // No space is added before the first piece, since length is zero after clear.
        if (this.length > 0 && this.trailingSpace && other.leadingSpace) {
            this.data[this.length++] = (byte) ' ';
        }
        for (int i = 0; i < other.length; i++) {
            this.data[this.length++] = other.data[i];
        }
        this.trailingSpace = other.trailingSpace;
    }

    public final byte byteAt(int index) {
        // Reads past the used length return zero instead of failing.
        if (index >= this.length) {
            return (byte) 0;
        }
        return this.data[index];
    }

    public final boolean matches(byte[] bytes, int pos, int len) {
        if (this.length != len) {
            return false;
        }
        for (int i = 0; i < this.length; i++) {
            if (this.data[i] != bytes[pos++]) {
                return false;
            }
        }
        return true;
    }
}
