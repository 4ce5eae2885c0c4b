/*
 * Rejects elements whose class list holds nav, header, footer or sidebar as an exact entry, so
 * navbar passes; elements without a class list are always accepted.
 */
package be.dradenia.telin.tools.configuration.ai;

import java.util.List;

public class HtmlClassFilter implements HtmlFilter {

    @Override
    public boolean accept(InspectedElement iElement) {
        List<String> htmlClasses = iElement.getHtmlClasses();
        
        if (htmlClasses == null) {
            return true;
        }
        if (htmlClasses.contains("nav")) {
            return false;
        }
        if (htmlClasses.contains("header")) {
            return false;
        }
        if (htmlClasses.contains("footer")) {
            return false;
        }
        if (htmlClasses.contains("sidebar")) {
            return false;
        }
        return true;
    }

  
}
