package be.dradenia.telin.tools.extraction;

import be.dradenia.telin.tools.database.DBAttribute;

/**
 * Holds the data to be inserted in a single attribute of a single record.
 *
 * @param <T> Should be one of the java types specified in the attribute
 *            signature, specifying the data type to be handled
 */
public class AttributeData<T> {

    private T data;
    private DBAttribute destination;
    private boolean key;

    /**
     * Nothing is checked here: data need not match the destination's type, and all three values
     * can be replaced later through the setters.
     */
    public AttributeData(T data, DBAttribute destination, boolean isKey) {
        this.data = data;
        this.destination = destination;
        this.key = isKey;
    }

    /**
     * Gets the data to be inserted.
     *
     * @return
     */
    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Gets a reference to the attribute signature this data is stored in.
     *
     * @return
     */
    public DBAttribute getDestination() {
        return destination;
    }

    public void setDestination(DBAttribute destination) {
        this.destination = destination;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    /**
     * Both delegate to destination, so they fail when destination is null.
     */
    public String getTable() {
        return destination.getTable();
    }

    public String getColumn() {
        return destination.getColumn();
    }

    @Override
    public String toString() {
        return data + " -> " + destination;
    }

}
