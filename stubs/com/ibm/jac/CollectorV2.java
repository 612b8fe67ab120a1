/*
 * Stand-in for the collector host framework: only the members that the project's collectors call.
 * The real host loads the collector, hands it its parameter values, calls executeV2() and stores
 * the tables; here CollectorRunner does that part.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public abstract class CollectorV2 {
   // Parameter values handed over by the host: parameter name to a Vector of String values.
   private final Hashtable parameterValues = new Hashtable();

   public abstract String[] getCompatibleOS();

   public abstract int getReleaseNumber();

   public abstract String getDescription();

   public abstract Vector getParameters();

   public abstract CollectorTable[] getTables();

   public abstract Message[] executeV2();

   public Hashtable getParameterValues() {
      return parameterValues;
   }

   // The host's tracing, written at debug level.
   protected void entry(Object caller, String method) {
      Logger.getLogger(caller.getClass()).debug("Entry: " + method);
   }

   protected void exit(Object caller, String method) {
      Logger.getLogger(caller.getClass()).debug("Exit: " + method);
   }

   protected void stackTrace(Throwable t, Object caller, String method) {
      Logger.getLogger(caller.getClass()).debug("Exception in " + method, t);
   }

   // The host's warning channel. The bundle names the host's message catalogue, which this
   // stand-in does not have, so the default text is used.
   protected void logMessage(String code, String bundle, String defaultText, Object[] args) {
      System.err.println(code + " " + MessageFormat.format(defaultText, args));
   }

   // The name, and each column's type (a java.sql.Types code) and size, describe the table to the
   // host's store, which this stand-in does not have.
   public static class CollectorTable {
      private final Vector columns = new Vector();

      public CollectorTable(String name) {
      }

      public void addColumn(Column column) {
         columns.addElement(column);
      }

      public Vector getColumns() {
         return columns;
      }

      public static class Column {
         private final String name;

         public Column(String name, int type, int size) {
            this.name = name;
         }

         public String getName() {
            return name;
         }
      }
   }
}
