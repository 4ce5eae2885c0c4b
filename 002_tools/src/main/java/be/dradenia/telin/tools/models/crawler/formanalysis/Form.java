/*
 * Models one HTML form found by the crawler: where it sits in the page, where and how it submits,
 * its inputs, and the options of its select and radio fields keyed by field name. The option maps
 * and the input list are filled from outside through the getters, which hand out the form's own
 * instances rather than copies. getStaticParamaterGenerators reduces all of this to one map of
 * URL-encoded name/value defaults. It takes the first option of each select or radio list and the
 * value of each named input.
 */
package be.dradenia.telin.tools.models.crawler.formanalysis;

import be.dradenia.telin.tools.utilities.Binding;
import be.dradenia.telin.xpath.XPathWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Form {

    private final ObservableList<FormInput> inputs = FXCollections.observableArrayList();
    private final XPathWrapper location;
    private final String actionURL;
    private final String method;

    /**
     * Each key is a field name and each list holds that field's options; only the second element
     * of the first option is read here.
     */
    private final Map<String, List<Binding<String, String>>> selectOptions;
    private final Map<String, List<Binding<String, String>>> radioOptions;

    public Form(XPathWrapper location, String actionURL, String method) {
        this.location = location;
        this.actionURL = actionURL;
        this.method = method;
        this.selectOptions = new HashMap<>();
        this.radioOptions = new HashMap<>();
    }

    public Map<String, List<Binding<String, String>>> getSelectOptions() {
        return selectOptions;
    }

    public Map<String, List<Binding<String, String>>> getRadioOptions() {
        return radioOptions;
    }

    public ObservableList<FormInput> getInputs() {
        return inputs;
    }

    /**
     * Builds a fresh list on each call, so it does not follow later changes to inputs. The match
     * is case-sensitive, so a type of "TEXT" is left out.
     */
    public ObservableList<FormInput> getTextInputs() {
        ObservableList<FormInput> textInputs = FXCollections.observableArrayList();
        for (FormInput formInput : inputs) {
            if (formInput.getType().equals("text")) {
                textInputs.add(formInput);
            }
        }
        return textInputs;
    }

    public XPathWrapper getLocation() {
        return location;
    }

    public String getActionURL() {
        return actionURL;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Fills the map in three passes: radio options, then select options, then plain inputs.
     * Because put replaces, a later pass wins when two sources share an encoded name. Names and
     * values are both URL-encoded, so a value "a b" is stored as "a+b". Every Java runtime must
     * support UTF-8, so the catch blocks only log.
     */
    public StaticFormParameterGenerator getStaticParamaterGenerators() {
        StaticFormParameterGenerator spgs = new StaticFormParameterGenerator();
        for (Map.Entry<String, List<Binding<String, String>>> entry : getRadioOptions().entrySet()) {
            try {
                // A field with no options contributes nothing; otherwise its first option is the
                // default.
                if (!entry.getValue().isEmpty()) {
                    String name = null;
                    if (entry.getKey() != null) {
                        name = URLEncoder.encode(entry.getKey(), "UTF-8");
                    }
                    String value = "";
                    if (entry.getValue().get(0).getSecond() != null) {
                        value = URLEncoder.encode(entry.getValue().get(0).getSecond(), "UTF-8");
                    }
                    // A null key leaves name null and the entry is dropped, while a null option
                    // value still yields an entry with an empty value.
                    if (name != null) {
                        spgs.put(name, value);
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(Form.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        for (Map.Entry<String, List<Binding<String, String>>> entry : getSelectOptions().entrySet()) {
            try {
                if (!entry.getValue().isEmpty()) {
                    String name = null;
                    if (entry.getKey() != null) {
                        name = URLEncoder.encode(entry.getKey(), "UTF-8");
                    }
                    String value = "";
                    if (entry.getValue().get(0).getSecond() != null) {
                        value = URLEncoder.encode(entry.getValue().get(0).getSecond(), "UTF-8");
                    }
                    if (name != null) {
                        spgs.put(name, value);
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(Form.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        for (FormInput formInput : inputs) {
            try {
                // Inputs without a name are skipped because a parameter needs a key; a null value
                // becomes the empty string.
                if (formInput.getName() != null && !formInput.getName().isEmpty()) {
                    String value = "";
                    if (formInput.getValue() != null) {
                        value = URLEncoder.encode(formInput.getValue(), "UTF-8");
                    }
                    spgs.put(URLEncoder.encode(formInput.getName(), "UTF-8"), value);
                }
            } catch (UnsupportedEncodingException ex) {
                Logger.getLogger(Form.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return spgs;
    }

    @Override
    public String toString() {
        return "Form{" + "inputs=" + inputs + '}';
    }

}
