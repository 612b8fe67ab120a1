/*
 * Stand-in for the collector host: creates the collector named by the first argument, hands it
 * the NAME=VALUE arguments that follow as parameter values, calls executeV2() and prints each
 * returned Message: its name on a line, then each row on a line, values separated by tabs.
 */
package com.ibm.jac;

import java.util.StringJoiner;
import java.util.Vector;

public class CollectorRunner {
   /** Hands the collector one NAME=VALUE parameter value, after the values it already has. */
   public static void handParameter(CollectorV2 collector, String nameValue) {
      int equals = nameValue.indexOf('=');
      String name = nameValue.substring(0, equals);
      Vector values = (Vector) collector.getParameterValues().get(name);
      if (values == null) {
         values = new Vector();
         collector.getParameterValues().put(name, values);
      }
      values.addElement(nameValue.substring(equals + 1));
   }

   public static void main(String[] args) throws Exception {
      if (args.length == 0) {
         System.err.println("usage: CollectorRunner COLLECTOR_CLASS [NAME=VALUE ...]");
         System.exit(2);
      }
      CollectorV2 collector = (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
      for (int i = 1; i < args.length; i++) {
         handParameter(collector, args[i]);
      }
      for (Message message : collector.executeV2()) {
         System.out.println(message.getName());
         for (Object row : message.getDataVector()) {
            StringJoiner line = new StringJoiner("\t");
            for (Object value : (Object[]) row) {
               line.add(value == null ? "" : value.toString());
            }
            System.out.println(line);
         }
      }
   }
}
