/*
 * Holds a bit mask of actions and a set of attribute names to overwrite. Actions combine by OR,
 * e.g. setAction(1) then setAction(2) give mask 3, and mustDoAction is true for both.
 */
package be.dradenia.telin.database.etl;

import java.util.HashSet;
import java.util.Set;

public class SCDAction {

  public static final int UPDATE_OLD_VERSIONS = 1;
  public static final int MAKE_NEW_VERSION = 2;
  private int actionMask = 0;
  private Set<String> overwriteAttributes = new HashSet<>();

  public boolean mustDoAction(int action) {
    // True when any bit of the argument is set in the mask, so a combined argument 3 succeeds if
    // either action is set.
    return (actionMask & action) != 0;
  }

  public void setAction(int action) {
    // Bits only accumulate; no method clears an action once set.
    actionMask |= action;
  }

  public Set<String> getOverwriteAttributes() {
    return overwriteAttributes;
  }

  public void setOverwriteAttributes(Set<String> overwriteAttributes) {
    this.overwriteAttributes = overwriteAttributes;
  }
}
