/*
 * Loads and stores crawler configurations, RSS feeds and items, saved queries and crawler schedule
 * settings in the config database, through one instance shared by the whole process. Reads mostly
 * go through a shared ComplexObjectFetcher: each read sets its SQL and fetches straight away.
 * Writes go through a separate JDBC connection, using ConnectionManager's insert and update
 * helpers. fetchConfigurations rebuilds whole configuration trees in stages: configurations, page
 * generators, then each configuration's records, attributes and links nested by parent key, and
 * finally the targets of the links. saveConfiguration mirrors it: inside one transaction it
 * deletes a configuration's detail rows and re-inserts page generators and the data-structure
 * tree. saveRssItems also writes in one transaction, and both switch the shared connection's
 * auto-commit off and back on.
 */
package be.dradenia.telin.tools.database;

import be.dradenia.telin.database.DBBinder;
import be.dradenia.telin.database.data.ComplexObjectFetcher;
import be.dradenia.telin.database.schema.Schematizer;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.database.sql.Query;
import be.dradenia.telin.datastructure.ComplexObject;
import be.dradenia.telin.tools.database.dbobjects.DatabaseObject;
import be.dradenia.telin.tools.database.managers.QueryManager;
import be.dradenia.telin.tools.extraction.attribute.ExtractorFactoryManager;
import be.dradenia.telin.tools.filters.Filter;
import be.dradenia.telin.tools.models.assets.rss.RssFeed;
import be.dradenia.telin.tools.models.assets.rss.RssItem;
import be.dradenia.telin.tools.models.crawler.Configuration;
import be.dradenia.telin.tools.models.crawler.formanalysis.FormInput;
import be.dradenia.telin.tools.models.crawler.formanalysis.FormParameterGenerator;
import be.dradenia.telin.tools.models.crawler.formanalysis.FormParameterGeneratorBinding;
import be.dradenia.telin.tools.models.crawler.formanalysis.QueryFormParameterGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.FormPageGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.PageGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.SimilarPageGenerator;
import be.dradenia.telin.tools.models.crawler.similarpages.StaticPageGenerator;
import be.dradenia.telin.tools.models.crawler.treeitems.AttributeItem;
import be.dradenia.telin.tools.models.crawler.treeitems.ConfigurationItem;
import be.dradenia.telin.tools.models.crawler.treeitems.KeyItem;
import be.dradenia.telin.tools.models.crawler.treeitems.LinkedItem;
import be.dradenia.telin.tools.models.crawler.treeitems.RecordItem;
import be.dradenia.telin.xpath.XPathWrapper;
import be.dradenia.telin.xpath.XPathWrapperItem;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import javax.xml.bind.JAXBException;

/**
 * Interface to 'config' database.
 *
 */
public class ConfigDBProxy {

    /**
     * Singleton pattern.
     */
    private static ConfigDBProxy sharedInstance;
    /**
     * Binder for the config connection; it feeds the shared fetcher and supplies the connection
     * info that fetchSchema passes to the Schematizer.
     */
    private final DBBinder configBinder;
    /**
     * Shared fetcher whose SQL is replaced before every read. fetch returns a materialised list,
     * so a loop over one result can reuse the fetcher for inner queries without disturbing the
     * list it iterates.
     */
    private final ComplexObjectFetcher configFetcher;
    /**
     * Connection used for every insert, update and delete and for the XPath reads.
     * saveConfiguration and saveRssItems toggle its auto-commit, so it carries transaction state
     * between those calls.
     */
    private final Connection configConnection;

    /**
     * Constructs the proxy.
     *
     * @throws SQLException
     */
    private ConfigDBProxy() throws SQLException {
        // The binder has to exist before the fetcher, because the fetcher is built from it.
        configBinder = ConnectionManager.getBinder(ConnectionManager.CONFIG_CONNECTION);
        this.configFetcher = new ComplexObjectFetcher(configBinder);
        // Automatic connection management is turned off before open() is called explicitly, so
        // this class decides when the fetcher's connection is open rather than leaving that to the
        // fetcher.
        this.configFetcher.setAutoManageConnection(false);
        this.configFetcher.open();
        // A second handle on the same named config connection, kept for plain JDBC statements and
        // the ConnectionManager write helpers.
        this.configConnection = ConnectionManager.getConnection(ConnectionManager.CONFIG_CONNECTION);
    }

    /**
     * Singleton pattern for proxy.
     *
     * @return
     */
    public static ConfigDBProxy sharedInstance() {
        // Created on the first call; every later call returns that same instance.
        if (sharedInstance == null) {
            try {
                sharedInstance = new ConfigDBProxy();
            } catch (SQLException ex) {
                // A failed construction is logged and the JVM exits with status 1, so callers
                // never get null back from this method.
                Logger.getLogger(ConfigDBProxy.class.getName()).log(Level.SEVERE, null, ex);
                System.exit(1);
            }
        }
        return sharedInstance;
    }
    
    /**
     * A new Schematizer is built on every call and given the config connection's info; nothing is
     * cached here, so each call reads the schema again.
     */
    public Map<String, Signature> fetchSchema() throws SQLException, MalformedURLException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        return new Schematizer().schematize(configBinder.getConnectionInfo());
    }

    /**
     * Updates the configuration for repeater with given type to given
     * frequency.
     *
     * @param type
     * @param freq
     * @throws SQLException
     */
    public void updateCrawlerConfiguration(int type, int freq) throws SQLException {
        // The frequency is bound as a parameter, while the int type is written into the SQL text.
        // If no crawler_config row has that type, nothing changes and no error is raised.
        // try-with-resources closes the statement.
        try (PreparedStatement ps = configConnection.prepareStatement("UPDATE crawler_config SET frequency = ? "
                + "WHERE type = " + type)) {
            ps.setInt(1, freq);
            ps.execute();
        }
        System.out.println("ConfigDBProxy::Updated crawler configuration for type: " + type);
    }

    /**
     * Updates the configuration for repeater with given type to given lastrun
     * and frequency.
     *
     * @param type
     * @param timestamp
     * @param freq
     * @throws SQLException
     */
    public void updateCrawlerConfiguration(int type, Calendar timestamp, int freq) throws SQLException {
        // Sets last_run and frequency together for the matching type. The timestamp is
        // dereferenced directly, so null throws NullPointerException here; the four-argument
        // overload accepts null instead.
        PreparedStatement ps = configConnection.prepareStatement("UPDATE crawler_config SET "
                + "last_run = ?, frequency = ? "
                + "WHERE type = " + type);

        // The Calendar is turned into a SQL Timestamp through its epoch milliseconds, so its time
        // zone only affects which instant is stored, not how it is encoded.
        ps.setTimestamp(1, new Timestamp(timestamp.getTimeInMillis()));
        ps.setInt(2, freq);
        ps.execute();
        System.out.println("ConfigDBProxy::Updated crawler configuration for type: " + type);
    }

    /**
     * Updates the configuration for repeater with given type to given lastrun
     * and frequency.
     *
     * @param type
     * @param timestamp
     * @param freq
     * @param dynamic
     * @throws SQLException
     */
    public void updateCrawlerConfiguration(int type, Calendar timestamp, int freq, boolean dynamic) throws SQLException {

        PreparedStatement ps = configConnection.prepareStatement("UPDATE crawler_config SET "
                + "last_run = ?, frequency = ?, dynamic = ? "
                + "WHERE type = " + type);

        // A null Calendar writes SQL NULL into last_run rather than failing. Frequency and dynamic
        // are always written.
        ps.setTimestamp(1, timestamp == null ? null : new Timestamp(timestamp.getTimeInMillis()));
        ps.setInt(2, freq);
        ps.setBoolean(3, dynamic);

        ps.execute();
        System.out.println("ConfigDBProxy::Updated crawler configuration for type: " + type);

    }

    /**
     * Fetches all queries and their foreign keys.
     *
     * @return
     */
    public ObservableMap<Long, Query> fetchQueries() {
        // An observable map, so JavaFX listeners can follow later changes. It is keyed by each
        // row's query_id.
        ObservableMap<Long, Query> queries = FXCollections.observableHashMap();

        // Reads every row of the query table, with no filtering on the visible column.
        this.configFetcher.setSql("select * from query");
        List<ComplexObject> objects = this.configFetcher.fetch();
        for (ComplexObject complexObject : objects) {
            Query q = new Query();
            // select and from are copied as they are. The optional clauses below are set only when
            // their column is non-null, so a NULL column leaves whatever default Query itself
            // holds.
            q.setSelect((String) complexObject.get("select"));
            q.setFrom((String) complexObject.get("from"));
            if (complexObject.get("where") != null) {
                q.setWhere((String) complexObject.get("where"));
            }
            if (complexObject.get("order") != null) {
                q.setOrder((String) complexObject.get("order"));
            }
            if (complexObject.get("group") != null) {
                q.setGroup((String) complexObject.get("group"));
            }
            if (complexObject.get("having") != null) {
                q.setHaving((String) complexObject.get("having"));
            }
            if (complexObject.get("limit") != null) {
                q.setLimit((String) complexObject.get("limit"));
            }
            // The key is unboxed as long, so the driver must return query_id as a Long; an Integer
            // would throw ClassCastException. A duplicate id would overwrite the earlier entry.
            queries.put((long) complexObject.get("query_id"), q);
        }
        return queries;
    }

    /**
     * Fetches values of type configuration, filterables, queries, records,
     * attributes, links, and XPaths in one go.
     *
     * @return
     * @throws java.sql.SQLException
     */
    public ObservableList<Configuration> fetchConfigurations() throws SQLException {
        /*
         * Step 1: fetch all configurations
         */

        this.configFetcher.setSql("SELECT * FROM configuration");
        // Step 1 result: every configuration row, keyed by id_c. The rest of the method looks
        // configurations up in this cache.
        List<ComplexObject> objects = this.configFetcher.fetch();
        Map<Long, Configuration> configCache = new HashMap<>();
        for (ComplexObject co : objects) {
            // The id and runnable casts unbox the column values, so a NULL in either column throws
            // NullPointerException.
            long id = (long) co.get("id_c");
            String name = (String) co.get("name");
            boolean runnable = (boolean) co.get("runnable");
            // For a duplicated id_c, only the first row is kept; later rows with the same id are
            // ignored.
            if (!configCache.containsKey(id)) {
                // The Configuration wraps a ConfigurationItem built from the name, which is where
                // its display name comes from; the primary key and runnable flag are set
                // afterwards.
                Configuration c = new Configuration(new ConfigurationItem(name));
                c.setPrimaryKey(id);
                c.setRunnable(runnable);
                configCache.put(id, c);
            }
        }

        /*
         * Step 2: prepare page generators.
         */
        this.configFetcher.setSql("select * from static_page_generator join page_generator on page_generator_id = page_generator_fk join configuration on configuration_fk = id_c");
        // The join on configuration_fk = id_c returns only generators whose configuration row
        // exists, so the configCache lookup below finds an entry loaded in step 1.
        objects = this.configFetcher.fetch();
        for (ComplexObject pg : objects) {
            String url = (String) pg.get("reference");
            long c_id = (long) pg.get("configuration_fk");
            // For a static generator the stored reference is used as its URL.
            StaticPageGenerator spg = new StaticPageGenerator(url);
            // Page generators are appended in a fixed order per configuration: all static
            // generators first, then similar-page generators, then form generators.
            configCache.get(c_id).getPageGenerators().add(spg);
        }
        this.configFetcher.setSql("select * from similar_page_generator join page_generator on page_generator_id = page_generator_fk join configuration on configuration_fk = id_c");
        objects = this.configFetcher.fetch();
        for (ComplexObject pg : objects) {
            String url = (String) pg.get("reference");
            long c_id = (long) pg.get("configuration_fk");
            // A NULL xpath_fk becomes -1. getXPath then finds no configuration_xpath row and
            // returns null, so the generator gets a null location.
            long xpathid = pg.get("xpath_fk") != null ? (long) pg.get("xpath_fk") : -1;
            SimilarPageGenerator spg = new SimilarPageGenerator(url, getXPath(xpathid));
            configCache.get(c_id).getPageGenerators().add(spg);
        }
        this.configFetcher.setSql("select * from form_page_generator join page_generator on page_generator_id = page_generator_fk join configuration on configuration_fk = id_c");
        objects = this.configFetcher.fetch();
        for (ComplexObject pg : objects) {
            // Unlike the other generator kinds, a form generator carries its own url and HTTP
            // method next to the shared reference column.
            String url = (String) pg.get("url");
            String method = (String) pg.get("method");
            String reference = (String) pg.get("reference");
            long c_id = (long) pg.get("configuration_fk");
            long xpathid = pg.get("xpath_fk") != null ? (long) pg.get("xpath_fk") : -1;
            XPathWrapper location = getXPath(xpathid);
            // The generator is created first and then filled with parameter generators and static
            // parameters before it is attached to its configuration.
            FormPageGenerator fpg = new FormPageGenerator(reference, location, url, method);
            long formPageGenId = (long) pg.get("form_page_generator_id");
            // A separate fetcher with its own binder reads the parameter generators, so the shared
            // configFetcher's SQL is left alone. The inner join with
            // query_form_parameter_generator returns only the query-driven parameter generators.
            ComplexObjectFetcher f = new ComplexObjectFetcher("select * from query_form_parameter_generator join form_parameter_generator on form_parameter_generator_id = form_parameter_generator_fk where form_page_generator_fk = " + formPageGenId, ConnectionManager.getBinder(ConnectionManager.CONFIG_CONNECTION));
            List<ComplexObject> o = f.fetch();
            for (ComplexObject co : o) {
                long formParamGenId = (long) co.get("form_parameter_generator_id");
                // The query comes from QueryManager by query_fk rather than from this class's
                // fetchQueries, and the name is set on the generator afterwards.
                QueryFormParameterGenerator qfpg = new QueryFormParameterGenerator(QueryManager.sharedInstance().getQueryForKey((long) co.get("query_fk")));
                qfpg.setName((String) co.get("name"));
                // One more fetcher per parameter generator loads its bindings, each pairing a data
                // value with a form input name.
                ComplexObjectFetcher _f = new ComplexObjectFetcher("select * from form_parameter_generator_binding where form_parameter_generator_fk = " + formParamGenId, ConnectionManager.getBinder(ConnectionManager.CONFIG_CONNECTION));
                List<ComplexObject> _o = _f.fetch();
                for (ComplexObject _co : _o) {
                    String data = (String) _co.get("data");
                    String input = (String) _co.get("form_input");
                    // Only the input name is stored in the database, so the FormInput is rebuilt
                    // with its two other arguments null.
                    qfpg.getBindings().add(new FormParameterGeneratorBinding(data, new FormInput(input, null, null)));
                }
                fpg.getParameterGenerators().add(qfpg);
            }
            // The same fetcher is reused once the query-generator rows have been consumed. It
            // joins static_form_parameter_generator to its placeholder form_parameter_generator
            // row, as written by savePageGeneratorsForConfiguration.
            f.setSql("select * from static_form_parameter_generator join form_parameter_generator on form_parameter_generator_fk = form_parameter_generator_id where form_page_generator_fk = " + formPageGenId);
            o = f.fetch();
            for (ComplexObject co : o) {
                // Static parameters go into a name-to-value map, so two rows with the same name
                // leave only the last value read.
                fpg.getStaticParameters().put((String) co.get("name"), (String) co.get("value"));
            }

            configCache.get(c_id).getPageGenerators().add(fpg);
        }

        /*
         * Step 3: fetch configuration attributes for each config and nest them
         * by parents.
         */
        Map<LinkedItem, Long> link_configuration = new HashMap<>();
        for (Configuration configuration : configCache.values()) {
            // Records of this configuration joined with their filterable row; each record carries
            // the id of its filterable, which its filters refer to.
            this.configFetcher.setSql("SELECT * FROM configuration_record r join filterable f on r.fk_filterable = f.filterable_id WHERE fk_id_c = " + configuration.getPrimaryKey() + " ORDER BY id_c_rec");
            objects = this.configFetcher.fetch();
            Map<Long, _Record> rCache = new HashMap<>();
            for (ComplexObject co : objects) {
                long id = (long) co.get("id_c_rec");
                String name = (String) co.get("name");
                // A NULL fk_parent becomes -1, which marks a record that sits directly under the
                // configuration's data structure.
                long parent = co.get("fk_parent") == null ? -1 : (long) co.get("fk_parent");
                long filterid = (long) co.get("filterable_id");

                // Rows are first kept as plain _Record values so that every RecordItem exists
                // before nesting starts; a parent may appear in the result before or after its
                // children.
                rCache.put(id, new _Record(parent, id, name, filterid));
            }
            //build the records with their filters, then nest them into the correct parent records
            Map<Long, RecordItem> recCache = new HashMap<>();
            // First pass: build each RecordItem and load its filters, keyed by the record id so
            // the second pass can find parents.
            for (Map.Entry<Long, _Record> entry : rCache.entrySet()) {
                RecordItem rec = new RecordItem();
                rec.setId(entry.getValue().getName());
                // The filterable id is stored on the record's filter composition; the filter query
                // below reads it back from there.
                rec.getFilterComposition().setPrimaryKey(entry.getValue().getFilterid());

                // One filter query per record; each filter row names a field, a saved query and
                // whether it is hard.
                this.configFetcher.setSql("select * from filter where filter.filterable_fk=" + rec.getFilterComposition().getPrimaryKey());
                ArrayList<ComplexObject> filters = this.configFetcher.fetch();
                for (ComplexObject complexObject : filters) {
                    Long q_id = (Long) complexObject.get("query_fk");
                    String field = (String) complexObject.get("field");
                    // The query object is resolved through QueryManager by key, and isHard is
                    // unboxed, so a NULL isHard throws NullPointerException.
                    rec.getFilterComposition().getFilters().add(new Filter(field, QueryManager.sharedInstance().getQueryForKey(q_id), (boolean) complexObject.get("isHard")));
                }

                recCache.put(entry.getKey(), rec);
            }
            // Second pass: attach each record to its parent record, or to the data structure when
            // the parent is -1. A parent id that is not among this configuration's records makes
            // the lookup return null and throws NullPointerException.
            for (Map.Entry<Long, _Record> entry : rCache.entrySet()) {
                if (entry.getValue().getP_id() != -1) {
                    recCache.get(entry.getValue().getP_id()).addRecord(recCache.get(entry.getKey()));
                } else {
                    configuration.getDataStructure().addRecord(recCache.get(entry.getKey()));
                }
            }

            // Attributes of this configuration. A non-null fk_parent places an attribute inside
            // the record with that id, using recCache from above.
            this.configFetcher.setSql("SELECT * FROM configuration_attribute WHERE fk_id_c = " + configuration.getPrimaryKey());
            objects = this.configFetcher.fetch();
            for (ComplexObject co : objects) {
                long parent = co.get("fk_parent") == null ? -1 : (long) co.get("fk_parent");
                String name = (String) co.get("name");
                boolean isExtrapolated = (boolean) co.get("extrapolated");
                // Unlike the page-generator XPath key, fk_id_xpath and fk_id_xpath_abs are unboxed
                // without a null check, so both columns must be filled.
                long xpathid = (long) co.get("fk_id_xpath");
                int type = (int) co.get("extractor_type");
                // Optional extractor settings default to -1 for numbers and an empty string for
                // text; only the extractor type that needs them reads them.
                int startIndex = co.get("extractor_startindex") == null ? -1 : (int) co.get("extractor_startindex");
                int endIndex = co.get("extractor_endindex") == null ? -1 : (int) co.get("extractor_endindex");
                String delimiter = co.get("extractor_delimiter") == null ? "" : (String) co.get("extractor_delimiter");
                long xpathabsid = (long) co.get("fk_id_xpath_abs");
                boolean key = (boolean) co.get("key");
                String destination = (String) co.get("destination");
                String regexPattern = co.get("extractor_regex_pattern") == null ? "" : (String) co.get("extractor_regex_pattern");
                int regexGroupToExtract = co.get("extractor_regex_group") == null ? -1 : (int) co.get("extractor_regex_group");
                String decimalSeparator = co.get("extractor_regex_decimal_separator") == null ? "" : (String) co.get("extractor_regex_decimal_separator");

                XPathWrapper xpath = getXPath(xpathid);
                XPathWrapper xpathabs = getXPath(xpathabsid);
                // The key column decides the class: a key attribute becomes a KeyItem, which the
                // nesting below passes to setKey.
                AttributeItem attr = key ? new KeyItem() : new AttributeItem();
                attr.setId(name);
                attr.setExtrapolated(isExtrapolated);
                attr.setAbsoluteLocation(xpathabs);
                attr.setLocation(xpath);
                // destination is stored as "table.column". For example, "person.name" gives table
                // "person" and column "name"; "a.b.c" gives "a" and "b". A value without a dot
                // throws ArrayIndexOutOfBoundsException on index 1.
                attr.setTable(destination.split("\\.")[0]);
                attr.setColumn(destination.split("\\.")[1]);

                // Maps the stored extractor code to an extractor: 3 uses the start and end
                // indices, 4 the delimiter, 8 the regex pattern, group and decimal separator.
                // Codes 6, 7 and any unknown code fall to the default text extractor.
                switch (type) {
                    case 1: //text
                        attr.setExtractor(ExtractorFactoryManager.createTextExtractor());
                        break;
                    case 2: //link
                        attr.setExtractor(ExtractorFactoryManager.createLinkExtractor());
                        break;
                    case 3: //text range
                        attr.setExtractor(ExtractorFactoryManager.createSubTextExtractor(startIndex, endIndex));
                        break;
                    case 4: //concatenation
                        attr.setExtractor(ExtractorFactoryManager.createMultiValueExtractor(delimiter));
                        break;
                    case 5: //image
                        attr.setExtractor(ExtractorFactoryManager.createImageSourceExtractor());
                        break;
                    case 8: //regex text
                        attr.setExtractor(ExtractorFactoryManager.createRegexTextExtractor(regexPattern, regexGroupToExtract, decimalSeparator));
                        break;
                    default: //text
                        attr.setExtractor(ExtractorFactoryManager.createTextExtractor());
                        break;
                }
                // A top-level attribute goes onto the data structure. A nested key replaces its
                // record's key, while other nested attributes are appended to the record.
                if (parent == -1) {
                    configuration.getDataStructure().addAttribute(attr);
                } else {
                    if (key) {
                        // The cast holds because key being true created a KeyItem above.
                        recCache.get(parent).setKey((KeyItem) attr);
                    } else {
                        recCache.get(parent).addAttribute(attr);
                    }
                }
            }

            // Links of this configuration, nested the same way as attributes; fk_id_lc holds the
            // id of the configuration the link leads to.
            this.configFetcher.setSql("SELECT * FROM configuration_link WHERE fk_id_c = " + configuration.getPrimaryKey());
            objects = this.configFetcher.fetch();
            for (ComplexObject co : objects) {
                long parent = co.get("fk_parent") == null ? -1 : (long) co.get("fk_parent");
                String name = (String) co.get("name");
                long xpathid = (long) co.get("fk_id_xpath");
                boolean isExtrapolated = (boolean) co.get("extrapolated");
                long id = (long) co.get("id_c_l");
                long linkedconfigid = (long) co.get("fk_id_lc");
                long xpathabsid = (long) co.get("fk_id_xpath_abs");
                // constraint is copied as read, so a NULL column gives the link a null constraint.
                String constraint = (String) co.get("constraint");

                XPathWrapper xpath = getXPath(xpathid);
                XPathWrapper xpathabs = getXPath(xpathabsid);

                LinkedItem link = new LinkedItem();
                link.setId(name);
                link.setExtrapolated(isExtrapolated);
                link.setAbsoluteLocation(xpathabs);
                link.setLocation(xpath);
                link.setConstraint(constraint);

                if (parent == -1) {
                    configuration.getDataStructure().addLink(link);
                } else {
                    recCache.get(parent).addLink(link);
                }
                // The target is only recorded here; it is resolved after the loop over all
                // configurations.
                link_configuration.put(link, linkedconfigid);
            }
        }
        //set all links to the linked configuration
        for (Map.Entry<LinkedItem, Long> entry : link_configuration.entrySet()) {
            // A target id with no entry in configCache leaves the link with a null configuration.
            entry.getKey().setConfiguration(configCache.get(entry.getValue()));
        }

        System.out.println("ConfigDBProxy::Fetched " + configCache.size() + " configurations.");

        // The cache values are copied into a list before wrapping, so the result is ordered only
        // by the sort below.
        ObservableList<Configuration> configurations = FXCollections.observableArrayList(new ArrayList(configCache.values()));
        // Sorted by name ignoring case: "alpha", "Beta", "gamma". There is no null handling here,
        // unlike fetchRssFeeds.
        FXCollections.sort(configurations, new Comparator<Configuration>() {
            @Override
            public int compare(Configuration o1, Configuration o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }

        });

        return configurations;
    }

    /**
     * Deletes the RSS feed.
     *
     * @param f
     * @throws SQLException
     */
    public void deleteRssFeed(RssFeed f) throws SQLException {
        // The feed key is written into the SQL as a quoted literal, and only the rss_feed row with
        // that id is targeted.
        PreparedStatement ps = configConnection.prepareStatement("DELETE FROM rss_feed WHERE id_rss_feed = '" + f.getPrimaryKey() + "'");
        ps.execute();
        System.out.println("ConfigDBProxy::Deleted RssFeed " + f.getName() + "!");
    }

    /**
     * Deletes the configuration.
     *
     * @param c
     * @throws SQLException
     */
    public void deleteConfiguration(Configuration c) throws SQLException {
        // Deletes the configuration row by id_c. Whether its detail rows go with it is left to the
        // database schema.
        PreparedStatement ps = configConnection.prepareStatement("DELETE FROM configuration WHERE id_c = " + c.getPrimaryKey());
        ps.execute();
        System.out.println("ConfigDBProxy::Deleted configuration " + c.getName() + "!");
    }

    /**
     * Fetches the XPathWrapper object referenced by FK xpathid.
     *
     * @param xpathId
     * @return
     * @throws SQLException
     */
    private XPathWrapper getXPath(long xpathId) throws SQLException {
        // A bound, closed statement. Only the first matching row is used to build the wrapper.
        try (PreparedStatement ps = configConnection.prepareStatement("SELECT * FROM configuration_xpath WHERE xpathid = ? ORDER BY xpathid")) {
            ps.setLong(1, xpathId);
            try (ResultSet rs = ps.executeQuery()) {
                // No matching row, for example the -1 used for a missing foreign key, yields null
                // instead of a wrapper.
                if (rs.next()) {
                    XPathWrapper result = new XPathWrapper();
                    result.setPathStart(rs.getInt("pathstart"));
                    result.setFirstNodeIsRoot(rs.getBoolean("firstnodeisroot"));

                    // Items are read with a second statement while this result set is still open
                    // on the same connection.
                    ArrayList<XPathWrapperItem> items = getXPathWrapperItems(xpathId);
                    result.setItems(items);

                    return result;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Fetches all XPathWrapperItems by referenced by FK xpathid.
     *
     * @param xpathId
     * @return
     * @throws SQLException
     */
    private ArrayList<XPathWrapperItem> getXPathWrapperItems(long xpathId) throws SQLException {
        ArrayList<XPathWrapperItem> results = new ArrayList<>();
        // Items come back ordered by their own key, which gives the order in which insertXPath
        // wrote them when keys are assigned increasingly.
        try (PreparedStatement ps = configConnection.prepareStatement("SELECT * FROM configuration_xpathitem WHERE xpathid = ? ORDER BY xpathitemid")) {
            ps.setLong(1, xpathId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    XPathWrapperItem item = new XPathWrapperItem();
                    item.setItemName(rs.getString("itemname"));
                    item.setIndex(rs.getInt("index"));
                    results.add(item);
                }
            }
        }
        return results;
    }

    /**
     * Adds configuration with given name and sets its key.
     *
     * @param toSave
     * @throws SQLException
     */
    public void addConfiguration(Configuration toSave) throws SQLException {
        // TreeMap keeps the column names sorted before they are handed to the insert helper.
        SortedMap<String, Object> attributeValues = new TreeMap<>();
        attributeValues.put("name", toSave.getName());
        attributeValues.put("runnable", toSave.isRunnable());
        // The helper returns the generated key as a Comparable, and it is unboxed as long. It is
        // stored on the configuration because saveConfiguration and every detail row refer to it.
        long id = (long) ConnectionManager.insertSingleRecord(configConnection, "configuration", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));

        toSave.setPrimaryKey(id);
        System.out.println("ConfigDBProxy::Added configuration " + toSave.getName());
    }

    /**
     * Saves a query and returns its key in the config database.
     *
     * @param toSave Query to save.
     * @param visible Value stored in the query's visible column.
     * @return Key of the query in the config database.
     * @throws SQLException
     */
    public long saveQuery(Query toSave, boolean visible) throws SQLException {
        // All seven clauses are stored even when null. Every call inserts a new row; nothing is
        // updated or deduplicated.
        SortedMap<String, Object> attributeValues = new TreeMap<>();
        attributeValues.put("select", toSave.getSelect());
        attributeValues.put("from", toSave.getFrom());
        attributeValues.put("where", toSave.getWhere());
        attributeValues.put("order", toSave.getOrder());
        attributeValues.put("group", toSave.getGroup());
        attributeValues.put("having", toSave.getHaving());
        attributeValues.put("limit", toSave.getLimit());
        // Queries saved for filters and form parameter generators pass false here; fetchQueries
        // reads rows regardless of this flag.
        attributeValues.put("visible", visible);
        long id = (long) ConnectionManager.insertSingleRecord(configConnection, "query", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
        return id;
    }

    /**
     * Saves data structure and pages to search. UPDATE mode: all aggregated
     * values are removed (configuration_* tables).
     *
     * @param toSave
     * @param delegate
     */
    public void saveConfiguration(Configuration toSave, AsynchronousDatabaseDelegate delegate) throws SQLException {
        // Deletion and re-insertion run in one transaction on the shared connection. If any step
        // throws, the transaction is rolled back, auto-commit is restored, and the exception
        // propagates.
        configConnection.setAutoCommit(false);
        // Order matters: old detail rows are removed first, so the re-inserted records,
        // attributes, links and XPaths do not mix with the previous ones.
        try {
            delegate.updateMessage("Cleaning up...");
            // Removes this configuration's page generators, records, attributes, links, XPaths and
            // XPath items. It runs inside the transaction, so a later failure restores them on
            // rollback.
            deleteConfigurationDetails(toSave);

            delegate.updateMessage("Saving configuration details...");
            SortedMap<String, Object> attributeValues = new TreeMap<>();
            attributeValues.put("name", toSave.getName());
            attributeValues.put("runnable", toSave.isRunnable());
            // Only name and runnable are written to the configuration row identified by id_c; the
            // primary key itself is not changed.
            ConnectionManager.updateSingleRecord(configConnection, "configuration", attributeValues, toSave, "id_c", ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));

            delegate.updateMessage("Saving page generators...");
            savePageGeneratorsForConfiguration(toSave);

            delegate.updateMessage("Saving data structure...");
            // The data-structure tree is walked recursively, and the delegate gets a message for
            // each record, attribute and link.
            saveDataStructureForConfiguration(toSave, delegate);

            delegate.updateMessage("Performing commit...");
            configConnection.commit();
        } catch (SQLException | RuntimeException ex) {
            configConnection.rollback();
            throw ex;
        } finally {
            configConnection.setAutoCommit(true);
        }

        // Reached only after a successful commit; on failure the exception propagates and the
        // delegate's finished() is not called.
        delegate.updateMessage("Done!");
        System.out.println("ConfigDBProxy::Saved " + toSave.getName() + " (relevant pages and data structure)");

        delegate.finished();
    }

    /**
     * Delete all details that exist for configuration.
     *
     * @param config
     * @throws SQLException
     */
    private void deleteConfigurationDetails(Configuration config) throws SQLException {
        // Each delete targets rows whose configuration column equals the key, which the key's
        // string form is written into.
        executeStatement("DELETE FROM page_generator WHERE configuration_fk = " + config.getPrimaryKey());
        executeStatement("DELETE FROM configuration_record WHERE fk_id_c = " + config.getPrimaryKey());
        executeStatement("DELETE FROM configuration_attribute WHERE fk_id_c = " + config.getPrimaryKey());
        executeStatement("DELETE FROM configuration_link WHERE fk_id_c = " + config.getPrimaryKey());
        executeStatement("DELETE FROM configuration_xpath WHERE fk_id_c = " + config.getPrimaryKey());
        executeStatement("DELETE FROM configuration_xpathitem WHERE fk_id_c = " + config.getPrimaryKey());
    }

    /**
     * Runs one SQL string on the shared connection and closes the statement, inside whatever
     * transaction is currently open.
     */
    private void executeStatement(String sql) throws SQLException {
        try (PreparedStatement ps = configConnection.prepareStatement(sql)) {
            ps.execute();
        }
    }

    /**
     * Saves the page generators for given configuration. Does NOT delete old
     * ones.
     *
     * @param config
     * @throws SQLException
     */
    private void savePageGeneratorsForConfiguration(Configuration config) throws SQLException {
        // Each generator first gets a base page_generator row; its generated key then links the
        // row for its concrete kind.
        for (PageGenerator pageGenerator : config.getPageGenerators()) {
            SortedMap<String, Object> attributeValues = new TreeMap<>();
            attributeValues.put("reference", pageGenerator.getReference());
            attributeValues.put("configuration_fk", config.getPrimaryKey());
            long pg_id = (long) ConnectionManager.insertSingleRecord(configConnection, "page_generator", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
            // A generator that is none of the three checked kinds is saved with only its base row
            // and is not loaded back by fetchConfigurations.
            if (pageGenerator instanceof StaticPageGenerator) {
                StaticPageGenerator spg = (StaticPageGenerator) pageGenerator;
                attributeValues.clear();
                attributeValues.put("page_generator_fk", pg_id);
                ConnectionManager.insertSingleRecord(configConnection, "static_page_generator", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
            } else if (pageGenerator instanceof SimilarPageGenerator) {
                SimilarPageGenerator spg = (SimilarPageGenerator) pageGenerator;

                // The location is stored as a new XPath row tagged with the configuration key, so
                // deleteConfigurationDetails removes it on the next save.
                long xpathid = insertXPath(spg.location(), config.getPrimaryKey());

                attributeValues.clear();
                attributeValues.put("page_generator_fk", pg_id);
                attributeValues.put("xpath_fk", xpathid);
                ConnectionManager.insertSingleRecord(configConnection, "similar_page_generator", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
            } else if (pageGenerator instanceof FormPageGenerator) {
                FormPageGenerator fbpg = (FormPageGenerator) pageGenerator;

                long xpathid = insertXPath(fbpg.location(), config.getPrimaryKey());
                attributeValues.clear();
                attributeValues.put("page_generator_fk", pg_id);
                attributeValues.put("xpath_fk", xpathid);
                attributeValues.put("method", fbpg.getMethod());
                attributeValues.put("url", fbpg.getUrl());
                long fpg_id = (long) ConnectionManager.insertSingleRecord(configConnection, "form_page_generator", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
                // Every parameter generator gets a form_parameter_generator row, then its
                // bindings, and, for query-driven ones, a newly saved query and a linking row.
                for (FormParameterGenerator pg : fbpg.getParameterGenerators()) {
                    SortedMap<String, Object> pga = new TreeMap<>();
                    pga.put("name", pg.getName());
                    pga.put("form_page_generator_fk", fpg_id);
                    long id = (long) ConnectionManager.insertSingleRecord(configConnection, "form_parameter_generator", pga, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));

                    for (FormParameterGeneratorBinding b : pg.getBindings()) {
                        SortedMap<String, Object> ba = new TreeMap<>();
                        // Only the form input's name is stored with the binding, which is why
                        // fetchConfigurations rebuilds FormInput from the name alone.
                        ba.put("form_input", b.getSecond().getName());
                        ba.put("data", b.getFirst());
                        ba.put("form_parameter_generator_fk", id);
                        ConnectionManager.insertSingleRecord(configConnection, "form_parameter_generator_binding", ba, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
                    }
                    if (pg instanceof QueryFormParameterGenerator) {
                        QueryFormParameterGenerator qpg = (QueryFormParameterGenerator) pg;

                        // The generator's query is always saved as a new, invisible query row, and
                        // that new key is what the link row stores.
                        long qid = saveQuery(qpg.getQuery(), false);
                        SortedMap<String, Object> qpga = new TreeMap<>();
                        qpga.put("form_parameter_generator_fk", id);
                        qpga.put("query_fk", qid);
                        ConnectionManager.insertSingleRecord(configConnection, "query_form_parameter_generator", qpga, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
                    }
                }
                // Each static parameter needs a form_parameter_generator key first, so a
                // placeholder row named "<temp_unnamed>" is inserted. The static row then holds
                // the real name and value, and fetchConfigurations joins through this placeholder.
                for (Map.Entry<String, String> staticParameter : fbpg.getStaticParameters().entrySet()) {

                    SortedMap<String, Object> spa = new TreeMap<>();
                    spa.put("name", "<temp_unnamed>");
                    spa.put("form_page_generator_fk", fpg_id);
                    long id = (long) ConnectionManager.insertSingleRecord(configConnection, "form_parameter_generator", spa, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
                    spa.clear();
                    spa.put("name", staticParameter.getKey());
                    spa.put("value", staticParameter.getValue());
                    spa.put("form_parameter_generator_fk", id);
                    ConnectionManager.insertSingleRecord(configConnection, "static_form_parameter_generator", spa, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
                }
            }

        }
        // Counts the generators in the configuration, including any that only got a base row.
        System.out.println("ConfigDBProxy::Inserted " + config.getPageGenerators().size() + " generators!");
    }

    /**
     * Saves data structure for configuration. Should only be performed after
     * function {@link #deleteConfigurationDetails(Configuration)} has been
     * executed.
     *
     * @param config
     * @param delegate
     * @throws SQLException
     */
    private void saveDataStructureForConfiguration(Configuration config, AsynchronousDatabaseDelegate delegate) throws SQLException {
        // Top-level items pass -1 as parent, so their rows get no fk_parent. Each attribute and
        // link has two XPaths stored before its own row.
        for (RecordItem recordTreeItem : config.getDataStructure().getRecords()) {
            insertRecord(recordTreeItem, config, -1, delegate);
        }
        for (AttributeItem attributeTreeItem : config.getDataStructure().getAttributes()) {
            long id = insertXPath(attributeTreeItem.getLocation(), config.getPrimaryKey());
            long absid = insertXPath(attributeTreeItem.getAbsoluteLocation(), config.getPrimaryKey());
            insertAttribute(attributeTreeItem, config, -1, id, absid, delegate);
        }
        for (LinkedItem linkedTreeItem : config.getDataStructure().getLinks()) {
            long id = insertXPath(linkedTreeItem.getLocation(), config.getPrimaryKey());
            long absid = insertXPath(linkedTreeItem.getAbsoluteLocation(), config.getPrimaryKey());
            insertLink(linkedTreeItem, config, -1, id, absid, delegate);
        }
    }

    /**
     * Stores given data in configuration_record table.
     *
     * @param toInsert
     * @param config
     * @param parent_id
     * @param delegate
     * @return
     * @throws SQLException
     */
    private long insertRecord(RecordItem toInsert, Configuration config, long parent_id, AsynchronousDatabaseDelegate delegate) throws SQLException {
        // Records are saved depth-first: the record row, its filters, its key, attributes, links,
        // then child records with this record's id as parent.
        delegate.updateMessage("Saving record " + toInsert.getId());

        SortedMap<String, Object> attributeValues = new TreeMap<>();
        // A filterable row is inserted with no column values only to get a key; the same map is
        // then filled for the record row.
        Comparable filterkey = ConnectionManager.insertSingleRecord(configConnection, "filterable", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));

        attributeValues.put("fk_id_c", config.getPrimaryKey());
        if (parent_id != -1) {
            attributeValues.put("fk_parent", parent_id);
        }
        attributeValues.put("fk_filterable", filterkey);
        attributeValues.put("name", toInsert.getId());

        long id = (long) ConnectionManager.insertSingleRecord(configConnection, "configuration_record", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));

        for (Filter filter : toInsert.getFilterComposition().getHardFilters()) {
            attributeValues.clear();
            attributeValues.clear();

            // Each hard filter stores a newly saved query with isHard true; soft filters below are
            // stored the same way with false.
            attributeValues.put("query_fk", saveQuery(filter.getQuery(), false));
            attributeValues.put("field", filter.getAttribute());
            attributeValues.put("isHard", true);
            attributeValues.put("filterable_fk", filterkey);

            ConnectionManager.insertSingleRecord(configConnection, "filter", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));

        }
        for (Filter filter : toInsert.getFilterComposition().getSoftFilters()) {

            attributeValues.clear();
            attributeValues.put("query_fk", saveQuery(filter.getQuery(), false));
            attributeValues.put("field", filter.getAttribute());
            attributeValues.put("isHard", false);
            attributeValues.put("filterable_fk", filterkey);

            ConnectionManager.insertSingleRecord(configConnection, "filter", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
        }
        // A record's key is saved like any attribute, with this record as parent; when loaded, its
        // key flag routes it back to setKey. A record without a key throws NullPointerException
        // here.
        long key_id = insertXPath(toInsert.getKey().getLocation(), config.getPrimaryKey());
        long key_absid = insertXPath(toInsert.getKey().getAbsoluteLocation(), config.getPrimaryKey());
        insertAttribute(toInsert.getKey(), config, id, key_id, key_absid, delegate);
        for (AttributeItem attributeTreeItem : toInsert.getAttributes()) {
            long _id = insertXPath(attributeTreeItem.getLocation(), config.getPrimaryKey());
            long absid = insertXPath(attributeTreeItem.getAbsoluteLocation(), config.getPrimaryKey());
            insertAttribute(attributeTreeItem, config, id, _id, absid, delegate);
        }
        for (LinkedItem linkedTreeItem : toInsert.getLinks()) {
            long _id = insertXPath(linkedTreeItem.getLocation(), config.getPrimaryKey());
            long absid = insertXPath(linkedTreeItem.getAbsoluteLocation(), config.getPrimaryKey());
            insertLink(linkedTreeItem, config, id, _id, absid, delegate);
        }
        // Recursion follows the nesting of records with no depth limit; each child points at this
        // record's new id.
        for (RecordItem recordTreeItem : toInsert.getRecords()) {
            insertRecord(recordTreeItem, config, id, delegate);
        }
        return id;
    }

    /**
     * Stores given data in configuration_attribute.
     *
     * @param toInsert
     * @param config
     * @param parent_id
     * @param xpath_id
     * @param xpath_abs_id
     * @param delegate
     * @return
     * @throws SQLException
     */
    private long insertAttribute(AttributeItem toInsert, Configuration config, long parent_id, long xpath_id, long xpath_abs_id, AsynchronousDatabaseDelegate delegate) throws SQLException {
        delegate.updateMessage("Saving attribute " + toInsert.getId());
        SortedMap<String, Object> attributeValues = new TreeMap<>();

        // With parent -1, fk_parent is left out and so becomes NULL in the row, which
        // fetchConfigurations turns back into -1.
        attributeValues.put("fk_id_c", config.getPrimaryKey());
        if (parent_id != -1) {
            attributeValues.put("fk_parent", parent_id);
        }
        attributeValues.put("fk_id_xpath", xpath_id);
        attributeValues.put("fk_id_xpath_abs", xpath_abs_id);
        attributeValues.put("name", toInsert.getId());
        attributeValues.put("extrapolated", toInsert.isExtrapolated());
        attributeValues.put("extractor_type", toInsert.getExtractorType());
        attributeValues.put("key", toInsert.isKey());
        // The destination's string form must have the "table.column" shape, because
        // fetchConfigurations splits it on the first dot.
        attributeValues.put("destination", toInsert.getDestination().toString());

        // The extractor adds its own columns, such as indices, delimiter or regex settings;
        // through putAll it can overwrite a value put earlier under the same name.
        attributeValues.putAll(toInsert.getExtractor().databaseFields());

        long id = (long) ConnectionManager.insertSingleRecord(configConnection, "configuration_attribute", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));

        return id;
    }

    /**
     * Stores given data in configuration_link.
     *
     * @param toInsert
     * @param config
     * @param parent_id
     * @param xpath_id
     * @param xpath_abs_id
     * @param delegate
     * @return
     * @throws SQLException
     */
    private long insertLink(LinkedItem toInsert, Configuration config, long parent_id, long xpath_id, long xpath_abs_id, AsynchronousDatabaseDelegate delegate) throws SQLException {
        delegate.updateMessage("Saving link " + toInsert.getId());

        SortedMap<String, Object> attributeValues = new TreeMap<>();

        attributeValues.put("fk_id_c", config.getPrimaryKey());
        if (parent_id != -1) {
            attributeValues.put("fk_parent", parent_id);
        }
        attributeValues.put("fk_id_xpath", xpath_id);
        attributeValues.put("fk_id_xpath_abs", xpath_abs_id);
        attributeValues.put("name", toInsert.getId());
        // The target configuration must already have its key, since its key is what the link row
        // stores and later loading resolves.
        attributeValues.put("fk_id_lc", toInsert.getConfiguration().getPrimaryKey());
        attributeValues.put("extrapolated", toInsert.isExtrapolated());
        attributeValues.put("constraint", toInsert.getConstraint());

        long id = (long) ConnectionManager.insertSingleRecord(configConnection, "configuration_link", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
        return id;
    }

    /**
     * Stores given XPathWrapper and returns its foreign key. XPathWrapperItems
     * that belongs to this XPathWrapper are stored as well.
     *
     * @param xpath
     * @param config_id
     * @return
     * @throws SQLException
     */
    private long insertXPath(XPathWrapper xpath, Comparable config_id) throws SQLException {
        // Every call inserts new rows, even for an XPath identical to one already stored. fk_id_c
        // on each row lets deleteConfigurationDetails remove them in bulk.
        SortedMap<String, Object> attributeValues = new TreeMap<>();
        attributeValues.put("pathstart", xpath.getPathStart());
        attributeValues.put("firstnodeisroot", xpath.isFirstNodeIsRoot());
        attributeValues.put("fk_id_c", config_id);
        long xpathId = (long) ConnectionManager.insertSingleRecord(configConnection, "configuration_xpath", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
        // Items are inserted in list order under the new xpath key, which getXPathWrapperItems
        // later reads back ordered by item key.
        for (XPathWrapperItem xitem : xpath.getItems()) {
            attributeValues.clear();
            attributeValues.put("xpathid", xpathId);
            attributeValues.put("itemname", xitem.getItemName());
            attributeValues.put("index", xitem.getIndex());
            attributeValues.put("fk_id_c", config_id);
            ConnectionManager.insertSingleRecord(configConnection, "configuration_xpathitem", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
        }

        return xpathId;
    }

    /**
     * Stores RSS feed and associated filterable.
     *
     * @param feed
     * @throws SQLException
     * @throws JAXBException
     */
    public void saveRssFeed(RssFeed feed) throws SQLException, JAXBException {
        // The feed's state decides the work: unmodified does nothing, deleted removes its
        // filterable row, added inserts, and modified updates and then replaces its filters.
        if (feed.getState() == DatabaseObject.State.UNMODIFIED) {
            System.out.println("Feed '" + feed.getName() + "' is unmodified.");
            return;
        }
        if (feed.getState() == DatabaseObject.State.DELETED) {
            // Deletion is keyed by the filter composition's filterable id, not by the feed's own
            // key.
            PreparedStatement ps = configConnection.prepareStatement("delete from filterable where filterable_id = " + feed.getFilterComposition().getPrimaryKey());
            ps.execute();
            System.out.println("ConfigDBProxy::Deleted RSS feed '" + feed.getName());
            return;
        }

        SortedMap<String, Object> attributeValues = new TreeMap<>();

        Comparable filterableKey = feed.getFilterComposition().getPrimaryKey();
        Comparable key = feed.getPrimaryKey();

        if (feed.getState() == DatabaseObject.State.ADDED) {
            // The filterable row is inserted first so its generated key can go into
            // rss_feed.fk_filterable; both new keys are written back to the feed.
            filterableKey = ConnectionManager.insertSingleRecord(configConnection, "filterable", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));

            attributeValues.put("url", feed.getUrl());
            attributeValues.put("name", feed.getName());
            attributeValues.put("description", feed.getDescription());
            attributeValues.put("fk_filterable", filterableKey);

            key = ConnectionManager.insertSingleRecord(configConnection, "rss_feed", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
            feed.setPrimaryKey(key);
            feed.getFilterComposition().setPrimaryKey(filterableKey);
        } else if (feed.getState() == DatabaseObject.State.MODIFIED) {
            attributeValues.clear();
            attributeValues.put("url", feed.getUrl());
            attributeValues.put("name", feed.getName());
            attributeValues.put("description", feed.getDescription());

            ConnectionManager.updateSingleRecord(configConnection, "rss_feed", attributeValues, feed, "id_rss_feed", ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));

            //delete all existing filters related to this set of filters
            PreparedStatement ps = configConnection.prepareStatement("delete from filter where filterable_fk = " + filterableKey);
            ps.execute();
        }

        // Filters are inserted for every state that reaches this point, each with a newly saved,
        // invisible query.
        for (Filter filter : feed.getFilterComposition().getFilters()) {
            attributeValues.clear();
            attributeValues.put("query_fk", saveQuery(filter.getQuery(), false));
            attributeValues.put("field", filter.getAttribute());
            attributeValues.put("isHard", filter.isHard());
            attributeValues.put("filterable_fk", filterableKey);

            ConnectionManager.insertSingleRecord(configConnection, "filter", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));

        }
        // Clears the feed's change state after writing.
        feed.resetState();

        System.out.println("ConfigDBProxy::" + (feed.getState() == DatabaseObject.State.ADDED ? "Inserted" : "Updated") + " RSS feed: " + feed);
    }

    /**
     * Fetches RssFeed items with their filterable and sorts them
     * alphabetically.
     *
     *
     * @return
     * @throws SQLException
     */
    public ObservableList<RssFeed> fetchRssFeeds() throws SQLException {
        // The join supplies filterable_id, which links the feed to its filters.
        this.configFetcher.setSql("SELECT * FROM rss_feed r JOIN filterable f on r.fk_filterable=f.filterable_id");
        List<ComplexObject> objects = this.configFetcher.fetch();
        List<RssFeed> feeds = new ArrayList<>();
        for (ComplexObject o : objects) {
            RssFeed rssFeed = RssFeed.loadFromDB((String) o.get("url"), (String) o.get("name"));
            rssFeed.setDescription(o.get("description") == null ? "" : (String) o.get("description"));
            rssFeed.setPrimaryKey((long) o.get("id_rss_feed"));
            rssFeed.setKeyName("id_rss_feed");
            rssFeed.getFilterComposition().setPrimaryKey((long) o.get("filterable_id"));

            // Loads every item row of the feed only to count them; the count is all that is kept.
            this.configFetcher.setSql("select * from rss_feed_item where rss_feed_fk=" + o.get("id_rss_feed"));
            ArrayList<ComplexObject> items = this.configFetcher.fetch();
            rssFeed.setItems(items.size());

            // Filters are rebuilt the same way as for records, with queries resolved through
            // QueryManager.
            this.configFetcher.setSql("select * from filter where filter.filterable_fk=" + o.get("filterable_id"));
            ArrayList<ComplexObject> filters = this.configFetcher.fetch();
            for (ComplexObject complexObject : filters) {
                Long q_id = (Long) complexObject.get("query_fk");
                String field = (String) complexObject.get("field");
                rssFeed.getFilterComposition().getFilters().add(new Filter(field, QueryManager.sharedInstance().getQueryForKey(q_id), (boolean) complexObject.get("isHard")));
            }
            feeds.add(rssFeed);
        }
        // Null names sort first, and the others compare by lowercase form: null, "alpha", "Beta".
        Collections.sort(feeds, new Comparator<RssFeed>() {
            @Override
            public int compare(RssFeed o1, RssFeed o2) {
                if (o1.getName() == null) {
                    return o2.getName() == null ? 0 : -1;
                }
                if (o2.getName() == null) {
                    return 1;
                }
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });

        return FXCollections.observableArrayList(feeds);
    }

    /**
     * Fetches all RSS items that still need review (needsReview = true).
     *
     * @return
     */
    public ObservableList<RssItem> fetchRssItems() {
        ObservableList<RssItem> list = FXCollections.observableArrayList();
        // Only items still flagged for review are returned, and each is rebuilt with its feed key,
        // flags and source.
        this.configFetcher.setSql("select * from rss_feed_item where ddcm_needs_review = true");
        List<ComplexObject> objects = this.configFetcher.fetch();
        for (ComplexObject o : objects) {
            long key = (long) o.get("id_rss_feed_item");
            // The feed key is passed as a Comparable, just as the column value comes back.
            RssItem item = new RssItem((Comparable) o.get("rss_feed_fk"));
            item.setPrimaryKey(key);
            item.setNeedsReview((boolean) o.get("ddcm_needs_review"));
            item.setRejected((boolean) o.get("ddcm_is_rejected"));
            item.setSource((String) o.get("ddcm_source"));
            list.add(item);
        }
        return list;
    }

    /**
     * Stores the given RSS items in the config database and sets their keys.
     *
     * @param toSave
     * @throws SQLException
     */
    public void saveRssItems(List<RssItem> toSave) throws SQLException {
        // All items are inserted in one transaction, and their generated keys are written back
        // into the objects. If an insert throws, the transaction is rolled back and auto-commit is restored.
        configConnection.setAutoCommit(false);
        try {
            //Write to database
            for (RssItem rssItem : toSave) {
                // A fresh map per item keeps earlier items' column values from leaking into later
                // inserts.
                SortedMap<String, Object> attributeValues = new TreeMap<>();

                attributeValues.put("ddcm_source_type", rssItem.getSourceType());
                attributeValues.put("ddcm_source", rssItem.getSource());
                attributeValues.put("ddcm_needs_review", rssItem.isNeedsReview());
                attributeValues.put("ddcm_is_rejected", rssItem.isRejected());
                attributeValues.put("rss_feed_fk", rssItem.getFeed_pk());

                long pk = (long) ConnectionManager.insertSingleRecord(configConnection, "rss_feed_item", attributeValues, ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
                // The key is written back as soon as its row is inserted. If a later insert fails,
                // items handled before it keep keys of rows the rollback removed.
                rssItem.setPrimaryKey(pk);
            }
            configConnection.commit();
        } catch (SQLException | RuntimeException ex) {
            configConnection.rollback();
            throw ex;
        } finally {
            configConnection.setAutoCommit(true);
        }

        // Reports the number of items passed in, after a successful commit.
        System.out.println("OutputDBProxy::Saved " + toSave.size() + " RSS items");
    }

    /**
     * Updates the review flag of the RSS item in the config database.
     *
     * @param rssItem
     * @throws SQLException
     */
    public void updateRssItem(RssItem rssItem) throws SQLException {
        // Only ddcm_needs_review is written; the rejected flag and source are left as stored. The
        // row is chosen by id_rss_feed_item.
        SortedMap<String, Object> attributeValues = new TreeMap<>();
        attributeValues.put("ddcm_needs_review", rssItem.isNeedsReview());
        ConnectionManager.updateSingleRecord(configConnection, "rss_feed_item", attributeValues, rssItem, "id_rss_feed_item", ConnectionManager.getVendor(ConnectionManager.CONFIG_CONNECTION));
    }

    /**
     * Plain snapshot of one configuration_record row: parent id (-1 for top level), record id,
     * name and filterable id, used to build and then nest RecordItems in two passes.
     */
    private static class _Record {

        private long p_id;
        private long id;
        private String name;
        private long filterid;

        public _Record(long p_id, long id, String name, long filterid) {
            this.p_id = p_id;
            this.id = id;
            this.name = name;
            this.filterid = filterid;
        }

        public long getFilterid() {
            return filterid;
        }

        public void setFilterid(long filterid) {
            this.filterid = filterid;
        }

        public long getP_id() {
            return p_id;
        }

        public void setP_id(int p_id) {
            this.p_id = p_id;
        }

        public long getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

}
