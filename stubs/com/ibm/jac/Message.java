/*
 * Stand-in for the collector host framework: a table, or an error, that a collector returns to
 * the host. The data vector holds one Object[] a row.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {
   private final String name;
   private final Vector dataVector = new Vector();

   public Message(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public Vector getDataVector() {
      return dataVector;
   }
}
