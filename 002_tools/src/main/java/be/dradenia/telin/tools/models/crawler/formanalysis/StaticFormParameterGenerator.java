package be.dradenia.telin.tools.models.crawler.formanalysis;

import java.util.HashMap;

/**
 * Keys and values must already be URL-encoded, because they are joined into the query string as
 * they are.
 */
public class StaticFormParameterGenerator extends HashMap<String, String> {
    /* Contains the default values for a form generation process, encoded for url.
     * To generate a page: join the map using = and & and append to the page url.
     */
}
