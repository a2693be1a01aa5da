// Stand-in for the CWAC richedit library (com.commonsware.cwac.richedit), which no registry serves.
package com.commonsware.cwac.richedit;

/**
 * A formatting effect that a RichEditText applies to its selection.
 *
 * @param <T> the value the effect is set to (Boolean for the on/off styles)
 */
public abstract class Effect<T> {
    /**
     * @return whether the effect covers any of the editor's selection
     */
    abstract boolean existsInSelection(RichEditText editor);

    /**
     * Sets the effect over the editor's selection to value.
     */
    abstract void applyToSelection(RichEditText editor, T value);
}
