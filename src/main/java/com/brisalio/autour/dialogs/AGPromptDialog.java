package com.brisalio.autour.dialogs;

import java.math.BigInteger;

/**
 * A dialog that asks for one line of text, with a hint and a done button.
 */
public class AGPromptDialog extends AGDialog {
    String hintLabel;
    String doneLabel;
    /** What has been entered so far. */
    String text = "";

    public AGPromptDialog(String title, String message) {
        super(title, message);
    }

    public void setHintLabel(String hintLabel) {
        this.hintLabel = hintLabel;
    }

    public void setDoneLabel(String doneLabel) {
        this.doneLabel = doneLabel;
    }

    /**
     * A prompt that takes digits only.
     */
    public static class Digits extends AGPromptDialog {
        public Digits(String title, String message) {
            super(title, message);
        }

        /**
         * @return The digits entered, as a number, or null when none were.
         */
        public Number getValue() {
            String digits = getDigits();
            return digits.isEmpty() ? null : new BigInteger(digits);
        }

        /**
         * @return The digits entered, leading zeros kept.
         */
        public String getDigits() {
            return text.replaceAll("[^0-9]", "");
        }
    }
}
