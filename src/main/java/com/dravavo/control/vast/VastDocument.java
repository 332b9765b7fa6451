/*
 * Wraps DOM parsing of a VAST string so that the parsed tree can be reused. parse clears the
 * previous result first, so a failed parse never leaves an older document behind. Only a root
 * element named exactly VAST is kept; parse errors are printed and swallowed.
 */
package com.dravavo.control.vast;

import org.w3c.dom.Document;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/** A VAST XML document; getResult() is null until a parse succeeds. */
public class VastDocument {
    private Document result;

    /** Parses the XML; a document that is not well-formed or whose root is not VAST leaves no result. */
    public void parse(String xml) {
        result = null;
        if (xml == null || xml.trim().isEmpty()) {
            return;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml.trim())));
            if ("VAST".equals(doc.getDocumentElement().getTagName())) {
                result = doc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Document getResult() {
        return result;
    }
}
