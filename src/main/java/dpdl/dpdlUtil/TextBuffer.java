/*
 * Wraps an empty StringBuffer; toString returns its current text, and nothing here appends to it.
 */
package dpdl.dpdlUtil;

public final class TextBuffer extends AbstractBase {

    private StringBuffer buffer = null;

    public TextBuffer() {
        this.buffer = new java.lang.StringBuffer();
    }

    public final String toString() {
        return this.buffer.toString();
    }
}
