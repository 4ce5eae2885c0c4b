/*
 * Turns every form element with an action attribute below a DOM element into a Form model. Each
 * Form holds the form's XPath location, its action and method, its select options, its radio
 * groups and its other inputs. Descendant selects are grouped by name together with their options.
 * Inputs of type radio are grouped by name, and every other input becomes a FormInput. Forms
 * without an action are skipped.
 */
package be.dradenia.telin.tools.extraction.document;

import be.dradenia.telin.tools.models.crawler.formanalysis.Form;
import be.dradenia.telin.tools.models.crawler.formanalysis.FormInput;
import be.dradenia.telin.tools.utilities.Binding;
import be.dradenia.telin.xpath.XPathWrapperFactory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormExtractor extends Extractor {

    /**
     * getElementsByTagName searches all descendants of context but not context itself, so passing
     * a form element finds no form for it. If forms are nested, each one is returned, and a select
     * or input inside the inner form is counted for both forms. Returns an empty list when nothing
     * matches.
     */
    public static List<Form> getForms(Element context) throws XPathExpressionException {
        List<Form> forms = new ArrayList<Form>();

        NodeList matches = context.getElementsByTagName("form");

        if (matches.getLength() > 0) {
            for (int i = 0; i < matches.getLength(); i++) {
                Node formContext = matches.item(i);

                if (formContext instanceof Element) {
                    Element formElement = (Element) formContext;

                    if (formElement.hasAttribute("action")) {
                        Form f;
                        // Without a method attribute the form is recorded with method "get".
                        if (formElement.hasAttribute("method")) {
                            f = new Form(XPathWrapperFactory.createXPathWrapper(formContext), formElement.getAttribute("action"), formElement.getAttribute("method"));
                        }
                        else {
                            f = new Form(XPathWrapperFactory.createXPathWrapper(formContext), formElement.getAttribute("action"), "get");
                        }

                        NodeList matchingSelects = formElement.getElementsByTagName("select");

                        {
                            for (int k = 0; k < matchingSelects.getLength(); k++) {
                                Node selectNode = matchingSelects.item(k);

                                if (selectNode instanceof Element) {
                                    Element inputElement = (Element) selectNode;
                                    String selectName = inputElement.getAttribute("name");

                                    NodeList options = inputElement.getElementsByTagName("option");

                                    // Selects that share a name append to one list instead of
                                    // replacing it, so their options are merged under that name.
                                    // Selects without a name likewise share one key.
                                    if (!f.getSelectOptions().containsKey(selectName)) {
                                        f.getSelectOptions().put(selectName, new ArrayList<Binding<String, String>>());
                                    }
                                    List<Binding<String, String>> optionsList = f.getSelectOptions().get(selectName);

                                    for (int l = 0; l < options.getLength(); l++) {
                                        Node option = options.item(l);
                                        if (option instanceof Element) {
                                            Element optionElement = (Element) option;
                                            // Each option is stored as a binding of its id and
                                            // value attributes. Its visible text is not kept.
                                            optionsList.add(new Binding<String, String>(optionElement.getAttribute("id"), optionElement.getAttribute("value")));
                                        }
                                    }

                                }
                            }
                        }


                        NodeList matchingInputs = formElement.getElementsByTagName("input");

                        for (int j = 0; j < matchingInputs.getLength(); j++) {
                            Node inputNode = matchingInputs.item(j);

                            if (inputNode instanceof Element) {
                                Element inputElement = (Element) inputNode;

                                // The type is compared case-sensitively, so only a lowercase
                                // "radio" is grouped. Any other type, including an input with no
                                // type attribute, goes to getInputs.
                                if (inputElement.getAttribute("type").equals("radio")) {
                                    if (!f.getRadioOptions().containsKey(inputElement.getAttribute("name"))) {
                                        f.getRadioOptions().put(inputElement.getAttribute("name"), new ArrayList<Binding<String, String>>());
                                    }

                                    // Radio bindings hold the group name and the button's value. A
                                    // group of three buttons therefore gives a list of three
                                    // bindings that share the same first element.
                                    f.getRadioOptions().get(inputElement.getAttribute("name")).add(new Binding(inputElement.getAttribute("name"), inputElement.getAttribute("value")));

                                }
                                else {
                                    f.getInputs().add(new FormInput(inputElement.getAttribute("name"), inputElement.getAttribute("value"), inputElement.getAttribute("type")));
                                }
                            }
                        }

                        forms.add(f);

                    }
                }
            }
        }

        return forms;

    }

}
