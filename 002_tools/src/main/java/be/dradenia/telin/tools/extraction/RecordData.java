package be.dradenia.telin.tools.extraction;

import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.xmlbinding.JAXBSimpleHashMapAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Container for a single record's information.
 * <p>
 * Inside a RecordData instance there are maps of attributes and their data, as
 * well as links to other records, together forming a directed graph. A
 * RecordData object that contains children will provide references to these
 * subrecords through its maps, and can reference itself to its parent through
 * {@link #parent}. Starting from an entry record, if one can navigate to every
 * record, it forms a connected graph.
 * <p>
 * The DataNode is also responsible for keeping track of the completion state of
 * the extraction process, so it knows when the root DataNode is ready for
 * insertion. It checks if all subrecords are ready through
 * {@link #requestCheckDone() } and report back the connected subrecord through
 * {@link #extractionDone() }.
 *
 */
@XmlAccessorType(value = XmlAccessType.NONE)
@XmlType(name = "DataNode")
@XmlRootElement(name = "DataNode")
public class RecordData extends DatabaseObject {

    /**
     * Access type is NONE, so only annotated fields are bound to XML; parent, ddcm_source, the
     * counters and done are never serialized.
     */
    @XmlAttribute(name = "name")
    private String lookupKey;
    @XmlJavaTypeAdapter(JAXBSimpleHashMapAdapter.class)
    @XmlElement(name = "Attributes")
    private final Map<String, AttributeData> oneToOneAttributes;
    @XmlJavaTypeAdapter(JAXBSimpleHashMapAdapter.class)
    @XmlElement(name = "MultiValuedAttributes")
    private final Map<String, List<AttributeData>> oneToManyAttributes;
    @XmlJavaTypeAdapter(JAXBSimpleHashMapAdapter.class)
    @XmlElement(name = "LinkedAttributes")
    private final Map<String, RecordData> oneToOneRecords;
    @XmlJavaTypeAdapter(JAXBSimpleHashMapAdapter.class)
    @XmlElement(name = "LinkedNodes")
    private final Map<String, ArrayList<RecordData>> oneToManyRecords;
    private final RecordData parent;
    private String ddcm_source;
    /**
     * expectedCallbacks is the number of child reports this node waits for; callbacks is how many
     * have arrived, raised by each child's extractionDone.
     */
    private int expectedCallbacks;
    private int callbacks;
    private boolean done;

    /**
     * parent is null only for a root, and it is final, so a node is never re-parented. Counters
     * start at 0/0, which checkDone already treats as complete for a node without children.
     */
    public RecordData(String table, String lookupKey, RecordData parent) {
        super(table);
        this.lookupKey = lookupKey;
        this.parent = parent;
        this.done = false;
        this.oneToOneAttributes = new HashMap<>();
        this.oneToManyAttributes = new HashMap<>();
        this.oneToOneRecords = new HashMap<>();
        this.oneToManyRecords = new HashMap<>();
        this.expectedCallbacks = 0;
        this.callbacks = 0;
    }

    /**
     * Check if a subrecord is referenced by the True
     * Record and all its children.
     *
     * @param r
     * @return true if this subrecord is contained within this True Record and
     *         all its children, false otherwise.
     */
    public boolean contains(RecordData r) {
        // Searches only downwards through the child maps, never through parent; recursion assumes
        // the child links form no cycle.
        if (this.equals(r)) {
            return true;
        }

        for (RecordData rd : this.getOneToOneRecords().values()) {
            if (rd.contains(r)) {
                return true;
            }
        }

        for (List<RecordData> lrd : this.getOneToManyRecords().values()) {
            for (RecordData rd : lrd) {
                if (rd.contains(r)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isTrueRecord() {
        return true;
    }

    /**
     * The ddcm_source (should not be used, will always be replaced when
     * inserting a document).
     *
     * @return The ddcm_source.
     */
    public String getDdcm_source() {
        return ddcm_source;
    }

    /**
     * Sets the ddcm_source (which should equal the document from which the data
     * was extracted).
     *
     * @param ddcm_source The ddcm_source.
     */
    public void setDdcm_source(String ddcm_source) {
        this.ddcm_source = ddcm_source;
    }

    /**
     * Gets the parent DataNode (used for callbacks).
     *
     * @return The parent DataNode.
     */
    public RecordData getParent() {
        return parent;
    }

    /**
     * Get the lookupkey for this DataNode.
     *
     * @return
     */
    public String getLookupKey() {
        return lookupKey;
    }

    /**
     * Get the attributes inside this node subjected to a one-to-one
     * relationship.
     *
     * @return
     */
    public Map<String, AttributeData> getOneToOneAttributes() {
        return oneToOneAttributes;
    }

    /**
     * Get the attributes inside this node subjected to a one-to-many
     * relationship.
     *
     * @return
     */
    public Map<String, List<AttributeData>> getOneToManyAttributes() {
        return oneToManyAttributes;
    }

    /**
     * Get the references to other nodes connected to this node in a one-to-one
     * relationship.
     *
     * @return
     */
    public Map<String, RecordData> getOneToOneRecords() {
        return oneToOneRecords;
    }

    /**
     * Get the references to other nodes connected to this node in a one-to-many
     * relationship.
     *
     * @return
     */
    public Map<String, ArrayList<RecordData>> getOneToManyRecords() {
        return oneToManyRecords;
    }

    public int getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(int callbacks) {
        this.callbacks = callbacks;
    }

    public int getExpectedCallbacks() {
        return expectedCallbacks;
    }

    public void setExpectedCallbacks(int expectedCallbacks) {
        this.expectedCallbacks = expectedCallbacks;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * This methods checks if this node and all its children has finished the
     * extraction process. It can be called at any node and it will track the
     * full hierarchy downwards to see if everything is done.
     *
     * @return true if all extraction is done and all data is ready for
     *         insertion (if all callbacks have been received)
     */
    public synchronized boolean checkDone() {
        // A node is done only when its own count matches and every descendant is done; a leaf at
        // 0/0 passes at once.
        if (callbacks != expectedCallbacks) {
            return false;
        }

        // Each child's synchronized checkDone runs while this node's lock is held, so locks are
        // always taken top to bottom.
        for (RecordData rd : oneToOneRecords.values()) {
            if (!rd.checkDone()) {
                return false;
            }
        }

        for (ArrayList<RecordData> al : oneToManyRecords.values()) {
            for (RecordData rd : al) {
                if (!rd.checkDone()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Upward callback to signify the end of the children's extraction process.
     * <p>
     * Increments the parent's callback count and then requests a branch check
     * upwards by calling {@link #requestCheckDone()}, which will pass through
     * every node to the top of the tree.
     */
    public void extractionDone() {
        // A root has no parent, so finishing it changes no counter.
        if (parent != null) {
            synchronized (parent) {
                this.parent.callbacks++;
            }
        }

        requestCheckDone();
    }

    /**
     * Request a upwards check to see if all children of this node is done.
     *
     * @return true if all children are done, false otherwise.
     */
    public boolean requestCheckDone() {
        // Climbs to the root and returns false there, so the result is false from any node;
        // checkDone is never called on this path.
        if (parent != null) {
            return this.parent.requestCheckDone();
        } else {
            return false;
        }
    }

    /**
     * Indents one tab per depth and prints the table with callbacks/expectedCallbacks; when
     * propagate is false, only this node is printed.
     */
    protected void printDebug(int depth, boolean propagate) {
        for (int i = 0; i < depth; i++) {
            System.out.print("\t");
        }
        System.out.println(this.getTable() + " (" + callbacks + "/" + expectedCallbacks + ")");

        if (propagate) {
            for (RecordData rd : oneToOneRecords.values()) {
                rd.printDebug(depth + 1, true);
            }

            for (ArrayList<RecordData> al : oneToManyRecords.values()) {
                for (RecordData rd : al) {
                    rd.printDebug(depth + 1, true);
                }
            }
        }
    }
}
