/*
 * Turns a database schema into one or more diagram layouts, where a LineModel is a list of Lines,
 * each Line a list of Buffers, and each Buffer holds Signatures. generate sorts signatures by how
 * many neighbours they have and lets LineOperations build lines from them. It then gathers
 * single-signature lines onto one shared line of loose blocks. generateModels either returns that
 * single layout, or splits the schema into several layouts: around heavily connected signatures,
 * or around each table whose name starts with "fact". All of these paths rely on getNeighbourMap
 * and getNeighbours for connectivity, and the XML-bound fields below tune the layout.
 */
package be.dradenia.telin.database.schema.diagram;

import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.database.schema.Signature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With access type NONE, only members carrying an XML annotation are bound, so the six annotated
 * fields make up the whole XML form of this generator.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ModelGenerator")
@XmlRootElement(name="ModelGenerator")
public class ModelGenerator {

    /**
     * When true, generate passes every line through LineOperations.removeOutliers before adding it
     * to the model.
     */
    @XmlAttribute
    protected boolean removeOutliers = false;     //Remove outliers from fat blocks

    /**
     * Number of buffers on the shared loose-block line; single-signature lines are dealt over
     * these buffers in turn.
     */
    @XmlAttribute
    protected int looseBlocksOnLine = 10;

    /**
     * Buffers per projected line in projectedModel; projectedFactModel raises this field to at
     * least 7.
     */
    @XmlAttribute
    protected int multiModelBufferCount = 5;

    /**
     * When false, generateModels returns just the single model from generate, named after the
     * schema.
     */
    @XmlAttribute
    protected boolean makeMultiModel = true;

    /**
     * Only read when makeMultiModel is true; it picks the split by fact tables over the split by
     * neighbourThreshold.
     */
    @XmlAttribute
    protected boolean isWarehouseSchema = false; //Activate specific (un)filling

    //Threshold used in the calculation of how a schema is split into multiple models
    @XmlAttribute
    protected int neighbourThreshold = 10;

    /**
     * Builds one LineModel from all signatures of the schema, with most-connected signatures first
     * and every single-signature line gathered onto one loose-block line at the end.
     */
    public LineModel generate(Schema schema) {

        //Make a List from the signatures
        List<Signature> signatures = new ArrayList<>();
        // The signatures are copied into a new list because the loop below empties the list it
        // works on.
        signatures.addAll(schema.getSignatures());
        final HashMap<String, LinkedList<Signature>> neighbourMap = getNeighbourMap(schema);

        //Sort the signatures. Signatures with the highest number of connecting relations goes first
        Collections.sort(signatures, new Comparator<Signature>() {
            @Override
            public int compare(Signature o1, Signature o2) {
                Integer neighboursOfO1 = neighbourMap.get(o1.getName()).size();
                Integer neighboursOfO2 = neighbourMap.get(o2.getName()).size();
                // Sorts by neighbour count, highest first: with 5 and 2 neighbours, compareTo
                // gives 1, which is negated to -1, so the 5-neighbour signature comes first.
                return (-1) * neighboursOfO1.compareTo(neighboursOfO2);
            }
        });

        for (Signature s : signatures) {
        }

        //Generate autofilled LineModel
        LineModel lineModel = new LineModel();

        // Index in lineModel of the first line made of one buffer holding one signature; -1 means
        // none has been seen yet.
        int firstSingletonLine = -1;

        if (signatures != null && !signatures.isEmpty())
            while (!signatures.isEmpty()) {
                // The loop stops only once createLine has taken every signature out of the list it
                // is given.
                Line line = LineOperations.createLine(signatures);

                //Is this is a line we need to put on our loose blocks line?
                if(line.size() == 1 && line.get(0).size() == 1 && firstSingletonLine == -1)
                    firstSingletonLine = lineModel.size();

                if (removeOutliers)
                    LineOperations.removeOutliers(line);
                lineModel.add(line);
            }

        //If we found some loose blocks, put them on the buffer line
        if(firstSingletonLine != -1){
            // A new line with looseBlocksOnLine empty buffers, which will receive the loose
            // signatures.
            Line lineWithLooseBlocks = new Line();

            //Generate new line with buffers
            for(int i = 0; i < looseBlocksOnLine; i++)
                lineWithLooseBlocks.add(new Buffer());

            int bufferPointer = 0;

            //Put signatures in loose blocks in buffers
            for(int i = firstSingletonLine; i < lineModel.size(); i--, i++) {
                // The header's i--, i++ leaves i unchanged, and remove(i) shifts the next line
                // into slot i. So the loop drains every line from firstSingletonLine to the end
                // and moves buffer 0 of each into the loose-block line. For example, 12 such lines
                // and 10 buffers leave buffers 0 and 1 with two signatures each.
                Buffer buffer = lineModel.get(i).get(0);

                lineWithLooseBlocks.get(bufferPointer).addAll(buffer);
                // Deals buffers round-robin: with 10 buffers, the pointer goes 0..9 and wraps back
                // to 0.
                bufferPointer = (bufferPointer + 1) % lineWithLooseBlocks.size();

                lineModel.remove(i);
            }
            // The loose-block line is always the last line of the model.
            lineModel.add(lineWithLooseBlocks);
        }

        return lineModel;
    }

    /**
     * Returns the list of layouts to draw. It holds one model when makeMultiModel is false;
     * otherwise it holds models split by hub signatures or by fact tables, each named
     * "schema-centralName".
     */
    public ArrayList<LineModel> generateModels(Schema schema){
        ArrayList<LineModel> listOfModels = new ArrayList<>();

        //Now make a list of LineModels by putting the neighbours of a central signature in its own line model
        //Step1: Generate LineModel with only fat blocks
        LineModel lineModel = generate(schema);



        //Reuse old code if we don't need to makeMultiModel
        if(!makeMultiModel){
            // The model built by generate is used only in this branch; the other two build their
            // own models.
            lineModel.setModelName(schema.getName());
            listOfModels.add(lineModel);
        }else if(!isWarehouseSchema){

            //Create neighbour map
            HashMap<String, LinkedList<Signature>> neighbourMap = getNeighbourMap(schema);

            //Cache signatures that already got their own model
            HashSet<String> cache = new HashSet<>();

            //Create line model for all signatures with a lot of connections
            for (String signatureName : neighbourMap.keySet()) {
                // The test is strictly greater: with a threshold of 10, a signature with 11
                // neighbours gets its own projected model, while one with 10 does not.
                if (neighbourMap.get(signatureName).size() > neighbourThreshold) {
                    cache.add(signatureName);
                    LineModel projectedLineModel = projectedModel(schema, signatureName);
                    listOfModels.add(projectedLineModel);
                }
            }

            //Generate new schema but without cached signatures
            Schema remainder = new Schema();
            remainder.setName(schema.getName());

            HashSet<String> deleted = new HashSet<>();

            //Put all not projected signatures in new schema
            for (String sName : schema.keySet()) {

                // A signature stays in the remainder unless it is a hub or all its neighbours are
                // hubs. For example, one whose only neighbours are two projected hubs is dropped.
                // A signature with no neighbours at all is kept.
                if (!cache.contains(sName) && (neighbourMap.get(sName).isEmpty() || !allNamesCached(cache, neighbourMap.get(sName)))) {
                    // A copy with a reference list of its own, so stripping below leaves the
                    // caller's schema untouched.
                    Signature copy = (Signature) schema.get(sName).clone();
                    copy.setReferences(new ArrayList<>(copy.getReferences()));
                    remainder.put(sName, copy);
                } else {
                    deleted.add(sName);
                }
            }

            // Strips references that point at dropped signatures, so generate works only with
            // links inside the remainder.
            for (Signature rSignature : remainder.getSignatures()) {

                for (int i = 0; i < rSignature.getReferences().size(); i++) {
                    Reference r = rSignature.getReferences().get(i);
                    if (deleted.contains(r.getReferenced().getName())) {
                        rSignature.getReferences().remove(i);
                        // Steps back after remove so that the reference shifted into slot i is
                        // checked too.
                        i--;
                    }
                }
            }

            // Each line of this model becomes its own LineModel below.
            LineModel remainderModel = generate(remainder);

            for (Line line : remainderModel) {
                LineModel remainderLine = new LineModel();

                remainderLine.add(line); // TODO! indien meerdere lijnen???

                // lineSchema holds the same Signature objects as the remainder line; it is built
                // only to find the best-connected signature for the name.
                Schema lineSchema = new Schema();

                for (Buffer buffer : line) {
                    for (Signature signature : buffer) {
                        lineSchema.put(signature.getName(), signature);
                    }
                }

                //Find the most connected node (for later renaming)
                HashMap<String, LinkedList<Signature>> lineNeighbourMap = getNeighbourMap(lineSchema);
                int maxDegree = 0;
                String centralSignature = "";
                for (String sign : lineNeighbourMap.keySet()) {
                    // Uses >=, so the last signature met with the top degree wins. A line whose
                    // signatures have no neighbours still gets a name, because 0 >= 0.
                    if (lineNeighbourMap.get(sign).size() >= maxDegree) {
                        maxDegree = lineNeighbourMap.get(sign).size();
                        centralSignature = sign;
                    }
                }

                remainderLine.setModelName(schema.getName() + "-" + centralSignature);
                listOfModels.add(remainderLine);
            }
        }else{

            // Builds one model per signature whose name starts with "fact".
            for(String sName: schema.keySet()){
                if(sName.startsWith("fact")){
                    // A breadth-first walk from the fact table: frontier is the FIFO queue, and
                    // handledSignatures collects everything reached.
                    LinkedList<Signature> frontier = new LinkedList<>();
                    Set<Signature> handledSignatures = new HashSet<>();

                    //Add fact table to buffer
                    frontier.add(schema.get(sName));

                    //Run tree algo
                    while(!frontier.isEmpty()){
                        //Retrieving top element
                        Signature nextSignature = frontier.pop();

                        //Mark as handled
                        handledSignatures.add(nextSignature);

                        //Adding unhandled neighbour-tables to the frontier (FIFO)
                        LinkedList<Signature> neighbours = getNeighbours(schema, nextSignature.getName());

                        // Other fact tables are never queued, so each walk stops at them. Only
                        // handled signatures are skipped, so a signature can be queued twice, but
                        // the set keeps it once.
                        for(Signature neighbour: neighbours)
                            if(!handledSignatures.contains(neighbour) && !neighbour.getName().startsWith("fact"))
                                frontier.add(neighbour);
                    }

                    Schema sSchema = new Schema();
                    sSchema.setName(schema.getName());

                    for (Signature signature: handledSignatures)
                        sSchema.addSignature(signature);

                    // The sub-schema holds the fact table and every table reached from it without
                    // passing through another fact table.
                    LineModel sModel = projectedFactModel(sSchema, sName);

                    listOfModels.add(sModel);
                }
            }
        }

        return listOfModels;
    }

    /**
     * Lays the central signature and its direct neighbours on one line of multiModelBufferCount
     * buffers, with the central signature placed in the middle of the sequence.
     */
    private LineModel projectedModel(Schema schema, String centralSignatureName) {
        LineModel projectedLineModel = new LineModel();
        projectedLineModel.setModelName(schema.getName() + "-" + centralSignatureName);

        Line line = new Line();

        for (int i = 0; i < multiModelBufferCount; i++) {
            line.add(new Buffer());
        }

        LinkedList<Signature> neighbours = getNeighbours(schema, centralSignatureName);

        // Inserts the central signature at the middle index. With neighbours n0..n3, the list
        // becomes n0, n1, C, n2, n3, so with 5 buffers C lands in buffer 2, the middle one.
        neighbours.add(neighbours.size() / 2, schema.get(centralSignatureName));

        for (int i = 0; i < neighbours.size(); i++) {
            // Neighbours beyond the buffer count wrap around: with 5 buffers, the sixth entry goes
            // back into buffer 0.
            int bufferNumber = i % multiModelBufferCount;
            line.get(bufferNumber).add(neighbours.get(i));
        }

        projectedLineModel.add(line);
        return projectedLineModel;
    }

    /**
     * Lays out a fact star on one line, with the fact table in the centre buffer, dimensions on
     * alternating sides, their bridge tables one step further out, and whatever those bridges
     * reference one step beyond that.
     */
    private LineModel projectedFactModel(Schema schema, String centralSignatureName){
        LineModel projectedLineModel = new LineModel();
        projectedLineModel.setModelName(schema.getName()+"-"+centralSignatureName);

        Line line = new Line();
        boolean containsBridgeTables = false;

        for (Signature signature: schema.getSignatures()) {
            if (signature.getName().startsWith("bridge")) {
                containsBridgeTables = true;
                break;
            }
        }

        // This writes the field itself, so the raised count of at least 7 stays for later calls,
        // including projectedModel. Seven buffers give the centre at index 3 room for offsets of
        // ±3.
        multiModelBufferCount = Math.max(multiModelBufferCount, 7);

        for(int i = 0; i < multiModelBufferCount; i++){
            line.add(new Buffer());
        }

        //Alternates dimensions (and their bridges) between the right and left side of the fact table
        int switcher = 1;

        // With 7 buffers and the centre at 3, the first dimension goes to 4, its bridge to 5 and
        // the bridge's other targets to 6. The next dimension goes to 2, 1 and 0. A third
        // dimension goes back to 4.
        for(Signature signature: schema.getSignatures()){
            if(signature.getName().equals(centralSignatureName))
                line.get(multiModelBufferCount/2).add(signature);
            else if(signature.getName().startsWith("dim")){
                line.get(multiModelBufferCount/2 + switcher).add(signature);
                for (Signature bridgeSignature: schema.getSignatures()){
                    if (bridgeSignature.getName().startsWith("bridge")){
                        boolean isBridge = false;
                        for ( Reference r : bridgeSignature.getReferences() ) {
                            if ( r.getReferenced().equals(signature) ) {
                                // The bridge is added once for each of its references that points
                                // to this dimension.
                                line.get(multiModelBufferCount/2 + 2*switcher).add(bridgeSignature);
                                isBridge = true;
                            }
                        }
                        if (isBridge) {
                            for (Reference r : bridgeSignature.getReferences()) {
                                if (!r.getReferenced().equals(signature)) {
                                    line.get(multiModelBufferCount / 2 + 3 * switcher).add(r.getReferenced());
                                }
                            }
                        }
                    }
                }
                // Flips the side for the next dimension; the first one goes to the right (+1).
                switcher*=-1;
            }
        }

        //Remove empty buffers
        for ( int i=0; i<line.size(); i++ ) {
            // Steps back after remove so that the buffer shifted into slot i is also checked.
            if ( line.get(i).isEmpty() ) {
                line.remove(i);
                i--;
            }
        }

        projectedLineModel.add(line);

        return projectedLineModel;
    }

    /**
     * Returns the signatures linked to the named one in either direction: first those that
     * reference it, then those it references. Duplicates and the signature itself are left out.
     */
    private LinkedList<Signature> getNeighbours(Schema schema, String centralSignatureName) {
        LinkedList<Signature> neighbours = new LinkedList<>();

        for (Signature referencingSignature : schema.getReferencingSignatures(centralSignatureName))
            if (!neighbours.contains(referencingSignature) && (referencingSignature).equals(schema.get(centralSignatureName)) == false)
                neighbours.add(referencingSignature);

        //Loop all references in central signature
        Signature centralSignature = schema.get(centralSignatureName);
        for (Reference r : centralSignature.getReferences())
            if (!neighbours.contains(r.getReferenced()) && r.getReferenced().equals(schema.get(centralSignatureName)) == false)
                neighbours.add(r.getReferenced());
        return neighbours;
    }

    /**
     * True when every signature in the list has a cached name; an empty list gives true, which is
     * why the caller tests for emptiness separately.
     */
    private boolean allNamesCached(Set<String> cache, List<Signature> signatures) {
        for (Signature signature : signatures)
            if (!cache.contains(signature.getName()))
                return false;
        return true;
    }

    /**
     * Holds one entry for each signature name in the schema, so lookups by any name of that schema
     * find a list, possibly empty.
     */
    private HashMap<String, LinkedList<Signature>> getNeighbourMap(Schema schema) {
        HashMap<String, LinkedList<Signature>> neighbourMap = new HashMap<>();

        for (String signatureName : schema.keySet()) {
            neighbourMap.put(signatureName, getNeighbours(schema, signatureName));
        }

        return neighbourMap;
    }

    public boolean isRemoveOutliers() {
        return removeOutliers;
    }

    public void setRemoveOutliers(boolean removeOutliers) {
        this.removeOutliers = removeOutliers;
    }

    public int getLooseBlocksOnLine() {
        return looseBlocksOnLine;
    }

    public void setLooseBlocksOnLine(int looseBlocksOnLine) {
        this.looseBlocksOnLine = looseBlocksOnLine;
    }

    public int getMultiModelBufferCount() {
        return multiModelBufferCount;
    }

    public void setMultiModelBufferCount(int multiModelBufferCount) {
        this.multiModelBufferCount = multiModelBufferCount;
    }

    public boolean isMakeMultiModel() {
        return makeMultiModel;
    }

    public void setMakeMultiModel(boolean makeMultiModel) {
        this.makeMultiModel = makeMultiModel;
    }

    public int getNeighbourThreshold() {
        return neighbourThreshold;
    }

    public void setNeighbourThreshold(int neighbourThreshold) {
        this.neighbourThreshold = neighbourThreshold;
    }

    public boolean isIsWarehouseSchema() {
        return isWarehouseSchema;
    }

    public void setIsWarehouseSchema(boolean isWarehouseSchema) {
        this.isWarehouseSchema = isWarehouseSchema;
    }
}
