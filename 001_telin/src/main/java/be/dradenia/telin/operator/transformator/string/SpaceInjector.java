package be.dradenia.telin.operator.transformator.string;

import be.dradenia.telin.operator.Transformator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Spreads short tokens out letter by letter, with a space after each letter, so that they read as
 * separate characters.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "SpaceInjector")
@XmlRootElement(name = "SpaceInjector")
public class SpaceInjector extends Transformator<String, String> {

    @XmlAttribute
    private int lengthThreshold;
    
    @XmlAttribute
    private boolean uppercaseRequired;

    public SpaceInjector() {
        this.lengthThreshold = 3;
        this.uppercaseRequired = true;
    }

    /**
     * The output always ends with a space, and an injected token is followed by two spaces.
     * Example with the defaults: "ABC x" gives "A B C  x ". "x" is left alone because it is not
     * uppercase.
     */
    @Override
    public String transform(String t) {
        StringBuffer processed = new StringBuffer();

        // Tokenize by .split(" "): this adds a space at the end of processed, and makes the injection of spaces between all tokens easy.
        String[] tokenArray = t.split(" ");

        String token;
        for (int i = 0; i < tokenArray.length; i++) {
            token = tokenArray[i];

            if (this.needInjection(token)) {
                token = this.inject(token);
            }

            processed = processed.append(token).append(' ');
        }

        return processed.toString();
    }

    /**
     * Empty tokens come from consecutive or leading spaces in the input, and they are never
     * injected.
     */
    protected boolean needInjection(String token) {
        // Token too short, never inject
        if (token == null || token.isEmpty()) {
            return false;
        }

        // Token long enough, never inject
        if (token.length() > this.lengthThreshold) {
            return false;
        }

        // Token short enough + UPPERCASE required + not UPPERCASE => don't inject
        if (this.uppercaseRequired) {
            // When uppercase is required, any character that is not uppercase blocks injection,
            // digits included.
            for (int i = 0; i < token.length(); i++) {
                if (!Character.isUpperCase(token.charAt(i))) {
                    return false;
                }
            }
        }

        // Token short enough + UPPERCASE required & uppercase / UPPERCASE NOT required => do inject
        return true;
    }

    protected String inject(String token) {
        StringBuffer injectedToken = new StringBuffer();

        for (int i = 0; i < token.length(); i++) {
            injectedToken = injectedToken.append(token.charAt(i)).append(' ');
        }

        return injectedToken.toString();
    }

    public int getLengthThreshold() {
        return this.lengthThreshold;
    }

    public void setLengthThreshold(int lengthThreshold) {
        this.lengthThreshold = lengthThreshold;
    }

    public boolean isUppercaseRequired() {
        return uppercaseRequired;
    }

    public void setUppercaseRequired(boolean uppercaseRequired) {
        this.uppercaseRequired = uppercaseRequired;
    }
}
