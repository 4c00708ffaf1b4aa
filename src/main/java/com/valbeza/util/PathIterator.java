/*
 * Splits a path string into its entries one at a time, using the platform path separator unless
 * another is set. setPath and the constructor find the first entry's end, and next() returns it
 * and then looks ahead for the next separator. Call setPathSeparator before setPath, since the
 * first end is computed with the separator in place then.
 */
package com.valbeza.util;

import java.io.File;
import java.util.Iterator;

public class PathIterator implements Iterator
{
   private String path;
   private String pathSeparator;
   private int start;
   private int end;

   public PathIterator()
   {
      pathSeparator = File.pathSeparator;
      start = end = 0;
   }

   public PathIterator(String thePath)
   {
      path = thePath;

      pathSeparator = File.pathSeparator;

      start = end = 0;

      end = path.indexOf(pathSeparator);
      if(end < 0) {   
         end = path.length();
      }
   }

   public void setPath(String thePath)
   {
      path = thePath;

      start = end = 0;

      end = path.indexOf(pathSeparator);
      if(end < 0) {   
         end = path.length();
      }
   }

   public void setPathSeparator(String s)
   {
      pathSeparator = s;
   }

   public boolean hasNext()
   {
      return start < path.length();
   }

   public Object next()
   {
      String next = path.substring(start,end);
      // E.g. "a::b" with ":" yields "a", "", "b". A trailing separator adds no empty entry, and an
      // empty path yields none.
      start = end + pathSeparator.length();
      if(start < path.length()) {
         end = path.indexOf(pathSeparator, start);
         if(end < 0) {   
            end = path.length();
         }
      }

      return next;
   } 

   public void remove() throws UnsupportedOperationException
   {
      // Not supported
   }

}
