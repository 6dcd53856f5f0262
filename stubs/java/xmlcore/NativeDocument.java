package xmlcore;

import java.nio.ByteBuffer;

import org.w3c.dom.Document;

/**
 * Stand-in for the absent native core: a native document. It keeps the in-memory
 * event stream it was built from (16 KiB atoms, record positions are the nodes'
 * markers) with its symbols (id i is symbols[i]), both filled in once the parse that made
 * it ends, and the JDK DOM built from them,
 * in which each node carries the position of its record.
 */
public final class NativeDocument {
    /** The stream's atoms, each read from 0 to its limit. */
    public ByteBuffer[] atoms;

    /** The stream's symbol table; id 0 is "". */
    public String[] symbols;

    /** The JDK DOM of the stream, built on first use. */
    public Document dom;

    public NativeDocument(ByteBuffer[] atoms, String[] symbols) {
        this.atoms = atoms;
        this.symbols = symbols;
    }
}
