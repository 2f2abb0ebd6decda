/*
 * Reuses HelpDialog's dialog and don't-show-again button, swapping in the about title, the about
 * text and the show_info key before onCreateDialog reads them.
 */
package es.lanmeza.migrainesensor.frontend;

import es.lanmeza.migrainesensor.R;

/**
 * About the app; stops showing on the registry once show_info is stored as false.
 */
public class InfoDialog extends HelpDialog {
    public InfoDialog() {
        preference = "show_info";
        title = R.string.info_title;
        text = R.string.info_text;
    }
}
