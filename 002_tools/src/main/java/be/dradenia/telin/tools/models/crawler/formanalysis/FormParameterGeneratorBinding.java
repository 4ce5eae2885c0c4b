/*
 * Pairs an asset field name with the form input that receives its value.
 */
package be.dradenia.telin.tools.models.crawler.formanalysis;

import be.dradenia.telin.tools.utilities.Binding;

public class FormParameterGeneratorBinding extends Binding<String, FormInput> {

    public FormParameterGeneratorBinding(String data, FormInput formInput) {
        super(data, formInput);
    }

}
