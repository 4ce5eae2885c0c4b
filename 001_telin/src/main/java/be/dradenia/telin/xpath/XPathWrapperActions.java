package be.dradenia.telin.xpath;

import be.dradenia.telin.operator.transformator.list.ListAligner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Top layer of the XPathWrapper stack. This class contains useful functions to apply on XPathWrappers.
 *
 */
public class XPathWrapperActions 
{
    /**
     * Calculates the row-extrapolation of the given list of XPathWrappers.
     * 
     * A row-extrapolation of two XPathWrappers is an XPathWrapper which contains a common element between the two
     * XPathWrappers.
     * E.g., <td>THIS</td> and <td>THAT</td> expands to <td>*</td>.
     * 
     * The wrappers in the listOfWrappers should not include their text-node, because modifying a text-node will result
     * in a nonsensical XPath (in fact, you cannot query for something that is not inside a markup tag).
     * 
     * This method can only be used to extract the extrapolation between rows (in tables!). On an XPath with the basic
     * structure .../table[3]/tr[3]/td[1], this method will yield a wrapper containing an element named "*" of the form
     * .../table[3]/Tr[*]/td[1].
     * 
     * @return An XPathWrapper containing the row-extrapolation of the given XPathWrappers
     */
    public static XPathWrapper rowExtrapolation(ArrayList<XPathWrapper> listOfWrappers)
    {
        // A null or empty list yields an empty wrapper rather than an error.
        if(listOfWrappers == null || listOfWrappers.isEmpty())
        {
            return new XPathWrapper();
        }
        else if(listOfWrappers.size() == 1)
        {
            // Rowextrpolation of a wrapper with itself: the wrapper itself
            return listOfWrappers.get(0);
        }
        
        ArrayList<ArrayList<String>> listOfNamePaths = new ArrayList<ArrayList<String>>();
        
        // Create matrix with indices
        
            for(XPathWrapper wrapper : listOfWrappers)
            {
                // Extract the nameFragment of both wrappers
                ArrayList<String> namePath = wrapper.toNamePath();
                listOfNamePaths.add(namePath);
            }
        // Align the name paths to have nice column/row(?) lengths
        
            
            ListAligner<String> namePathAligner = new ListAligner<String>();
            namePathAligner.setMode(1);
            // Positions inserted by the aligner hold the name wildcard; makeIndexMatrix relies on
            // this to skip them and give them a wildcard index.
            namePathAligner.setAlignSymbol(XPathWrapperItem.NAME_WILDCARD);
            // Don't do cross alignment --> this may destroy the structure of the XPathWrapper!!
                
            ArrayList<ArrayList<String>> listOfAlignedNamePaths = namePathAligner.transform(listOfNamePaths);
        
        // Determine which row has least number of columns --> smallest number of columns which are present in every row
            // determine size of the matrix: columns = shortest row
            
            int matrixColumns = Integer.MAX_VALUE;
            
            // The shortest aligned path sets the column count; columns beyond it in longer paths
            // are left out of the result.
            for(List<String> alignedPath : listOfAlignedNamePaths)
            {
                matrixColumns = Math.min(matrixColumns, alignedPath.size());
            }
        
        // For each column in the matrix, check if the nameString is the same for all rows, unite common columns
            List<String> commonNamePath = makeCommonNamePath(matrixColumns, listOfAlignedNamePaths);
        
        int[][] indexMatrix = makeIndexMatrix(matrixColumns, listOfWrappers, listOfAlignedNamePaths);  
               
        
        
        // For each column in the indexMatrix, for each row in the indexMatrix, check if indices are the same, determine common indices
            int[] commonIndexPath = makeCommonIndexPath(matrixColumns, indexMatrix);
                       
        
            
        XPathWrapper xPathWrapper = new XPathWrapper();
        // The result has one item per column. For example, table[3]/tr[1]/td[1] and
        // table[3]/tr[2]/td[1] give table[3]/tr[*]/td[1].
        for(int i = 0; i < commonIndexPath.length; i++)
        {
            XPathWrapperItem item = new XPathWrapperItem(commonNamePath.get(i), commonIndexPath[i]);
            xPathWrapper.addItem(item);
        }
                
        
        return xPathWrapper;
    }
    
    public static XPathWrapper columnExtrapolation(XPathWrapper basePathWrapper, XPathWrapper expandPathWrapper)
    {
        // The relative path is built by walking up from the end of the base path, so the base must
        // be rooted.
        if(!basePathWrapper.isFirstNodeIsRoot()) throw new RuntimeException("Base XPath must start at the root!");
        
        // Check that basePathWrapper contains at most one wildcard index
        boolean encounteredWildcard = false;
        // Allows at most one item with index -1; a second one throws.
        for(XPathWrapperItem xPathWrapperItem : basePathWrapper.getItems())
        {
            if(xPathWrapperItem.getIndex() == -1)
            {
                if(!encounteredWildcard)
                {
                    encounteredWildcard = true;
                }
                else
                {
                    throw new RuntimeException("Base XPath can't contain wildcard indexes (must be absolute)!");
                }
            }
        }
        
        
        // Ends as the position of the last leading item equal in both paths (same name and index),
        // or -1 when the first items already differ.
        int lowestCommonAncestorIndex = -1;
        
        for(int i = 0; i < Math.min(basePathWrapper.getItems().size(), expandPathWrapper.getItems().size()); i++)
        {
            if(basePathWrapper.getItems().get(i).equals(expandPathWrapper.getItems().get(i)))
            {
                lowestCommonAncestorIndex++;
            }
            else
            {
                // End of the common ancestor path has been reached
                break;
            }
        }
        
        XPathWrapper wrapper = new XPathWrapper();  
        // The result is relative to the node the base path selects.
        wrapper.setPathStart(XPathWrapper.START_AT_CURRENT_NODE);
        wrapper.setFirstNodeIsRoot(false);
        
        // Go up with the basePathWrapper to the lowest common ancestor
        for(int i = basePathWrapper.getItems().size()-1; i > lowestCommonAncestorIndex; i--)
        {
            // Each base item below the common ancestor becomes one step up. For example, base
            // html[1]/body[1]/div[2]/p[3] and expand html[1]/body[1]/div[4]/span[1] share two
            // items and give ../../div[4]/span[1].
            XPathWrapperItem item = basePathWrapper.getItems().get(i);
            
            // If the item's name is a wildcard, it will be on the top of the wrapper as a wildcard
                
            if(item.getItemName().equals(XPathWrapperItem.NAME_WILDCARD))
            {
                // A wildcard-named base item becomes * with a wildcard index instead of a parent
                // step.
                wrapper.addItem(new XPathWrapperItem(XPathWrapperItem.NAME_WILDCARD, XPathWrapperItem.INDEX_WILDCARD));
            }
            // For each item: up = ..
            else
            {
                wrapper.addItem(new XPathWrapperItem(XPathWrapperItem.PARENT_NODE, XPathWrapperItem.INDEX_WILDCARD));
            }
        }
        
        // Since we made the basePathWrapper upside down, we should undo this first:
        Collections.reverse(wrapper.getItems());

        
        // Go down with the expandPathWrapper from the lowest common ancestor
        for(int i = lowestCommonAncestorIndex+1; i < expandPathWrapper.getItems().size(); i++)
        {
            // Copy the item from the expandPathWrapper into the wrapper, push it onto the stack
            wrapper.addItem(new XPathWrapperItem(expandPathWrapper.getItems().get(i).getItemName(), expandPathWrapper.getItems().get(i).getIndex()));
        }
        
        
        
        // Both paths are equal: refer to the current node
        if(wrapper.getItems().isEmpty())
        {
            // Identical paths leave no steps, so the result is "." for the current node.
            wrapper.addItem(new XPathWrapperItem(XPathWrapperItem.CURRENT_NODE, XPathWrapperItem.INDEX_WILDCARD));
        }
        
        // Writes all three paths to standard output on every call.
        System.out.println("Base: " + basePathWrapper.format());
        System.out.println("Expand: " + expandPathWrapper.format());
        System.out.println("Relative: " + wrapper.format());
        
        return wrapper;
    }
    
    
    /**
     * Each aligned path must hold its wrapper's names in the same order, with inserted wildcards
     * between them. The pointer advances past those wildcards, so matrix columns follow the
     * aligned columns.
     */
    protected static int[][] makeIndexMatrix(int matrixColumns, ArrayList<XPathWrapper> listOfWrappers, ArrayList<ArrayList<String>> listOfAlignedNamePaths)
    {
        int[][] indexMatrix = new int[listOfAlignedNamePaths.size()][];
        
        for(int i = 0; i < listOfWrappers.size(); i++)
        {
            XPathWrapper wrapper = listOfWrappers.get(i);
            List<String> alignedNamePath = listOfAlignedNamePaths.get(i);
            indexMatrix[i] = new int[alignedNamePath.size()];
            
            int namePathPointer = 0;
            // for each row (alignedNamePath, xPathWrapper):
            // iterate over namePath, for each element, if element != *, put index in
            for(int j = 0; j < wrapper.getItems().size(); j++)
            {
                // A wildcard item of the wrapper itself takes its own aligned wildcard.
                while(alignedNamePath.get(namePathPointer).equals(XPathWrapperItem.NAME_WILDCARD)
                        && !wrapper.getItems().get(j).getItemName().equals(XPathWrapperItem.NAME_WILDCARD))
                {
                    indexMatrix[i][namePathPointer] = XPathWrapperItem.INDEX_WILDCARD; 
                    namePathPointer++;
                }
                
                indexMatrix[i][namePathPointer] = wrapper.getItems().get(j).getIndex();
                namePathPointer++;
            }
        }
        
        return indexMatrix;
    }
    
    /**
     * A column whose names differ across the paths becomes the wildcard; otherwise the single
     * shared name is used. Every path needs at least matrixColumns entries.
     */
    protected static List<String> makeCommonNamePath(int matrixColumns, ArrayList<ArrayList<String>> listOfAlignedNamePaths)
    {
        List<String> commonNamePath = new ArrayList<String>();
          
        for(int i = 0; i < matrixColumns; i++)
        {
            Set<String> positionNodeNames = new HashSet<String>();
            for(List<String> alignedPath : listOfAlignedNamePaths)
            {
                positionNodeNames.add(alignedPath.get(i));
            }
            
            if(positionNodeNames.size() > 1)
            {
                commonNamePath.add(XPathWrapperItem.NAME_WILDCARD);
            }
            else
            {
                for(String positionNodeName : positionNodeNames)
                {

                    commonNamePath.add(positionNodeName);  
                }
            }
        }
        return commonNamePath;
    }
    
    /**
     * A column whose indices differ becomes INDEX_WILDCARD; otherwise the value from the first row
     * is used. The matrix must have at least one row.
     */
    protected static int[] makeCommonIndexPath(int matrixColumns, int[][] matrix)
    {
        int[] commonIndexPath = new int[matrixColumns];
        
        for(int i = 0; i < matrixColumns; i++)
        {
            // check if indices are the same in this col
            Set<Integer> positionIndices = new HashSet<Integer>();
            for(int j = 0; j < matrix.length; j++)
            {
                positionIndices.add(matrix[j][i]);
            }
            
            if(positionIndices.size() > 1)
            {
                // ie. indices differ --> set common index to wildcard
                commonIndexPath[i] = XPathWrapperItem.INDEX_WILDCARD;
            }
            else
            {
                // indices are the same
                commonIndexPath[i] = matrix[0][i];
            }
        }
        
        return commonIndexPath;
    }
}
