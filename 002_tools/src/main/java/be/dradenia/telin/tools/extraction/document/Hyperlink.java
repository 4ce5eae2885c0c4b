package be.dradenia.telin.tools.extraction.document;

/**
 * A link found in a document: its absolute address and the text it shows.
 */
public class Hyperlink {

    private final String link;
    private final String text;

    public Hyperlink(String absoluteLink, String text) {
        this.link = absoluteLink;
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public String getText() {
        return text;
    }

}
