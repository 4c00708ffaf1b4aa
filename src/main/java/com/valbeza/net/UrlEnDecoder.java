package com.valbeza.net;

import com.valbeza.util.HexString;

import java.net.URLEncoder;
import java.util.StringTokenizer;

public class UrlEnDecoder {
    public static String encode(String s)
    {
        // Uses the platform default charset.
        return URLEncoder.encode(s);
    }

    /**
    Decodes a url encoded string: '+' becomes a space and each '%' is
    followed by a hex pair that is converted to its character.
    */
    public static String decode(String urlEncoded)
    {
        String urlDecoded = "";
        
        // Delimiters are returned as tokens so "%" and "+" can be told apart from text.
        StringTokenizer st = new StringTokenizer(urlEncoded, "%+", true);
        while (st.hasMoreTokens()) {
            String part = st.nextToken();
            
            if (part.equals("%")) {
                // we got a hex character triplet, like %20 for a space; text after the hex pair is kept as is
                String hexPair = st.nextToken();
                
                // For "%20abc" the token is "20abc", giving a space followed by "abc".
                urlDecoded += HexString.hexToCharString(hexPair) + hexPair.substring(2);
            }
            else if (part.equals("+")) {
                // we got a space character
                urlDecoded += " ";
            }
            else {
                // let the regular text pass through
                urlDecoded += part;
                }
            }
        
        return urlDecoded;
        }
    }
