/*
 * Keeps digits only, per Character.isDigit, and lets CharacterFilter put its placeholder in place
 * of everything else.
 */
package be.dradenia.telin.operator.transformator.string;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "NumericalCharacterFilter")
@XmlRootElement(name = "NumericalCharacterFilter")
public class NumericalCharacterFilter extends CharacterFilter {

    @Override
    public boolean isValid(Character c) {
        // isDigit also accepts decimal digits from non-Latin scripts, not only '0' to '9'.
        if (Character.isDigit(c)) {
            return true;
        } else {
            return false;
        }
    }
}
