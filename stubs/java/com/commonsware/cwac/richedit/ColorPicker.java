// Stand-in for the CWAC richedit library (com.commonsware.cwac.richedit), which no registry serves.
package com.commonsware.cwac.richedit;

/**
 * Picks a colour for a RichEditText in the application's own way.
 */
public interface ColorPicker {
    /**
     * @return true when the picker handles the operation, false to leave it to the editor
     */
    boolean pick(ColorPickerOperation operation);
}
