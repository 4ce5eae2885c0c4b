package be.dradenia.telin.xpath;

import be.dradenia.telin.operator.Transformator;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Node;

/**
 * This class realizes the formatting of an <code>XPathWrapper</code> object into an XPath query expression.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "XPathFormatter")
@XmlRootElement(name = "XPathFormatter")
public class XPathFormatter {

    /**
     * The supported versions of XPath.
     */
    public static final String XPATH1 = "XPath 1.0";
    /**
     * Any version string other than XPATH1 selects the "*:name" syntax.
     */
    public static final String XPATH2 = "XPath 2.0";

    /*
     Whether the xpath query content should be converted to uppercase.
    */
    public boolean uppercase = false;

    /**
     * The truncator to apply.
     */
    @XmlElement(name = "PathTruncator")
    private XPathTruncator pathTruncator;

    /**
     * A list of Transformator<XPathWrapper,XPathWrapper> to apply on the XPathWrapper object *
     */
    @XmlElement(name = "Transformator")
    private ArrayList<Transformator<XPathWrapper, XPathWrapper>> transformators;

    /**
     * The version of the XPath language
     */
    @XmlAttribute
    private String xPathVersion;

    @XmlAttribute
    private boolean namespaceAware;


    /**
     * Constructs an XPathFormatter without transformation on the root node of the XPath expression nor any
     * <code>XPathWrapper</code> item transformations. Also, the XPath language is by default set to use
     * version 1.0. The XPathFormatter abides the DefaultTruncator rules by default.
     */
    public XPathFormatter() {
        // Defaults: the HTML truncation rule, no transformations, XPath 1.0, and namespace-aware
        // names such as "*[local-name()='td']".
        this(new DefaultTruncator(), new ArrayList<Transformator<XPathWrapper, XPathWrapper>>(), XPATH1, true);
    }

    /**
     * Constructs an XPathFormatter that formats according to the parameters given as input.
     *
     * @param pathTruncator   the truncation strategy to use.
     * @param transformators  a list of transformations to apply to the XPathWrapper item list.
     * @param xPathVersion    the default version of the XPath language.
     * @param namespaceAware whether or not to use namespaced queries (*:element) or unaware queries (element).
     */
    public XPathFormatter(XPathTruncator pathTruncator,
                          ArrayList<Transformator<XPathWrapper, XPathWrapper>> transformators,
                          String xPathVersion, boolean namespaceAware) {
        this.pathTruncator = pathTruncator;
        this.transformators = transformators;
        this.xPathVersion = xPathVersion;
        this.namespaceAware = namespaceAware;
    }

    /**
     * Formats the <code>XPathWrapper</code> into an XPath expression and returns it.
     *
     * @param wrapper the <code>XPathWrapper</code> object to format.
     * @return the formatted XPath expression as a String.
     */
    public String format(XPathWrapper wrapper) {
        if (wrapper == null) {
            throw new IllegalArgumentException("Argument can't be null!");
        }

        // Defines the prefix to add to the beginning of the xpath string. We have three possibilities:
        // 1) Add two slashes // in front of the string, defining the path will be executed from anywhere in the document
        // 2) Add one slash / in front of the string, defining the path will be executed from the document root element
        // 3) Add nothing. The XPath uses a strict regime

        String path = "";
        // pathStart 1 means anywhere, 2 means from the root and 3 means relative. Any other value
        // is treated like 1.
        switch (wrapper.getPathStart()) {
            case 1:
                path = "//";
                break;
            case 2:
                path = "/";
                break;
            case 3:
                break;
            default:
                path = "//";
        }

        // With no items the transformators are never applied.
        if (wrapper.getItems() == null || wrapper.getItems().isEmpty()) {
            // No items: return only the prefix
            return path;
        } else {
            // Transformators run in list order, each receiving the previous output. Truncation
            // below uses the final result.
            if (transformators != null) // Apply the transformations on the XPathWrapper
            {
                for (Transformator<XPathWrapper, XPathWrapper> transformator : transformators) {
                    wrapper = transformator.transform(wrapper);
                }
            }

            ArrayList<XPathWrapperItem> items = wrapper.getItems();
            if (items != null) {
                // Truncate the query according to the truncation rules
                int startIndex = 0;
                if (pathTruncator != null) {
                    // The truncator returns the index of the first item kept.
                    startIndex = pathTruncator.truncate(wrapper);
                }

                // If the first node is the root, we force the head/root node to be omitted.
                if (wrapper.isFirstNodeIsRoot()) {
                    startIndex = Math.max(startIndex, 1);
                }

                boolean previousNodeIsWildCard = false;
                for (int i = startIndex; i < items.size(); i++) {
                    XPathWrapperItem item = items.get(i);

                    // A wildcard adds no name and only guarantees a trailing slash, so it becomes
                    // a descendant step. With the namespace-unaware setting and pathStart 1,
                    // [TABLE, *, TD] yields "//table//td".
                    if (!item.getItemName().equals("*")) {
                        path = path.concat(markUpName(item.getItemName(), item.getNodeType()));
                    } else if (!path.endsWith("/")) {
                        path = path.concat("/");
                    }

                    // For example, index 3 on TD gives "td[3]". Wildcards never get a predicate.
                    if (item.getIndex() != -1 && !item.getItemName().equals("*")) { //Index -1 implies the index is not used in the expression
                        path = path.concat("[").concat(String.valueOf(item.getIndex())).concat("]");
                    }

                    // Two consecutive wildcards add no further slash, so [TABLE, *, *, TD] still
                    // gives "//table//td".
                    if (i < items.size() - 1 && (!previousNodeIsWildCard || !item.getItemName().equals("*"))) // Prevent adding multiple sequential slashes at the end of 'currentPath'!!
                    {
                        path = path.concat("/");
                    }

                    if (!item.getItemName().equals("*")) {
                        previousNodeIsWildCard = false;
                    } else {
                        previousNodeIsWildCard = true;
                    }
                }

                // We remove all slashes at the end of 'currentPath'. This is necessary if the truncation rule
                // will keep on truncating items, resulting in an unprecise XPath expression
                while (!path.equals("//") && !path.equals("/") && !path.isEmpty() && path.charAt(path.length() - 1) == '/') {
                    path = path.substring(0, path.length() - 1);
                }
            }
            return path;
        }
    }

    /**
     * Names are folded to upper or lower case according to uppercase, and attributes get "@".
     * nodeType is unboxed in the comparison, so a null value throws NullPointerException.
     */
    private String markUpName(String name, Short nodeType) {
        if (name == null) {
            return "";
        }

        if (uppercase) {
            name = name.toUpperCase();
        } else {
            name = name.toLowerCase();
        }

        // The self and parent steps are returned without prefix or namespace wrapping.
        if (name.equals("..") || name.equals(".")) {
            return name;
        }

        String prefix = "";
        if (nodeType == Node.ATTRIBUTE_NODE) {
            prefix = "@";
        }

        if (!namespaceAware) {
            return prefix.concat(name);
        } else {
            if (xPathVersion.equals(XPATH1)) {
                // For example, an href attribute becomes "@*[local-name()='href']" in XPath 1.0,
                // and "@*:href" in the other syntax.
                return prefix.concat("*[local-name()='" + name + "']");
            } else {
                return prefix.concat("*:" + name);
            }
        }
    }

    public XPathTruncator getPathTruncator() {
        return pathTruncator;
    }

    public void setPathTruncator(XPathTruncator pathTruncator) {
        this.pathTruncator = pathTruncator;
    }

    public ArrayList<Transformator<XPathWrapper, XPathWrapper>> getTransformators() {
        return transformators;
    }

    public void setTransformators(ArrayList<Transformator<XPathWrapper, XPathWrapper>> transformators) {
        this.transformators = transformators;
    }

    /**
     * Throws NullPointerException if the list was set to null.
     */
    public void addTransformator(Transformator<XPathWrapper, XPathWrapper> transformator) {
        transformators.add(transformator);
    }

    public String getxPathVersion() {
        return xPathVersion;
    }

    public void setxPathVersion(String xPathVersion) {
        this.xPathVersion = xPathVersion;
    }

    public boolean isNamespaceAware() {
        return namespaceAware;
    }

    public void setNamespaceAware(boolean namespaceAware) {
        this.namespaceAware = namespaceAware;
    }
}
