/**
 * Holds a page number, a page type and a scroll offset for the canvas; each static setter returns
 * the value it stored, so a call can sit inside a larger expression.
 */
public class Span {
    private int page;
    private int pageType;
    private int scroll;

    public Span() {
    }

    // Static accessors used by the canvas to read and update the private fields.
    static int setPage(Span span, int page) {
        span.page = page;
        return page;
    }

    static int setPageType(Span span, int pageType) {
        span.pageType = pageType;
        return pageType;
    }

    static int setScroll(Span span, int scroll) {
        span.scroll = scroll;
        return scroll;
    }

    static int getPageType(Span span) {
        return span.pageType;
    }

    static int getScroll(Span span) {
        return span.scroll;
    }

    /**
     * Returns the scroll offset after the change, so a caller can test the new position directly.
     */
    static int addScroll(Span span, int amount) {
        return span.scroll += amount;
    }

    static int subtractScroll(Span span, int amount) {
        return span.scroll -= amount;
    }

    static int getPage(Span span) {
        return span.page;
    }
}
