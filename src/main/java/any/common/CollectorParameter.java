package any.common;

import com.ibm.jac.CollectorV2;

/**
 * The rules of one collector parameter, read by ParameterParser.
 */
public class CollectorParameter {
   /** Value type: each value is true or false, in any case. Any other type (10) takes text. */
   public static final int BOOLEAN = 11;

   private final String name;
   private final int minValues;
   private final int maxValues;
   private final int type;
   private final Object defaultValue;

   /**
    * @param name         the parameter's name, as the host hands it over
    * @param collector    the collector that owns the parameter
    * @param minValues    the fewest values; 0 makes the parameter optional
    * @param maxValues    the most values; 0 allows any number
    * @param type         10 for text, BOOLEAN for true or false
    * @param defaultValue the value that stands in when none is given
    */
   public CollectorParameter(String name, CollectorV2 collector, int minValues, int maxValues, int type,
                             Object defaultValue) {
      this.name = name;
      this.minValues = minValues;
      this.maxValues = maxValues;
      this.type = type;
      this.defaultValue = defaultValue;
   }

   public String getName() {
      return name;
   }

   public int getMinValues() {
      return minValues;
   }

   public int getMaxValues() {
      return maxValues;
   }

   public int getType() {
      return type;
   }

   public Object getDefaultValue() {
      return defaultValue;
   }
}
