// Stand-in for the CWAC richedit library (com.commonsware.cwac.richedit), which no registry serves.
package com.commonsware.cwac.richedit;

/**
 * A colour choice that a RichEditText asks its ColorPicker to make. Its callers only pass it on.
 */
public interface ColorPickerOperation {
}
