package com.valbeza.net;

// HTML Text is text that isn't part of a tag
public class HtmlText {
        /**
         * Printed exactly as stored, so any escaping must already be in the value.
         */
        String value;

        /**
         * A null value throws here, because the String copy constructor rejects null.
         */
        public HtmlText(String initValue) {
                value = new String(initValue);
        }

        public String toString() {
                return value;
        }

}
