/*
 * Runs Example.main on the sample books XML and XSL files with an XPath sum, capturing standard
 * output as UTF-8 bytes, and compares everything it prints in one string: element count, root
 * name, XPath result and the transformed book list.
 */
package com.intel.xml.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The README's example on its sample files. */
public class ExampleTest {

    @Test
    public void countsParsesEvaluatesAndTransforms() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            Example.main(new String[] {"example/books.xml", "example/books.xsl", "sum(//book/@year)"});
        } finally {
            // Restored in finally so that later tests print to the real console even when main
            // throws.
            System.setOut(out);
        }
        assertEquals("elements: 10\nroot: library\nxpath: 5533\n"
                + "1813: Pride and Prejudice (Jane Austen)\n"
                + "1851: Moby-Dick (Herman Melville)\n"
                + "1869: War and Peace (Leo Tolstoy)\n\n", bytes.toString("UTF-8"));
    }
}
