package be.dradenia.telin.tools.utilities;

import java.net.MalformedURLException;
import java.net.URL;

public class URLTools {
	
	public static final String FROM_ROOT = "//";
    public static final String FROM_CURRENT = "/";
    
    public static String toURL(String url) throws MalformedURLException {
        if (url != null) {
            if (!url.startsWith("http")) url = "http://" + url;
            return new URL(url).toExternalForm();
        } else {
            return url;
        }
    }
    
    public static URL makeURL(String url) throws MalformedURLException {
        url = toURL(url);
        return new URL(url);
    }
    
    /**
     * Resolves a link against the page it was found on. Returns null for null or empty input and
     * for non-http schemes such as ftp; javascript: links pass, as SimilarPageGenerator runs them.
     */
    public static String makeAbsolute(String relativeUrl, URL pageWhereFound) throws MalformedURLException {
        if ((relativeUrl == null) || (pageWhereFound == null)) {
            return null;
        }
        if (relativeUrl.isEmpty()) {
            return null;
        }
        // A link with a scheme separator goes through toURL only if it starts with http; any other
        // scheme gives null.
        if (relativeUrl.contains("://")) {
            if (relativeUrl.toLowerCase().startsWith("http")) {
                return URLTools.toURL(relativeUrl);
            } else {
                return null;
            }
        }
        // Catches schemes without slashes, such as mailto:, while host:port forms like
        // "localhost:8080/x" fall through to relative resolution.
        if (relativeUrl.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:(?!\\d+(/.*)?$).*")
                && !relativeUrl.toLowerCase().startsWith("http")
                && !relativeUrl.toLowerCase().startsWith("javascript:")) {
            return null;
        }
        if (relativeUrl.equals("#")) {
            return pageWhereFound.toExternalForm();
        }
        if ((relativeUrl.startsWith("//")) && !(relativeUrl.trim().equals("//"))) {
            return pageWhereFound.getProtocol().concat("://")
                    .concat(relativeUrl.substring(2));
        } else if (!(relativeUrl.startsWith("//")) && (relativeUrl.startsWith("/")) && !(relativeUrl.trim().equals("/"))) {
            return pageWhereFound.getProtocol().concat("://")
                    .concat(pageWhereFound.getAuthority())
                    .concat(relativeUrl);
        } else if (relativeUrl.trim().equals("//") || relativeUrl.trim().equals("/")) {
            return pageWhereFound.toExternalForm();
        } else {
            // A link that contains the page's host anywhere is treated as a full address and
            // passed to toURL.
            if (!(relativeUrl.contains(pageWhereFound.getHost()))) {
                if (pageWhereFound.getPath().endsWith("/")) {
                    return pageWhereFound.getProtocol().concat("://")
                        .concat(pageWhereFound.getAuthority()
                                .concat(pageWhereFound.getPath())
                                .concat(relativeUrl));
                } else {
                    // Resolved against the page's folder, as a browser does: "b.html" found on
                    // http://h/a/index.html gives http://h/a/b.html.
                    return new URL(pageWhereFound, relativeUrl).toExternalForm();
                }
            } else {
               return toURL(relativeUrl);
            }
        }
    }
    
    public static String languageCheck(String url, String languageCode, String preferredLanguageCode) {
        
        if (url != null) {
            url = url.replace("/" + languageCode + "/", "/" + preferredLanguageCode + "/");
            
            if (url.endsWith("/" + languageCode)) {
                url = url.substring(0, url.lastIndexOf("/" + languageCode)).concat("/" + preferredLanguageCode);
            }
        }
        
        return url;
    }

}
