package com.intel.xml.xpath.impl.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The TestXPath driver, as its main runs it, on the data1.xml of its README command. */
public class TestXPathTest {

    @Test
    void printsTheInvoiceNumber() {
        TestXPath tester = new TestXPath();
        tester.m_document = "src/test/resources/xpath/data1.xml";
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush, so each println reaches the byte buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try {
            tester.testDOM();
        } finally {
            // Restored even when testDOM throws, so later tests print to the console again.
            System.setOut(out);
        }
        // trim drops the trailing line break.
        assertEquals("0:12345.0", printed.toString().trim());
    }
}
