/*
 * Reads a KML file from a content Uri with a SAX parser and gathers its point placemarks into a
 * KmlDocument. loadDocument attaches a KmlHandler to the reader. The handler's start and end
 * callbacks set flags that tell characters which buffer gets the text. Closing a Placemark turns
 * those buffers into a Placemark, which is put in the document's current slot and then appended.
 * Names and descriptions are cleaned into plain text on the way, and any failure while opening or
 * parsing gives null rather than a partial document.
 */
package com.aw.ldlog;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.text.Html;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class KmlParser {

    public static KmlDocument loadDocument(Context context, final Uri uri) {

        KmlDocument currentDocument = null;

        try {

            InputStream stream = context.getContentResolver().openInputStream(uri);

            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Namespace awareness makes startElement and endElement receive a filled localName,
            // and the handler matches on localName only, so prefixed tags still match.
            saxParserFactory.setNamespaceAware(true);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // Do not resolve external entities.
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // The parser does not support these features; parse without them.
            }
            KmlHandler kmlHandler = new KmlHandler();
            xmlReader.setContentHandler(kmlHandler);
            // parse runs every handler callback before it returns, so getDocument afterwards sees
            // the finished placemark list.
            xmlReader.parse(new InputSource(stream));

            currentDocument = kmlHandler.getDocument();
        }
        catch (Exception e) {
            // Parsing failed; null is returned.
        }

        return currentDocument;
    }

    /**
     * A simple inner class representing a Placemark
     *
     */
    public static class Placemark {
        String name;
        String description;
        /**
         * Trimmed raw text of the coordinates element; it is not split into numbers here.
         */
        String coordinates;

        public Placemark() {
        }

        public String getCoordinates() {
            return coordinates;
        }

        public String getDescription() {
            return description;
        }

        public String getName() {
            return name;
        }

        public void setCoordinates(String coordinates) {
            this.coordinates = coordinates;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Converts HTML to plain text.
     *
     */
    @TargetApi(24)
    private static String htmlToText(String html) {
        // From SDK 24 on, fromHtml needs a mode flag; the legacy mode is used there, and older
        // devices take the single-argument call.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) ?
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString() :
                Html.fromHtml(html).toString();
    }

    /**
     * The KmlHandler inner class handles the parsing of the XML document
     *
     */
    public static class KmlHandler extends DefaultHandler {

        /**
         * Flags record which elements are open; characters tests name before description before
         * Point, and coordinates text counts only while a Point is open.
         */
        private boolean inPlacemark = false;
        private boolean inName = false;
        private boolean inDescription = false;
        private boolean inPoint = false;
        private boolean inCoordinates = false;

        /**
         * Buffers stay null until their element opens in the right context; a non-null
         * coordinatesBuffer at the end of a Placemark is what makes the placemark kept. A second
         * name or description in one placemark replaces the earlier buffer.
         */
        private StringBuffer nameBuffer;
        private StringBuffer coordinatesBuffer;
        private StringBuffer descriptionBuffer;

        private KmlDocument document = new KmlDocument();

        public KmlHandler() {
            super();
        }

        public KmlDocument getDocument() {
            return document;
        }

        @Override
        public void characters(char[] ch, int start, int length) {

            // SAX may deliver one element's text in several chunks, so text is appended rather
            // than assigned.
            if (inPlacemark) {
                if (inName) {
                    nameBuffer.append(ch, start, length);
                } else if (inDescription) {
                    descriptionBuffer.append(ch, start, length);
                } else if (inPoint) {
                    if (inCoordinates) coordinatesBuffer.append(ch, start, length);
                }
            }

        }

        @Override
        public void endDocument() {
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) {

            if (localName.equals("kml")) {

            } else if (localName.equals("Placemark")) {

                inPlacemark = false;

                // Placemarks with no coordinates inside a Point are dropped; for example, a
                // placemark holding only a LineString never gets a coordinatesBuffer.
                if (coordinatesBuffer != null) {
                    // Placemark has coordinates.
                    document.setCurrentPlacemark(new Placemark());
                    document.getCurrentPlacemark().setCoordinates(coordinatesBuffer.toString().trim());
                    // Trim whitespace from the placemark name.
                    // Replace line breaks with " | ".
                    String conv = "untitled";
                    // Example: name text "  Camp\r\nNorth " becomes "Camp | North"; with no name
                    // element the placemark is called "untitled".
                    if (nameBuffer != null) conv = nameBuffer.toString().trim()
                        .replace("\r\n", "\n").replace("\n", " | ");
                    document.getCurrentPlacemark().setName(conv);
                    // Trim whitespace from the description.
                    // Replace image tags with [image].
                    // Strip HTML.
                    // Normalize line breaks.
                    if (descriptionBuffer != null) {
                        // The img pattern is non-greedy, so "<img src=a.png>Trail" becomes
                        // "[image]Trail" before Html strips the remaining tags; with no
                        // description element the description stays null.
                        conv = descriptionBuffer.toString().trim()
                            .replaceAll("(<img.+?>)", "[image]")
                            .replaceAll("(<(/)img>)", "");
                        conv = htmlToText(conv).replace("\r\n", "\n");
                        document.getCurrentPlacemark().setDescription(conv);
                    }
                    document.addCurrentPlacemark();
                }

                // Reset after every Placemark, kept or not, so one placemark's text does not carry
                // into the next.
                nameBuffer = null;
                coordinatesBuffer = null;
                descriptionBuffer = null;

            } else if  (localName.equals("name")) {

                inName = false;

            } else if (localName.equals("description")) {

                inDescription = false;

            } else if (localName.equals("GeometryCollection")) {

            } else if (localName.equals("LineString")) {

            } else if (localName.equals("Point")) {

                inPoint = false;

            } else if (localName.equals("coordinates")) {

                inCoordinates = false;

            }

        }

        @Override
        public void startDocument() {
            // A new document for each parse, so a reused handler does not carry placemarks over.
            document = new KmlDocument();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName,
                                 Attributes atts) {

            if (localName.equals("kml")) {

            } else if (localName.equals("Placemark")) {

                inPlacemark = true;

            } else if (localName.equals("name")) {

                // Outside a Placemark the flag is still set but no buffer is made, and characters
                // ignores the text because inPlacemark is false.
                if (inPlacemark) nameBuffer = new StringBuffer();
                inName = true;

            } else if (localName.equals("description")) {

                if (inPlacemark) descriptionBuffer = new StringBuffer();
                inDescription = true;

            } else if (localName.equals("GeometryCollection")) {

            } else if (localName.equals("LineString")) {

            } else if (localName.equals("Point")) {

                inPoint = true;

            } else if (localName.equals("coordinates")) {

                // The buffer is made whenever a Point is open, so coordinates under a LineString
                // are not collected.
                if (inPoint) coordinatesBuffer = new StringBuffer();
                inCoordinates = true;

            }
        }
    }

    public static class KmlDocument {

        /**
         * Placemarks in document order; getPlacemarks returns this same list, so callers share it.
         */
        private ArrayList<KmlParser.Placemark> placemarks = new ArrayList<KmlParser.Placemark>();
        /**
         * Staging slot the handler fills before addCurrentPlacemark; after that it still points at
         * the last added placemark.
         */
        private KmlParser.Placemark currentPlacemark;

        public KmlDocument() {
        }

        public void addCurrentPlacemark() {
            // Appends the current reference as it is, including null if none was set.
            placemarks.add(currentPlacemark);
        }

        public KmlParser.Placemark getCurrentPlacemark() {
            return currentPlacemark;
        }

        public ArrayList<KmlParser.Placemark> getPlacemarks() {
            return placemarks;
        }

        @Override
        public String toString() {
            String str = "";
            for (KmlParser.Placemark p : placemarks) {
                // Each entry is the name, a newline, the description and a blank line; by string
                // concatenation a null description prints as the text null.
                str = str + p.getName() + "\n" + p.getDescription() + "\n\n";
            }
            return str;
        }

        public void setCurrentPlacemark(KmlParser.Placemark currentPlacemark) {
            this.currentPlacemark = currentPlacemark;
        }

    }

}
