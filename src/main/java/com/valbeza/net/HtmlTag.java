/*
 * Models an HTML tag as a name plus an optional list of HtmlAvPair attributes. getAvPair finds an
 * attribute by name, and toString writes the tag out with its attributes in list order.
 */
package com.valbeza.net;

public class HtmlTag {
        String name;
        /**
         * Null means the tag has no attributes. setHtmlAvPairs stores the list it is given, so
         * later changes made through that list show up here.
         */
        java.util.List attribs = null;

        public HtmlTag() {
                setName("");
        }


        public HtmlTag(String name, java.util.List attribs) {
                setName(name);
                setHtmlAvPairs(attribs);
        }

        public void setName(String newValue) {
                this.name = new String(newValue);
        }

        public String getName() {
                return name;
        }

        public boolean nameIs(String tryThis) {
                return name.equalsIgnoreCase(tryThis);
        }

        public void setHtmlAvPairs(java.util.List attribs) {
                this.attribs = attribs;
        }

        public java.util.List getHtmlAvPairs() {
                return attribs;
        }

        // Returns the first occurrence of an attribute/value pair with the given
        // name; names are compared case-insensitively.
        public HtmlAvPair getAvPair(String name) {
                HtmlAvPair result, pair;
                java.util.Iterator avPairs;
                boolean resultIsSet;

                result = null;
                // A null list or a null name returns null instead of throwing.
                if ((attribs != null) &&
                    (name != null)) {
                        avPairs = attribs.iterator();
                        resultIsSet = false;
                        // resultIsSet ends the loop at the first match. A list element that is not
                        // an HtmlAvPair throws ClassCastException on the cast.
                        while ((avPairs.hasNext()) &&
                               (!resultIsSet)) {
                                pair = (HtmlAvPair)avPairs.next();
                                if (pair.getName().equalsIgnoreCase(name)) {
                                        resultIsSet = true;
                                        result = pair;
                                }
                        }
                }

                return result;
        }

        public String toString() {
                StringBuffer tag;
                java.util.Iterator avPairs;
                HtmlAvPair pair;

                // Name a with pairs href="x" and a valueless target gives <a href="x" target>. A
                // null list gives <a>.
                tag = new StringBuffer("<");
                tag.append(name);
                if (attribs != null) {
                        avPairs = this.attribs.iterator();
                        while (avPairs.hasNext()) {
                                pair = (HtmlAvPair)avPairs.next();
                                tag.append(" ");
                                tag.append(pair.toString());
                        }
                }
                tag.append(">");

                return tag.toString();
        }

}
