package be.dradenia.telin.tools.database.relations;

import be.dradenia.telin.tools.models.TableAndRecord;
import be.dradenia.telin.tools.utilities.Binding;

/**
 * Note that source and destination are non-essential for the relation. They are
 * used to know the relation direction for displaying purposes.
 */
public class Relation extends Binding<TableAndRecord, TableAndRecord> {

    public Relation(TableAndRecord source, TableAndRecord destination) {
        super(source, destination);
    }

    @Override
    public String toString() {
        // Prints each side's second element followed by its first element in parentheses.
        return this.getFirst().getSecond() + " (" + this.getFirst().getFirst() + ") is related to " + this.getSecond().getSecond() + " (" + this.getSecond().getFirst() + ")";
    }

}
