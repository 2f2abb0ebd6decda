/*
 * Reuses HelpDialog's dialog unchanged; only the title, the text and the show_registry_help key
 * that the negative button sets to false differ.
 */
package es.lanmeza.migrainesensor.frontend;

import es.lanmeza.migrainesensor.R;

/**
 * Help of the registry screen; stops showing once show_registry_help is stored as false.
 */
public class RegistryHelpDialog extends HelpDialog {
    public RegistryHelpDialog() {
        preference = "show_registry_help";
        title = R.string.registry_help_title;
        text = R.string.registry_help_text;
    }
}
