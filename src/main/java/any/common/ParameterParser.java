package any.common;

import com.ibm.jac.CollectorV2;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Checks the parameter values that the host handed a collector against the collector's
 * parameter rules.
 */
public class ParameterParser {
   private static final String BUNDLE = "com.ibm.jac.msg.CollectorMessages";

   private final CollectorV2 collector;

   public ParameterParser(CollectorV2 collector) {
      this.collector = collector;
   }

   /**
    * Returns each parameter's name mapped to a Vector of its values: text values as given,
    * true/false values as Boolean, and the default when no value is given.
    *
    * @throws CollectorException when a value breaks the parameter's rules
    */
   public Hashtable parseParameters(CollectorParameter[] parameters) throws CollectorException {
      Hashtable result = new Hashtable();
      for (int i = 0; i < parameters.length; i++) {
         CollectorParameter parameter = parameters[i];
         Vector given = (Vector) collector.getParameterValues().get(parameter.getName());
         Vector values = new Vector();
         if (given == null || given.isEmpty()) {
            if (parameter.getDefaultValue() != null) {
               values.addElement(parameter.getDefaultValue());
            }
         } else {
            for (int j = 0; j < given.size(); j++) {
               values.addElement(convert(parameter, (String) given.elementAt(j)));
            }
         }
         if (values.size() < parameter.getMinValues()) {
            throw new CollectorException("HCVHC0002E", BUNDLE, "The parameter {0} needs at least {1} values.",
                    new Object[] {parameter.getName(), Integer.valueOf(parameter.getMinValues())});
         }
         if (parameter.getMaxValues() > 0 && values.size() > parameter.getMaxValues()) {
            throw new CollectorException("HCVHC0003E", BUNDLE,
                    "The parameter {0} takes at most {1} values; the value {2} is one too many.",
                    new Object[] {parameter.getName(), Integer.valueOf(parameter.getMaxValues()),
                                  given.elementAt(parameter.getMaxValues())});
         }
         result.put(parameter.getName(), values);
      }
      return result;
   }

   private Object convert(CollectorParameter parameter, String value) throws CollectorException {
      if (parameter.getType() != CollectorParameter.BOOLEAN) {
         return value;
      }
      if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
         return Boolean.valueOf(value);
      }
      throw new CollectorException("HCVHC0001E", BUNDLE, "The value {1} is not valid for the parameter {0}.",
              new Object[] {parameter.getName(), value});
   }
}
