/*
 * Constructing a DefaultsLoader only reads DataStore.structureCount into a local variable.
 */
package dpdl.dpdlEncDec;

public final class DefaultsLoader {
   public DefaultsLoader(){
      int structureCount = DataStore.structureCount;
   }
}
