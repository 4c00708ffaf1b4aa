/*
 * Holds one HTML attribute, a name with an optional value, and writes it back as markup text. A
 * null value means the attribute is written alone with no equals sign. The quoted flag chooses
 * whether the value is wrapped in double quotes.
 */
package com.valbeza.net;

public class HtmlAvPair  {
        String name;
        String value;
        boolean quoted;

        /**
         * Value stays null and quoted stays false, so toString returns an empty string.
         */
        public HtmlAvPair() {
                setName("");
        }

        public HtmlAvPair(String name, String value, boolean isQuoted) {
                setName(name);
                setValue(value);
                setQuoted(isQuoted);
        }

        public void setName(String newValue) {
                // A null argument throws NullPointerException here, so name is never null after
                // setName.
                this.name = new String(newValue);
        }

        public String getName() {
                return name;
        }

        public boolean nameIs(String tryThis) {
                // Case-insensitive, so nameIs("HREF") matches a name of "href".
                return name.equalsIgnoreCase(tryThis);
        }

        public void setValue(String newValue) {
                if (newValue != null) {
                        this.value = new String(newValue);
                }
                else {
                        this.value = null;
                }
        }

        public String getValue() {
                return value;
        }

        public void setQuoted(boolean isQuoted) {
                this.quoted = isQuoted;
        }

        public boolean getQuoted() {
                return quoted;
        }

        /**
         * Name href with value a.html gives href="a.html" when quoted and href=a.html when not;
         * with a null value it gives just href.
         */
        public String toString() {
                StringBuffer pair;

                pair = new StringBuffer(name);
                if (value != null) {
                        pair.append("=");
                        if (quoted) {
                                pair.append("\"");
                                pair.append(value);
                                pair.append("\"");
                        }
                        else {
                                pair.append(value);
                        }
                }
                return pair.toString();
        }

}
