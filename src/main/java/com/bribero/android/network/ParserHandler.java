/*
 * Collects the text of XML elements into a single Address as a SAX parser walks a document.
 * startElement clears the text buffer, characters appends each chunk of text, and endElement
 * copies the buffer into the matching Address field when one of five element names closes. The
 * same Address is filled for the whole parse and returned by getObj once parsing ends.
 */
package com.bribero.android.network;

import com.bribero.android.network.data.Address;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserHandler extends DefaultHandler {
    /**
     * Text gathered since the last start tag; SAX may deliver one element's text in several
     * characters calls, so it is built up by appending.
     */
    private String mCharacters = "";

    private Address item = new Address();

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        isNew = true;
        mCharacters = "";
    }

    /**
     * Set by startElement and cleared after the first text chunk, so only the first chunk after a
     * start tag replaces the buffer.
     */
    private boolean isNew;

    public void characters(char ch[], int start, int length) throws SAXException {
        if (isNew) mCharacters = "";

        mCharacters += new String(ch, start, length);

        isNew = false;
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Element names other than these five are ignored, and a repeated name overwrites the
        // earlier value.
        if (localName.equals("address")) {
            item.setAddress(mCharacters);
        } else if (localName.equals("CountryName")) {
            item.setCountryName(mCharacters);
        } else if (localName.equals("LocalityName")) {
            item.setLocalityName(mCharacters);
        } else if (localName.equals("DependentLocalityName")) {
            item.setDependentLocalityName(mCharacters);
        } else if (localName.equals("ThoroughfareName")) {
            item.setThoroughfareName(mCharacters);
        }
    }

    public Address getObj() {
        return item;
    }
}
