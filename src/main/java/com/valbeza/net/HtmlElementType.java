package com.valbeza.net;

// The kinds of HTML element
public enum HtmlElementType {
        /**
         * Each piece of a parsed page is exactly one of these kinds.
         */
        Tag, Text, Comment
}
