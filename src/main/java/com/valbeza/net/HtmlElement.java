/*
 * Wraps one piece of an HTML document, a tag, a run of text or a comment, behind one type so mixed
 * pieces can be held and printed together. Each constructor sets the type that matches the object
 * it stores.
 */
package com.valbeza.net;

// An HTML element is any single bit of an HTML document
// Elements can be tags, text or comments
public class HtmlElement {
        HtmlElementType type;
        Object value;

        public HtmlElement(HtmlTag htmlTag) {
                this.type = HtmlElementType.Tag;
                this.value = htmlTag;
        }

        public HtmlElement(HtmlText htmlText) {
                this.type = HtmlElementType.Text;
                this.value = htmlText;
        }

        public HtmlElement(HtmlComment htmlComment) {
                this.type = HtmlElementType.Comment;
                this.value = htmlComment;
        }

        public HtmlElementType getType() {
                return this.type;
        }

        /**
         * Returns the wrapped object as Object. Callers cast it to HtmlTag, HtmlText or
         * HtmlComment according to getType.
         */
        public Object getValue() {
                return this.value;
        }

        /**
         * Passes the call on to the wrapped object's own toString, picked by type; any other type
         * yields an empty string.
         */
        public String toString() {
                String result;

                if (type == HtmlElementType.Tag) {
                        HtmlTag tag = (HtmlTag)value;
                        result = tag.toString();
                }
                else if (type == HtmlElementType.Text) {
                        HtmlText text = (HtmlText)value;
                        result = text.toString();
                }
                else if (type == HtmlElementType.Comment) {
                        HtmlComment comment = (HtmlComment)value;
                        result = comment.toString();
                }
                else {
                        result = "";
                }

                return result;
        }

}
