/*
 * Rejects elements whose node name equals, ignoring case, head, script, option, comment, b,
 * noscript or meta, and accepts all other names; unlike the class and id filters, it checks the
 * tag, not attributes.
 */
package be.dradenia.telin.tools.configuration.ai;

public class HtmlElementTypeFilter implements HtmlFilter {

    @Override
    public boolean accept(InspectedElement iElement) {
        String type = iElement.getElement().getNodeName();
        if (type.equalsIgnoreCase("head")) {
            return false;
        }
        if (type.equalsIgnoreCase("script")) {
            return false;
        }
        if (type.equalsIgnoreCase("option")) {
            return false;
        }
        if (type.equalsIgnoreCase("comment")) {
            return false;
        }
        if (type.equalsIgnoreCase("b")) {
            return false;
        }
        if (type.equalsIgnoreCase("noscript")) {
            return false;
        }
        if (type.equalsIgnoreCase("meta")) {
            return false;
        }
        return true;
    }

}
