/*
 * Wraps the text of an HTML comment and writes it between "<!" and ">". The value "-- note --"
 * comes out as <!-- note -->.
 */
package com.valbeza.net;

public class HtmlComment {
        String value;

        public HtmlComment(String initValue) {
                value = new String(initValue);
        }

        public String toString() {
                StringBuffer comment;

                comment = new StringBuffer("<!");
                comment.append(value);
                comment.append(">");

                return comment.toString();
        }

}
