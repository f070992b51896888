/*
 * Mutable row model holding a label text and two flags, both false on construction. The list
 * adapter reads it when binding a row.
 */
package app.ui;

public class SelectableItem {

    private String text;
    /**
     * When true, the adapter shows DrawableRes.checkedDrawable at the right of the label.
     */
    private boolean highlighted;
    /**
     * Drives the row's checkbox state and its selected colours, and marks the single selected
     * entry.
     */
    private boolean checked;

    public SelectableItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
