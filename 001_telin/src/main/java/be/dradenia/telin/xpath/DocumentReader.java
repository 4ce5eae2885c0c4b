package be.dradenia.telin.xpath;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.ParserConfigurationException;

import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class is responsible for downloading webpages and reading the HTTP-response header information
 * from headers.
 */
public class DocumentReader {

    /**
     * Key under which getHttpHeader stores the status code. It is absent when reading the code
     * failed.
     */
    public static final String HTTP_RESPONSE = "ResponseCode";
    /**
     * Pattern for the Last-Modified header: abbreviated English day name, day, month name,
     * four-digit year, 24-hour time and zone.
     */
    public static SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
    /**
     * This is a global switch read by every readAsDocument call. When false, NekoHTML's tag
     * balancing is turned off.
     */
    public static boolean useTagBalancer = true;

    /**
     * Reads a <code>URL</code> and returns it as a <code>Document</code> object. The webpage is a built
     * from an HTML page and thus needs some corrections before it good be usable as an XML document.
     *
     * @param url the URL where the document should be downloaded from.
     * @return a <code>Document</code> object read from the URL.
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    public static Document readAsDocument(URL url) throws ParserConfigurationException, IOException, SAXException {
        // Only a host-name lookup precedes parsing. An unresolvable host returns null without
        // attempting a download.
        if(isReachable(url)) {
            DOMParser parser = new DOMParser();
            parser.setFeature("http://xml.org/sax/features/namespaces", false);
            if (!useTagBalancer) {
                parser.setFeature("http://cyberneko.org/html/features/balance-tags", false);
            }
            try {
                parser.parse(url.toExternalForm());
            } catch (ConnectException timeOut) {
                System.err.println("DocumentReader timed out reading " + url.toExternalForm());
                return null;
            } catch (IOException io) {
                System.err.println("IOException in DocumentReader reading " + url.toExternalForm());
                return null;
            }

            // Callers get null for an unresolved host or an I/O failure. A SAXException from the
            // parse still propagates.
            return parser.getDocument();
        } else {
            return null;
        }

    }

    /**
     * Returns whether or not a url is reachable.
     *
     * @param url the url that must be checked for reachability.
     * @return true if the url can be reached, otherwise false.
     */
    public static boolean isReachable(URL url) {
        try {
            // Only DNS resolution is tested and no connection is opened, so a host that refuses
            // connections still counts as reachable.
            InetAddress.getByName(url.getHost());

            return true;
        } catch (UnknownHostException ex) {
            System.err.println("Host at " + url.toExternalForm() + " unreachable.");
            return false;
        }
    }

    /**
     * Returns whether a url is reachable. This is different from <code>isReachable(URL url)</code>
     * as it uses the status code from a response http-header. In addition, this also takes HTTP
     * error messages into account.
     *
     * @param header the http-response header.
     * @return true if the status code is a 2xx or 3xx code, otherwise false.
     */
    public static boolean isReachable(Map<String, String> header) {
        // A missing key means getHttpHeader could not read the status. That is reported as
        // unreachable.
        if (!header.containsKey(HTTP_RESPONSE)) {
            return false;
        } else {
            String response = header.get(HTTP_RESPONSE);
            String prefix = "HTTP/1.1 ";
            // The status may be stored as a bare code or as a full status line
            String code = response.startsWith(prefix) ? response.substring(prefix.length()) : response;
            if (code.startsWith("2") || code.startsWith("3")){
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Requests English through the Accept-Language header.
     */
    public static Map<String, String> getHttpHeader(URL url, boolean followRedirects) throws IOException {
        return getHttpHeader(url, followRedirects, "en");
    }

    /**
     * Returns the HTTP-response header, to be found at the url. The data is stored in a <code>Map</code>
     * object. The keys are created from data fields that precede the colons. The values are read after the
     * colons. The HTTP-response code is indexed at the keyword "ResponseCode".
     *
     * @param url the url, where we want to receive the HTTP-response header.
     * @return the <code>Map</code> containing the data of the http-response header.
     * @throws IOException
     */
    public static Map<String, String> getHttpHeader(URL url, boolean followRedirects, String preferredLanguage) throws IOException {
        if (url.getProtocol() != null && url.getProtocol().isEmpty()) {
        }
        // Opening the connection sends nothing. The request goes out on getResponseCode.
        HttpURLConnection connection = getHttpConnection(url, followRedirects, preferredLanguage);
        // Header names are case-insensitive, so "Content-type" is found as "Content-Type" too.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        try {
            // Stored as a bare decimal string such as "200", which isReachable(Map) accepts
            // directly.
            headers.put(HTTP_RESPONSE, "" + connection.getResponseCode());
        } catch (UnknownHostException e) {
            System.err.println("DocumentReader::UnknownHostException for " + url.toExternalForm());
        } catch (SSLHandshakeException e) {
            System.err.println("DocumentReader::SSLHandshakeException for " + url.toExternalForm());
        } catch (SocketException e) {
            System.err.println("DocumentReader::SocketException for " + url.toExternalForm());
        }

        // Field 0 is the status line, whose key is null. Reading starts at 1 and stops at the
        // first missing field. A repeated header name keeps only its last value.
        int i = 1;
        while (connection.getHeaderField(i) != null) {
            String key = connection.getHeaderFieldKey(i);
            String header = connection.getHeaderField(i);
            if (key != null) {
                headers.put(key, header);
            }
            i++;
        }

        return headers;
    }

    public static HttpURLConnection getHttpConnection(URL url, boolean followRedirects, String preferredLanguage) throws IOException {
        // Redirects are set on this connection alone, so the JVM-wide default stays as it is.
        // Only http and https URLs are expected. Any other protocol would fail one of the casts
        // with a ClassCastException.
        if (url.toExternalForm().startsWith("https")) {
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(followRedirects);
            // 10-second limits for connecting and for each read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept-Language", preferredLanguage);
            return connection;
        } else {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept-Language", preferredLanguage);
            return connection;
        }
    }

    /**
     * Returns null when the response had no Content-Type header.
     */
    public static String getContentType(Map<String, String> header) {
        if (header.containsKey("Content-Type")) {
            return header.get("Content-Type");
        } else {
            return null;
        }
    }

    /**
     * Returns null when the header is absent. A date not matching HTTP_DATE_FORMAT throws
     * ParseException.
     */
    public static Calendar getLastModified(Map<String, String> header) throws ParseException {
        if (header.containsKey("Last-Modified")) {
            Calendar lastModified = Calendar.getInstance();
            String value = header.get("Last-Modified");
            lastModified.setTime(HTTP_DATE_FORMAT.parse(value));
            return lastModified;
        } else {
            return null;
        }
    }

}
