public class Span {
    private int start;
    private int end;
    private int length;

    public Span() {
    }

    private Span(GospelCanvas owner, byte unused) {
    }

    Span(GospelCanvas owner) {
        this(owner, (byte) 0);
    }

    // Static accessors used by the canvas to read and update the private fields.
    static int setStart(Span span, int start) {
        span.start = start;
        return start;
    }

    static int setEnd(Span span, int end) {
        span.end = end;
        return end;
    }

    static int setLength(Span span, int length) {
        span.length = length;
        return length;
    }

    static int getEnd(Span span) {
        return span.end;
    }

    static int getLength(Span span) {
        return span.length;
    }

    static int extendLength(Span span, int amount) {
        return span.length += amount;
    }

    static int shortenLength(Span span, int amount) {
        return span.length -= amount;
    }

    static int getStart(Span span) {
        return span.start;
    }
}
