/*
 * An immutable holder for one decoded text, set once in the constructor.
 */
package com.caltanix.sdk.zxing;

/**
 * A decoded barcode: its text.
 */
public class Result {
    private final String text;

    public Result(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
