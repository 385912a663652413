/*
 * Holds an id, a display value and an optional short value. The two-argument constructor leaves
 * shortValue null. toString returns the value, so list adapters show it as the label.
 */
package com.pelrero.omniid.omnitel;

public class Classificator {

   private int id;
   private String value;
   private String shortValue;

   public Classificator(int id, String shortValue, String  value) {
      this.id = id;
      this.shortValue = shortValue;
      this.value = value;
   }

   public Classificator(int id, String value) {
      this.id = id;
      this.value = value;
   }

   public String toString() {
      return this.value;
   }

   public int getId() {
      return id;
   }

   public String getShortValue() {
      return shortValue;
   }

   public String getValue() {
      return value;
   }
}
