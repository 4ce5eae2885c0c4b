/*
 * Parameter generator whose objects come from running a database query over the output connection.
 * Its asset fields are the names in the bound generator's signature.
 */
package be.dradenia.telin.tools.models.crawler.formanalysis;

import be.dradenia.telin.database.data.QueryComplexObjectFetcher;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.tools.database.ConnectionManager;
import be.dradenia.telin.xpath.form.BindedParemeterGenerator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class QueryFormParameterGenerator extends FormParameterGenerator {

    private final Query query;
    private final BindedParemeterGenerator bpg;

    public QueryFormParameterGenerator(Query q) {
        this.query = q;
        // Built once, so every caller shares this one generator and its iteration position.
        bpg = new BindedParemeterGenerator(new QueryComplexObjectFetcher(query, ConnectionManager.getBinder(ConnectionManager.OUTPUT_CONNECTION)));
    }

    public Query getQuery() {
        return query;
    }

    @Override
    public BindedParemeterGenerator getBindedGenerator() {
        return bpg;
    }

    @Override
    public ObservableList<String> getAssetFields() {
        // Returns a new list on each call, holding the signature's keys.
        return FXCollections.observableArrayList(bpg.getSignature().keySet());
    }

    @Override
    public String getDisplayName() {
        return query.toString();
    }

}
