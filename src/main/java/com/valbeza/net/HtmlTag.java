package com.valbeza.net;

public class HtmlTag {
        String name;
        /**
         * A list of HtmlAvPair; null means the tag has no attributes, and the list is held by
         * reference, not copied.
         */
        java.util.List attribs = null;

        public HtmlTag() {
                setName("");
        }


        public HtmlTag(String name, java.util.List attribs) {
                setName(name);
                setHtmlAvPairs(attribs);
        }

        /**
         * A null name throws here, because the String copy constructor rejects null.
         */
        public void setName(String newValue) {
                this.name = new String(newValue);
        }

        public String getName() {
                return name;
        }

        public boolean nameIs(String tryThis) {
                return name.equalsIgnoreCase(tryThis);
        }

        /**
         * Any element that is not an HtmlAvPair will cause a ClassCastException in getAvPair or
         * toString.
         */
        public void setHtmlAvPairs(java.util.List attribs) {
                this.attribs = attribs;
        }

        public java.util.List getHtmlAvPairs() {
                return attribs;
        }

        // Returns the first occurrence of an attribute/value pair with the given
        // name; names are compared case-insensitively.
        public HtmlAvPair getAvPair(String name) {
                HtmlAvPair result, help;
                java.util.Iterator avPairs;
                boolean resultIsSet;

                result = null;
                // A null name or an absent list returns null, as does no match.
                if ((attribs != null) &&
                    (name != null)) {
                        avPairs = attribs.iterator();
                        resultIsSet = false;
                        while ((avPairs.hasNext()) &&
                               (!resultIsSet)) {
                                help = (HtmlAvPair)avPairs.next();
                                if (help.getName().equalsIgnoreCase(name)) {
                                        resultIsSet = true;
                                        result = help;
                                }
                        }
                }

                return result;
        }

        /**
         * Yields "<name attr=value ...>"; an end tag needs its slash in the name, such as "/p".
         */
        public String toString() {
                StringBuffer name2;
                java.util.Iterator attribs2;
                HtmlAvPair attr2;
                String result;

                name2 = new StringBuffer("<");
                name2.append(name);
                if (attribs != null) {
                        attribs2 = this.attribs.iterator();
                        while (attribs2.hasNext()) {
                                attr2 = (HtmlAvPair)attribs2.next();
                                name2.append(" ");
                                name2.append(attr2.toString());
                        }
                }
                name2.append(">");
                result = name2.toString();

                return result;
        }

}
