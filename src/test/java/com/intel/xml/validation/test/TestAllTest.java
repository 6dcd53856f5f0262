/*
 * Runs the validation driver's main on the sample schema with a valid and an invalid instance,
 * first with no option and then once for each option. It expects a normal return for the valid
 * file and an AssertionError for the invalid one. The driver's checks are Java assertions, so the
 * test first requires assertions to be enabled, and it puts the real System.err back at the end.
 */
package com.intel.xml.validation.test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The README's validation driver on its sample files, with no option and with each option. */
public class TestAllTest {
    static final String[] OPTIONS = {"-all", "-DOMNative", "-DOMEsii", "-SAXXMLReader", "-SAXInputStream",
            "-SAXReader", "-SAXSystemId", "-StreamSystemId", "-StreamFile", "-StreamInputStream", "-StreamReader"};

    static String[] args(String instance, String option) {
        String[] files = {"example/validation/order.xsd", "example/validation/" + instance};
        // The schema and instance paths, relative to the working directory, alone or followed by
        // the one option.
        return option == null ? files : new String[] {files[0], files[1], option};
    }

    @Test
    public void passesOnAValidInstanceAndFailsOnAnInvalidOne() {
        // its results are asserts
        assertTrue(testAll.class.desiredAssertionStatus());
        PrintStream err = System.err;
        // the failed validations print their stack traces
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            testAll.main(args("valid.xml", null));
            assertThrows(AssertionError.class, () -> testAll.main(args("invalid.xml", null)));
            for (String option : OPTIONS) {
                testAll.main(args("valid.xml", option));
                // The option is the failure message, so a failing option is named in the report.
                assertThrows(AssertionError.class, () -> testAll.main(args("invalid.xml", option)), option);
            }
        } finally {
            System.setErr(err);
        }
    }
}
