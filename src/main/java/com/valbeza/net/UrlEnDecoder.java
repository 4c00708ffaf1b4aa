package com.valbeza.net;

import com.valbeza.util.HexString;

import java.io.ByteArrayOutputStream;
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
    followed by a hex pair that is converted to its byte. The bytes are read
    back as characters in the platform default charset that encode uses.
    */
    public static String decode(String urlEncoded)
    {
        ByteArrayOutputStream urlDecoded = new ByteArrayOutputStream();
        
        // Delimiters are returned as tokens so "%" and "+" can be told apart from text.
        StringTokenizer st = new StringTokenizer(urlEncoded, "%+", true);
        while (st.hasMoreTokens()) {
            String part = st.nextToken();
            
            if (part.equals("%")) {
                // we got a hex character triplet, like %20 for a space; text after the hex pair is kept as is
                String hexPair = st.nextToken();
                
                // For "%20abc" the token is "20abc", giving a space followed by "abc".
                urlDecoded.write(HexString.hexToByte(hexPair));
                part = hexPair.substring(2);
            }
            else if (part.equals("+")) {
                // we got a space character
                part = " ";
            }
            // let the regular text pass through
            byte[] text = part.getBytes();
            urlDecoded.write(text, 0, text.length);
            }
        
        return new String(urlDecoded.toByteArray());
        }
    }
