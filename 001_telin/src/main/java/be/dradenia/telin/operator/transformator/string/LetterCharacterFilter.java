/*
 * Keeps letters only, per Character.isLetter, so CharacterFilter puts its placeholder in place of
 * digits, spaces and punctuation.
 */
package be.dradenia.telin.operator.transformator.string;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "LetterCharacterFilter")
@XmlRootElement(name = "LetterCharacterFilter")
public class LetterCharacterFilter extends CharacterFilter {

    @Override
    public boolean isValid(Character c) {
        // With the default space placeholder, "R2-D2" becomes "R  D ".
        if (Character.isLetter(c)) {
            return true;
        } else {
            return false;
        }
        
        
    }
}
