package com.intel.xml.esii.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.intel.xml.dom.XMLIterator;
import com.intel.xml.util.nio.ByteBufferPool;

/** An XML text through the JDK's SAX parser into InMemSAXHandler, read back through InMemEventStreamIterator. */
public class InMemEventStreamTest {

    private static List<String> roundTrip(String xml) throws Exception {
        GatheringEventStream written = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        InMemSAXHandler handler = new InMemSAXHandler(written, true);
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        reader.parse(new InputSource(new StringReader(xml)));
        GatheringEventStream symbols = new GatheringEventStream(ByteBufferPool.getPool(16384, false));
        written.serializeSymbolTable(symbols);

        ByteBufferArrayEventStream stream = new ByteBufferArrayEventStream(written.duplicateAtoms());
        stream.setSymbolTable(symbols.duplicateAtoms());
        stream.seek(0);
        List<String> events = new ArrayList<String>();
        InMemEventStreamIterator it = new InMemEventStreamIterator(stream);
        while (it.hasNext()) {
            int event = it.next();
            switch (event) {
            case XMLIterator.START_ELEMENT:
            case XMLIterator.ATTRIBUTE:
                events.add(event + ":" + it.getPrefix() + ":" + it.getLocalName() + "@" + it.getNamespaceURI()
                        + (event == XMLIterator.ATTRIBUTE ? "=" + it.getText() : ""));
                break;
            case XMLIterator.NAMESPACE:
                events.add(event + ":" + it.getPrefix() + "=" + it.getNamespaceURI());
                break;
            case XMLIterator.TEXT:
            case XMLIterator.COMMENT:
                events.add(event + ":" + it.getText());
                break;
            case XMLIterator.PROCESSING_INSTRUCTION:
                events.add(event + ":" + it.getLocalName() + " " + it.getText());
                break;
            default:
                events.add(String.valueOf(event));
            }
        }
        written.cleanup();
        symbols.cleanup();
        return events;
    }

    @Test
    public void namesNamespacesAttributesTextCommentsAndPIs() throws Exception {
        List<String> events = roundTrip("<p:root xmlns:p='urn:p' a='1'><!--note--><?go fast?>"
                + "<child p:b='two'>text &amp; more</child></p:root>");
        assertEquals("[1:p:root@urn:p, 7:xml=http://www.w3.org/XML/1998/namespace, 7:p=urn:p, 4::a@=1,"
                + " 6:note, 8:go fast, 1::child@, 4:p:b@urn:p=two, 5:text & more, 2, 2, 3]", events.toString());
    }

    @Test
    public void textSpreadOverSeveralAtoms() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; text.length() < 40000; i++) {
            text.append("word").append(i).append(' ');
        }
        List<String> events = roundTrip("<r>" + text + "</r>");
        assertEquals(5, events.size());
        assertEquals(XMLIterator.TEXT + ":" + text, events.get(2));
    }
}
