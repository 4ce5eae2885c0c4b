/*
 * Contract mapping a Schema to string-keyed lists of missing references.
 */
package be.dradenia.telin.database.schema;

import java.util.List;
import java.util.Map;

public interface ReferenceFinder
{
	Map<String, List<Reference>> findMissingReferences(Schema schema);
}
