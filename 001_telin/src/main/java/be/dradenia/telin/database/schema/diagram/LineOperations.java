/*
 * Lays signatures out as a Line of Buffer groups, arranged by their references. createLine takes
 * the first signature as head. It puts the tables that head references before it and the tables
 * that reference head after it, each group sorted by primary key. check then walks outward from
 * each side level by level. Every placed signature is removed from the caller's list, so
 * unconnected ones stay behind for another call. stackLeft, mergeEndings and removeOutliers
 * reshape a finished line by merging its buffers.
 */
package be.dradenia.telin.database.schema.diagram;

import be.dradenia.telin.database.schema.Key;
import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Signature;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// helper class for the operations on schema diagram lines
public class LineOperations {

    /**
     * Folds every buffer into the first, leaving one; a line of zero or one buffers is unchanged.
     */
    public static void stackLeft(Line line) {
        while (line.size() > 1) {
            line.get(0).addAll(line.get(1));
            line.remove(1);
        }
    }

    /**
     * Moves the last buffer into the first, e.g. [A],[B],[C] becomes [A,C],[B].
     */
    public static void mergeEndings(Line line) {
        if (line.size() > 1) {
            line.get(0).addAll(line.get(line.size() - 1));
            line.remove(line.size() - 1);
        }
    }

    /**
     * The line must be non-empty; a one-signature end buffer joins its neighbour, e.g.
     * [X],[A,B],[Y] becomes [A,B,X,Y].
     */
    public static void removeOutliers(Line line) {
        if (line.get(0).size() == 1 && line.size() >= 2) {
            line.get(1).addAll(line.get(0));
            line.remove(0);
        }

        if (line.get(line.size() - 1).size() == 1 && line.size() >= 2) {
            line.get(line.size() - 2).addAll(line.get(line.size() - 1));
            line.remove(line.size() - 1);
        }
    }

    /**
     * Mutates the passed list, so it must be modifiable; null or empty input yields an empty Line.
     */
    public static Line createLine(List<Signature> signatures) {

        Line rightLine = new Line();
        Line leftLine = new Line();

        if (signatures != null && !signatures.isEmpty()) {
            Signature head = signatures.get(0);
            signatures.remove(head);

            List<Reference> headReferences = head.getReferences();

            Buffer leftBuffer = new Buffer();

            for (Reference headReference : headReferences) {

                // Self-references are skipped and a table referenced twice is buffered once.
                if (!headReference.getReferenced().getName().equals(head.getName())
                        && !leftBuffer.contains(headReference.getReferenced())) {
                    leftBuffer.add(headReference.getReferenced());
                    // Taken out of the pool so the right-side scan cannot place it again.
                    signatures.remove(headReference.getReferenced());
                }

            }

            if (!leftBuffer.isEmpty()) {

                sortBuffer(leftBuffer);

                rightLine.add(leftBuffer);

            }

            Buffer hBuffer = new Buffer();
            hBuffer.add(head);

            rightLine.add(hBuffer);

            Buffer rightBuffer = new Buffer();

            // Each removal shifts later elements down, so the index is stepped back to avoid
            // skipping one; one matching reference is enough, hence the break.
            for (int i = 0; i < signatures.size(); i++) {

                Signature sign = signatures.get(i);

                List<Reference> signReferences = sign.getReferences();

                for (int j = 0; j < signReferences.size(); j++) {

                    Reference ref = signReferences.get(j);

                    if (ref.getReferenced().getName().equals(head.getName())) {

                        rightBuffer.add(sign);
                        signatures.remove(sign);

                        --i;

                        break;

                    }

                }

            }

            if (!rightBuffer.isEmpty()) {
                sortBuffer(rightBuffer);
                rightLine.add(rightBuffer);
            }

            // The right side expands first, so a signature reachable from both sides lands on the
            // right.
            check(rightBuffer, rightLine, signatures);

            check(leftBuffer, leftLine, signatures);

            // leftLine grows head-outward; reversing it puts the farthest group first, e.g. left
            // levels [L2],[L3] become [L3],[L2] ahead of [L1],[H],[R1].
            Collections.reverse(leftLine);

        }

        leftLine.addAll(rightLine);

        return leftLine;

    }

    private static void sortBuffer(Buffer buffer) {

        // Single-attribute keys compare by lowercased attribute name, so {id} precedes {Name};
        // otherwise by key size, so {id} precedes {a,b}.
        Collections.sort(buffer, new Comparator<Signature>()

        {

            @Override
            public int compare(Signature o1, Signature o2) {

                // Null signatures or keys sort first and compare as equal among themselves, and
                // Collections.sort is stable, so they keep their relative order.
                boolean missing1 = o1 == null || o1.getPrimaryKey() == null;
                boolean missing2 = o2 == null || o2.getPrimaryKey() == null;
                if (missing1 || missing2) {
                    return Boolean.compare(missing2, missing1);
                }

                Key key1 = o1.getPrimaryKey();
                Key key2 = o2.getPrimaryKey();

                if (key1.size() == 1 && key2.size() == 1) {
                    String keyAttribute1 = key1.iterator().next();
                    String keyAttribute2 = key2.iterator().next();
                    return keyAttribute1.toLowerCase().compareTo(keyAttribute2.toLowerCase());
                } else {
                    return new Integer(key1.size()).compareTo(new Integer(key2.size()));
                }

            }

        }
        );
    }

    /**
     * Collects, for every signature in the buffer, the pool tables it references and the ones
     * referencing it into the next level, recursing until a level comes up empty.
     */
    private static void check(Buffer buffer, Line line, List<Signature> signatures) {

        Buffer next = new Buffer();

        for (int k = 0; k < buffer.size(); k++) {

            Signature bufferSign = buffer.get(k);

            List<Reference> references = bufferSign.getReferences();

            for (int i = 0; i < references.size(); i++) {

                Reference reference = references.get(i);

                // Matches by equals here, while the inbound scan below matches by name.
                if (signatures.contains(reference.getReferenced())) {

                    next.add(reference.getReferenced());

                    signatures.remove(reference.getReferenced());
                }

            }

            for (int i = 0; i < signatures.size(); i++) {

                Signature sign = signatures.get(i);

                List<Reference> signReferences = sign.getReferences();

                for (int j = 0; j < signReferences.size(); j++) {

                    Reference ref = signReferences.get(j);

                    if (ref.getReferenced().getName().equals(bufferSign.getName())) {

                        next.add(sign);

                        signatures.remove(sign);

                        --i;

                        break;

                    }

                }

            }

        }

        if (!next.isEmpty()) {

            line.add(next);

            check(next, line, signatures);

        }

    }

}
