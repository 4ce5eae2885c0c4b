/*
 * Rejects elements whose id, lowercased, contains nav, header, footer or sidebar anywhere, so ids
 * like mainNavigation or PageHeader2 are dropped; elements without an id are always accepted.
 */
package be.dradenia.telin.tools.configuration.ai;

public class HtmlIdFilter implements HtmlFilter {

    @Override
    public boolean accept(InspectedElement iElement) {
        String htmlId = iElement.getHtmlId();
        
        if (htmlId == null) {
            return true;
        }
        if (htmlId.toLowerCase().contains("nav")) {
            return false;
        }
        if (htmlId.toLowerCase().contains("header")) {
            return false;
        }
        if (htmlId.toLowerCase().contains("footer")) {
            return false;
        }
        if (htmlId.toLowerCase().contains("sidebar")) {
            return false;
        }
        return true;
    }

   
}
