package com.valbeza.net;

/**
 * Holds the text between "<!" and ">", so it should include any dashes itself.
 */
public class HtmlComment {
        String value;

        /**
         * A null value throws here, because the String copy constructor rejects null.
         */
        public HtmlComment(String initValue) {
                value = new String(initValue);
        }

        public String toString() {
                StringBuffer value2;
                String result;

                value2 = new StringBuffer("<!");
                value2.append(value);
                value2.append(">");
                result = value2.toString();

                return result;
        }

}
