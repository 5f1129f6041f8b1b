package com.ixvero.android.ui.util;

/**
 * One row of a choice list: its text, an optional value or index, and whether it is selected.
 */
public class StandardListViewAdapterObject {

    private final String text;
    private String value;
    private int index = -1;
    private boolean selected;

    public StandardListViewAdapterObject(String text) {
        this.text = text;
    }

    public StandardListViewAdapterObject(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public StandardListViewAdapterObject(String text, int index) {
        this.text = text;
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
