package be.dradenia.telin.operator.transformator.list;

import be.dradenia.telin.operator.Transformator;
import be.dradenia.telin.operator.metrics.LevenshteinList;
import be.dradenia.telin.xmlbinding.IgnoreOnUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Transformator that iteratively compares and aligns lists using the Levenshtein
 * alignments. This Transformator has two modes that differ in the way the lists
 * are processed and aligned. The simple iterative mode picks the closest 2 lists
 * and uses these as starting (pivot) points, then checks, for each other string,
 * which one has the lowest Levenshtein distance (on average, if there are more
 * than 2) to the already processed strings, and uses that one as the next one to
 * align. The Optimized mode first calculates the distances between all the lists,
 * picks one list of the closest pair as starting point and orders the other lists
 * by their distance to it, from lowest to highest. It then aligns each new list
 * in that order to the already aligned lists.
 * 
 * @param <U> should (preferably) have a properly overwritten .equals() method.
 */
@IgnoreOnUpdate
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "ListAligner")
@XmlRootElement(name = "ListAligner")
public class ListAligner<U>  extends Transformator<ArrayList<ArrayList<U>>, ArrayList<ArrayList<U>>> {
    
    /**
     * Constant to set the alignment to simple iterative mode
     */
    public static final int SIMPLE_ITERATIVE = 1;
    
    /**
     * Constant to set the alignment to optimized iterative mode
     */
    public static final int OPTIMIZED_ITERATIVE = 2;
    
    /**
     * The mode this ListAligner will operate with, default is {@value #SIMPLE_ITERATIVE}
     */
    @XmlAttribute
    private int mode;
    
    /**
     * The U symbol that is used to fill in the gaps in aligned Lists.
     */
    @XmlAttribute
    private U alignSymbol;
        
    /**
     * Excluded from XML binding, so it is always the Levenshtein list metric created here.
     */
    @XmlTransient
    LevenshteinList metric = new LevenshteinList();
    
    /**
     * Default constructor, simply sets the mode to simple iterative
     */
    public ListAligner(){
        mode = SIMPLE_ITERATIVE;
    }

    /**
     * Aligns the given lists with the current mode
     * @param t
     * @return 
     */
    @Override
    public ArrayList<ArrayList<U>> transform(ArrayList<ArrayList<U>> t) {
        // Unknown modes, and an optimized run that throws, both end in the simple alignment after
        // the switch.
        switch (mode){
            case SIMPLE_ITERATIVE:
                return simpleIterativeStringAlignment(t);
            case OPTIMIZED_ITERATIVE:
                try {
                    return optimizedIterativeStringAlignment(t);
                } catch (Exception ex) {
                    // The failure is only logged, and the input is then aligned again in simple
                    // mode.
                    Logger.getLogger(ListAligner.class.getName()).log(Level.SEVERE, null, ex);
                }
        }
        return simpleIterativeStringAlignment(t);
    }
    
    /**
     * Get the current algorithmic mode this ListAligner will work with (for a list of options, see the constants)
     * @return 
     */
    public int getMode() {
        return mode;
    }

    /**
     * Set the mode that this ListAligner will work with (for a list of options, see the constants)
     * @param mode 
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
    
    public U getAlignSymbol() {
        return alignSymbol;
    }

    public void setAlignSymbol(U alignSymbol) {
        this.alignSymbol = alignSymbol;
    }

    /**
     * Calculate an iterative list alignment based on a pairwise Levenshtein
     * distance calculation. The closest two lists are aligned first, after
     * that the list with the lowest average distance to the already processed
     * lists is aligned next.
     * 
     * @param lists
     * @return 
     */
    public ArrayList<ArrayList<U>> simpleIterativeStringAlignment(ArrayList<ArrayList<U>> lists){
        // Fewer than two lists are returned as the same object, unaligned. Otherwise the result
        // holds new lists and the input lists are not modified.
        if (lists.size() < 2) {
            return lists;
        } else {
            List<SortableListWrapper<U>> unprocessed =  new ArrayList<SortableListWrapper<U>>();
            for(int i = 0; i < lists.size(); i++){
                unprocessed.add(new SortableListWrapper<U>(lists.get(i),i));
            }
            List<SortableListWrapper<U>> processed = new ArrayList<SortableListWrapper<U>>();
            
            List<SortableListWrapper<U>> aligned = new ArrayList<SortableListWrapper<U>>();
            
            //Pre-Sorting, find the 2 closest strings in the set, and use that as starting point (first sorted and second one aligned)
            int index1 = -1, index2 = -2, shortest = Integer.MAX_VALUE;
            for(int i = 0; i < unprocessed.size(); i++){
                for(int j = i + 1; j < unprocessed.size(); j++){
                    if(i != j){
                        int distance = (int) metric.distance(unprocessed.get(i).getList(),unprocessed.get(j).getList());
                        if(distance < shortest){
                            index1 = i;
                            index2 = j;
                            shortest = distance;
                        }
                    }
                }
            }
            
            // The larger index is removed first so that the smaller one still points at the same
            // list. processed.get(0) is therefore the list at the larger index.
            processed.add(unprocessed.remove(Math.max(index1, index2)));
            processed.add(unprocessed.remove(Math.min(index1, index2)));
            
            // subList(1, 2) is a one-element view holding the second list of the pair.
            aligned = alignListsByLesserEvil(processed.get(0), processed.subList(1, 2));
            
            while(unprocessed.size() > 0){
                int smallestAvgDistance = Integer.MAX_VALUE;
                int smallestIndex = -1;
                // With one list left there is nothing to compare, so the distance pass is skipped.
                if(unprocessed.size() == 1){
                    smallestIndex = 0;
                }else{
                    //todo de twee strings met de minimale gemiddelde afstand tot alle andere strings selecteren
                    for(int i = 0; i < unprocessed.size(); i++){
                        int avgDistance = 0;
                        // Distances are measured against the original gap-free lists, not their
                        // aligned forms.
                        for(SortableListWrapper<U> wrapper : processed){
                            avgDistance += metric.distance(unprocessed.get(i).getList(),wrapper.getList());
                        }
                        // Integer division truncates the average. For example, a total of 7 over 2
                        // processed lists gives 3, so close candidates can tie, and ties keep the
                        // earliest unprocessed list.
                        avgDistance = avgDistance / processed.size();
                        if(avgDistance < smallestAvgDistance){
                            smallestAvgDistance = avgDistance;
                            smallestIndex = i;
                        }
                    }
                }
                //smallestIndex is now the index of the most likely next string to align, so we align string smallestIndex to the already aligned strings
                SortableListWrapper<U> toProcess = unprocessed.remove(smallestIndex);
                processed.add(toProcess);
                aligned = alignListsByLesserEvil(toProcess, aligned);
            }
           
            //return the Strings in the original order
            Collections.sort(aligned);
            //Unwrap the List<SortableListWrapper<U>> to a simple ArrayList<ArrayList<U>>
            ArrayList<ArrayList<U>> unwrappedAligned = new ArrayList<ArrayList<U>>();
            for(SortableListWrapper<U> wrapper : aligned){
                unwrappedAligned.add(wrapper.getList());
            }
            return unwrappedAligned;
            
        }//strings.size() > 1
    
    }

    /**
     * Calculate an optimized iterative list alignment based on the pairwise 
     * Levenshtein distance of the given lists. The method first calculates the
     * distances between all possible list-pairs and then picks one of the two
     * closest ones to act as a starting point. The other lists are ordered by
     * their distance to it and iteratively aligned to the already aligned lists.
     * 
     * @param lists
     * @return
     * @throws Exception
     */
    public ArrayList<ArrayList<U>> optimizedIterativeStringAlignment(ArrayList<ArrayList<U>> lists) throws Exception{
        // Fewer than two lists are returned as the same object, unaligned.
        if (lists.size() < 2) {
            return lists;
        } else {
            List<SortableListWrapper<U>> unprocessed =  new ArrayList<SortableListWrapper<U>>();
            for(int i = 0; i < lists.size(); i++){
                unprocessed.add(new SortableListWrapper<U>(lists.get(i),i));
            }
            List<SortableListWrapper<U>> processed = new ArrayList<SortableListWrapper<U>>();
            
            List<SortableListWrapper<U>> aligned = new ArrayList<SortableListWrapper<U>>();
            
            // Keys are normalized pairs with the smaller index first, so each unordered pair is
            // stored once and iteration runs in (index1, index2) order.
            TreeMap<IndexPair,Integer> distances = new TreeMap<IndexPair,Integer>();
            
            //First calculate all the List-distances
            for(int i = 0; i < unprocessed.size(); i++){
                for(int j = i + 1; j < unprocessed.size(); j++){
                    if(i != j){
                        int distance = (int) metric.distance(unprocessed.get(i).getList(),unprocessed.get(j).getList());
                        IndexPair ip = new IndexPair(i,j);
                        distances.put(ip, distance);
                    } //no need to align lists with itself, that would be, well, corny
                }
            }
            
            //From them, find the pair with the lowest distance
            IndexPair closest = null;
            int closestDistance = Integer.MAX_VALUE;
            for(IndexPair ip : distances.keySet()){
                // Strict comparison keeps the first pair in key order on ties.
                if(distances.get(ip) < closestDistance){
                    closest = ip;
                    closestDistance = distances.get(ip);
                }
            }
            
            //we determined the first alignment by finding the closest pair, now we get the next closest ones for the other lists
            int starterIndex = closest.getIndex1();
            // The starter is the smaller index of the closest pair.
            List<SortableListWrapper<U>> sortedStrings = new ArrayList<SortableListWrapper<U>>();
            TreeMap<Integer,List<SortableListWrapper<U>>> tempSort = new TreeMap<Integer,List<SortableListWrapper<U>>>();
            // Bucket 0 holds the starter, so it comes first, and lists at distance 0 from it
            // follow in the same bucket. For example, distances (0,1)=3, (0,2)=1 and (1,2)=4 give
            // starter 0 and the order 0, 2, 1.
            tempSort.put(0,new ArrayList<SortableListWrapper<U>>());
            tempSort.get(0).add(unprocessed.get(starterIndex));
            for(IndexPair ip : distances.keySet()){
                if((ip.index1 == starterIndex) || (ip.index2 == starterIndex)){
                    if(!tempSort.containsKey(distances.get(ip))){
                        tempSort.put(distances.get(ip),new ArrayList<SortableListWrapper<U>>());
                    }
                    // getOtherIndex cannot throw here because the pair contains starterIndex. Its
                    // checked Exception is why this method declares throws Exception.
                    tempSort.get(distances.get(ip)).add(unprocessed.get(ip.getOtherIndex(starterIndex)));
                }
            }
            //now unprocessed.get(starterIndex) should be at the front cause of size 0, and every other one should follow from smallest to biggest then
            //todo everything after that should be alignment without checking
            unprocessed.clear();
            for(Integer i : tempSort.keySet()){
                List<SortableListWrapper<U>> l = tempSort.get(i);
                unprocessed.addAll(l);
            }
            // The second list is one at the smallest distance to the starter.
            processed.add(unprocessed.remove(0));
            processed.add(unprocessed.remove(0));
            aligned = alignListsByLesserEvil(processed.get(0), processed.subList(1, 2));
            
            while(unprocessed.size() > 0){
                // The remaining lists are aligned in ascending distance to the starter, with no
                // further distance checks.
                SortableListWrapper<U> toProcess = unprocessed.remove(0);
                processed.add(toProcess);
                aligned = alignListsByLesserEvil(toProcess, aligned);
            }
           
            //return the Strings in the original order
            Collections.sort(aligned);
            //Unwrap the List<SortableListWrapper<U>> to a simple ArrayList<ArrayList<U>>
            ArrayList<ArrayList<U>> unwrappedAligned = new ArrayList<ArrayList<U>>();
            for(SortableListWrapper<U> wrapper : aligned){
                unwrappedAligned.add(wrapper.getList());
            }
            return unwrappedAligned;
            
        }//strings.size() > 1
    
    }
    
    /**
     * Calculates the best possible alignment between the given 
     * SortableListWrappers by minimizing the distances between all of them.
     * 
     * @param unaligned the SortableListWrapper to be aligned against all existing wrappers
     * @param aligned the SortableListWrappers which are already aligned with each other
     * @return 
     */
    private List<SortableListWrapper<U>> alignListsByLesserEvil(SortableListWrapper<U> unaligned, List<SortableListWrapper<U>> aligned){
        int lowestIndex = -1;
        double lowestAvgCost = Double.MAX_VALUE;
        ArrayList<SortableListWrapper<U>> optimallyAlignedStrings = new ArrayList<SortableListWrapper<U>>();
        
        // Each already aligned list is tried in turn as the partner for the new list, and the
        // others are carried along as co-aligned lists.
        for(int i = 0; i < aligned.size(); i++){
            //align unaligned with the i'th aligned list, co-aligning all other aligned lists,
            //then pick the alignment that gives the lowest average distance from the unaligned list's alignment to all other lists
            
            List<SortableListWrapper<U>> coAligned = new ArrayList<SortableListWrapper<U>>();
            
            for(int j = 0; j < aligned.size(); j++){
                if(j != i){
                    // These are new wrappers around the same lists, because alignLists empties and
                    // refills coAligned.
                    coAligned.add(new SortableListWrapper<U>(aligned.get(j).getList(),aligned.get(j).getIndex()));
                }
            }
            int[][] d = metric.computeDistanceMatrix(unaligned.getList(), aligned.get(i).getList());
            List<SortableListWrapper<U>> alignedWrappedLists = alignLists(unaligned, aligned.get(i), d, coAligned);
            //okay, unaligned and aligned are now aligned, together with everything that already happened, now to check costs
            double currentCost = metric.distance(alignedWrappedLists.get(0).getList(), alignedWrappedLists.get(1).getList());
            for(SortableListWrapper<U> s : coAligned){
                currentCost += metric.distance(alignedWrappedLists.get(0).getList(), s.getList());
            }
            // The cost is the mean distance from the new list's aligned form to all others. For
            // example, distances 2, 4 and 3 give 3.0.
            currentCost = currentCost / (coAligned.size() + 1);
            
            // Strict comparison keeps the earliest partner on a tie. The stored order is new list,
            // partner, then the rest, not input order, so callers sort by index at the end.
            if(currentCost < lowestAvgCost){
                optimallyAlignedStrings.clear();
                optimallyAlignedStrings.add(alignedWrappedLists.get(0));
                optimallyAlignedStrings.add(alignedWrappedLists.get(1)); //0 = unaligned, 1 = aligned
                optimallyAlignedStrings.addAll(coAligned);
                lowestAvgCost = currentCost;
                lowestIndex = i;
            }
        }
        
        // Empty when aligned is empty.
        return optimallyAlignedStrings;
    }
    
    /**
     * A simple wrapper for Lists that preserves their original order and can
     * be sorted accordingly.
     */
    private class SortableListWrapper<U> implements Comparable<SortableListWrapper<U>> {

        private ArrayList<U> list;
        /**
         * The position of the list in the input, used to restore input order.
         */
        private Integer index;

        public SortableListWrapper(ArrayList<U> list, Integer index) {
            this.list = list;
            this.index = index;
        }

        public ArrayList<U> getList() {
            return list;
        }

        public void setList(ArrayList<U> list) {
            this.list = list;
        }

        public Integer getIndex() {
            return index;
        }

        public void setIndex(Integer index) {
            this.index = index;
        }

        @Override
        public int compareTo(SortableListWrapper<U> o) {
            // Sorts by original input position. A null index throws NullPointerException.
            return this.index.compareTo(o.getIndex());
        }
    }
    
    private class IndexPair implements Comparable<IndexPair>{
        
        private int index1,index2;
        
        public IndexPair(int index1, int index2){
            // Orders the two indices so that (i, j) and (j, i) build the same key.
            if(index1 < index2){
                this.index1 = index1;
                this.index2 = index2;
            }else{
                this.index1 = index2;
                this.index2 = index1;
            }
        }

        @Override
        public String toString() {
            return "(" + index1 + ";" + index2 + ")";
        }
        
        public int getIndex1() {
            return index1;
        }

        public int getIndex2() {
            return index2;
        }
        
        public int getOtherIndex(int index) throws Exception{
            if(index1 == index){
                return index2;
            }else if(index2 == index){
                return index1;
            }else{
                // Reached only for an index that is in neither position.
                throw new Exception("Given index not found in indexpair, could not give the other one as a result");
            }
        }
        
        @Override
        public int compareTo(IndexPair other) {
            // Lexicographic order on (index1, index2).
            if(index1 < other.index1){
                return -1;
            }else if(index1 > other.index1){
                return 1;
            }else{
                if(index2 < other.index2){
                    return -1;
                }else if(index2 > other.index2){
                    return 1;
                }else{
                    return 0;
                }
            }
        }
        
    }
    
    /**
     * Aligns the two given SortableListWrappers and also aligns the additional 
     * List<SortableListWrapper> coAlign according to the aligning of the first 
     * two lists.
     * 
     * @param wrapper1
     * @param wrapper2
     * @param distanceMatrix the distance matrix between wrapper1 and wrapper2 (can be used to avoid recalculation if it's already there)
     * @param coAlign are aligned according to the first and second list's alignment
     * @return a List<SortableListWrapper> with the result and an index matching the original 
     */
    private List<SortableListWrapper<U>> alignLists(SortableListWrapper<U> wrapper1, SortableListWrapper<U> wrapper2, int[][] distanceMatrix, List<SortableListWrapper<U>> coAlign){    
        
        int i = wrapper1.getList().size();
        int j = wrapper2.getList().size();
        ArrayList<U> listBuffer1 = new ArrayList<U>();
        ArrayList<U> listBuffer2 = new ArrayList<U>();
        List<SortableListWrapper<U>> coAlignBuffers = new ArrayList<SortableListWrapper<U>>();
        if((coAlign != null) && (coAlign.size() > 0)){
            for(int k = 0; k < coAlign.size(); k++){
                coAlignBuffers.add(new SortableListWrapper<U>(new ArrayList<U>(), coAlign.get(k).getIndex())); // make a new co-aligned String for all co-aligning Strings       
            }
        }
        
        while (i != 0 || j != 0) {
            // The traceback runs from cell (size1, size2) back to (0,0), so the matrix must have
            // indices up to both list lengths. A diagonal step where the cost drops by one is a
            // substitution, and it is tried before the equal-cost match.
            if (i > 0 && j > 0 && ((distanceMatrix[i][j] - 1) == distanceMatrix[i - 1][j - 1])) {
                listBuffer1.add(wrapper1.getList().get(i - 1));
                listBuffer2.add(wrapper2.getList().get(j - 1));
                //Still coAligning
                for(int k = 0; k < coAlignBuffers.size(); k++){
                    // Co-aligned lists are indexed by j, so each must be exactly as long as
                    // wrapper2's list. They move in step with it and take its gaps.
                    coAlignBuffers.get(k).getList().add(coAlign.get(k).getList().get(j-1));
                }
                i--;
                j--;
            } else if (i > 0 && j > 0 && (distanceMatrix[i][j] == distanceMatrix[i - 1][j - 1]) && wrapper1.getList().get(i - 1).equals(wrapper2.getList().get(j - 1))) {
                //the elements have to be the same as well, otherwise (when strings
                //are incompatible) we get a problem when having to print.
                //When printing an incompatible string, s1 and s2 make a zigzag instead of
                //a straight line.
                listBuffer1.add(wrapper1.getList().get(i - 1));
                listBuffer2.add(wrapper2.getList().get(j - 1));
                //Still coAligning
                for(int k = 0; k < coAlignBuffers.size(); k++){
                    coAlignBuffers.get(k).getList().add(coAlign.get(k).getList().get(j-1));
                }
                i--;
                j--;
            } else if (i > 0 && ((distanceMatrix[i][j] - 1) == distanceMatrix[i - 1][j])) {
                // A deletion: the element from wrapper1 lines up with a gap in wrapper2 and in
                // every co-aligned list. If alignSymbol is null, the gaps are null elements.
                listBuffer1.add(wrapper1.getList().get(i - 1));
                listBuffer2.add(alignSymbol);
                //Add an align symbol to all co-aligning Strings
                for(int k = 0; k < coAlignBuffers.size(); k++){
                    coAlignBuffers.get(k).getList().add(alignSymbol);
                }
                i--;
            } else if (j > 0 && ((distanceMatrix[i][j] - 1) == distanceMatrix[i][j - 1])) {
                // An insertion: wrapper1 gets the gap, while wrapper2 and every co-aligned list
                // each give their element j-1.
                listBuffer2.add(wrapper2.getList().get(j - 1));
                listBuffer1.add(alignSymbol);
                //Still coAligning
                for(int k = 0; k < coAlignBuffers.size(); k++){
                    coAlignBuffers.get(k).getList().add(coAlign.get(k).getList().get(j-1));
                }
                j--;
            } else {
                // Reached only when no step fits the matrix, for example a matrix not computed for
                // these two lists. The exception aborts the whole alignment.
                System.err.println("Hello Bug");
                //This should not occur: for all i's and j's one of the
                //conditions above should be true.
                throw new RuntimeException("Should not occur");
            }
        }

        List<SortableListWrapper<U>> result = new ArrayList<SortableListWrapper<U>>();
        // Elements were collected from the end backwards, so each buffer is reversed to restore
        // front-to-back order.
        Collections.reverse(listBuffer1);
        Collections.reverse(listBuffer2);
        // Position 0 of the result is always wrapper1 and position 1 is wrapper2, each tagged with
        // its original input index.
        result.add(new SortableListWrapper<U>(listBuffer1,wrapper1.getIndex()));
        result.add(new SortableListWrapper<U>(listBuffer2,wrapper2.getIndex()));
        
        //coAlignBuffers now contains a sorted version of every co-aligned String, index matches with coAlign
        //put it in coAlign instead then return coAlign
        coAlign.clear();
        for(int k = 0; k < coAlignBuffers.size(); k++){
            Collections.reverse(coAlignBuffers.get(k).getList());
            coAlign.add(coAlignBuffers.get(k));
        }
        return result;
    
    }
    
}
