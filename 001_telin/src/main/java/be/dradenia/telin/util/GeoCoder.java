/*
 * Builds a geocode request URI, reads the response into a DOM document, and copies the LAT and LNG
 * children of each result's location element into a GeoPoint. The output field only sets the last
 * path segment of the request, while the XPath lookup below reads an XML response.
 */
package be.dradenia.telin.util;

import be.dradenia.telin.xpath.DocumentReader;
import be.dradenia.telin.xpath.NodeOperators;
import be.dradenia.telin.xpath.XPathExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Uses Google Maps to get the latitude and longitude for a given address.
 * 
 * The output parameter determines the output format used in the request path,
 * e.g. xml (http://maps.googleapis.com/maps/api/geocode/xml). The system property
 * geocoder.url replaces the base URL http://maps.googleapis.com, e.g. http://127.0.0.1:8089.
 * The request is sent with sensor=false.
 *
 */
public class GeoCoder {

    private static final String XML_OUTPUT = "xml";
    private String output = XML_OUTPUT;

    public GeoPoint resolve(String address) throws MalformedURLException, IOException, URISyntaxException, ParserConfigurationException, SAXException, XPathExpressionException {
        URI base = URI.create(System.getProperty("geocoder.url", "http://maps.googleapis.com"));
        // The multi-argument URI constructor quotes characters that are illegal in a query, so "a
        // b" is sent as "a%20b". The base path is kept in front, so a base with a path prefix
        // still works.
        URI requestURI = new URI(base.getScheme(), base.getAuthority(), base.getPath() + "/maps/api/geocode/" + output, "address=" + address + "&sensor=false", null);

        Document responseDocument = DocumentReader.readAsDocument(requestURI.toURL());

        XPathExecutor executor = new XPathExecutor();
        // This matches the children of every result. When there are several results, each later
        // LAT or LNG value overwrites the one before it.
        NodeList nodeList = executor.execute(responseDocument, "//GEOCODERESPONSE/RESULT/GEOMETRY/LOCATION/*");
        
        // If no matching nodes are found, this point is returned with its coordinates never set.
        GeoPoint geoPoint = new GeoPoint();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            String nodeName = NodeOperators.name(node);
            if (nodeName != null) {
                String value = node.getTextContent();

                if (nodeName.equals("LAT") && value != null) {
                    // A value that is not numeric makes parseDouble throw NumberFormatException,
                    // which propagates to the caller.
                    geoPoint.setLatitude(Double.parseDouble(value));
                }

                if (nodeName.equals("LNG") && value != null) {
                    geoPoint.setLongitude(Double.parseDouble(value));
                }
            }
        }
        
        return geoPoint;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
    
    /**
     * Demo entry point that resolves one sample address over the network and prints the point.
     */
    public static void main(String[] args) throws MalformedURLException, IOException, URISyntaxException, ParserConfigurationException, SAXException, XPathExpressionException {
        GeoCoder g = new GeoCoder();
        GeoPoint p = g.resolve("examplestreet 1 Sampletown");
        System.out.println(p);
    }
}
