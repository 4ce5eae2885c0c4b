/*
 * Keeps letters and digits, as judged by Character.isLetterOrDigit; CharacterFilter puts its
 * placeholder in place of every other character.
 */
package be.dradenia.telin.operator.transformator.string;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlphaNumericalCharacterFilter")
@XmlRootElement(name = "AlphaNumericalCharacterFilter")
public class AlphaNumericalCharacterFilter extends CharacterFilter {

    @Override
    public boolean isValid(Character c) {
        // The char from CharacterFilter.transform is boxed on the way in and unboxed here.
        if (Character.isLetterOrDigit(c)) {
            return true;
        } else {
            return false;
        }
    }
    
}
