/*
 * Gives scripts named lists, kept in one map from name to ArrayList and guarded by this object's
 * lock. setVariable builds a list by splitting a string on spaces and typing each token, and
 * getVariable joins a list back into text. callMethod and setProperty read and replace single
 * elements by index, and invokeFunction answers size and getObj queries. The lists live as long as
 * this object and are shared by all its callers.
 */
package dpdl.dpdlDpdlEngine.extensions;

import dpdl.dpdlDpdlEngine.scripting.DpdlObject;
import dpdl.dpdlDpdlEngine.scripting.ScriptBase;
import dpdl.dpdlDpdlEngine.scripting.ScriptBridgeBase;
import dpdl.dpdlDpdlEngine.scripting.NotHandledException;

import java.util.ArrayList;
import java.util.HashMap;

public class ArrayListExt extends ScriptBridgeBase {

   private HashMap lists = new HashMap();

   /**
    * Appends each element's string form followed by a space, so [3, 2.5] gives "3 2.5 " with a
    * trailing space. An unknown name gives a DpdlObject wrapping null instead of text.
    */
   public final synchronized Object getVariable(String name){
       ArrayList list = (ArrayList)lists.get(name);
       if (list == null){
        list = new ArrayList();

        if (true) return new DpdlObject(null); //no list stored under this name
       }
       String text= "";
       Object[] items = list.toArray();
       for (int i = 0; i < items.length; i++){
         text = text + items[i] + " ";
       }
       return new String(text);
   }

   /**
    * The index must be an Integer. An unknown name reads from a fresh empty list that is not
    * stored, so any index there throws IndexOutOfBoundsException.
    */
   public final synchronized  Object callMethod(String name,Object index){

      ArrayList list = (ArrayList)lists.get(name);
      if (list == null){
       list = new ArrayList();
      }
      return list.get(((Integer)index).intValue());
   }

   /**
    * Always replaces the whole list stored under name.
    */
   public final synchronized  void setVariable(String name, Object newObj){

        ArrayList list = (ArrayList)lists.get(name);
        list = new ArrayList();
        String[] items = new String[0];
        // Only a String is split; any other value yields no tokens and stores an empty list.
        // Splitting on a single space turns a double space into an empty token, which is stored as
        // an empty string.
        if (newObj instanceof String) items = ((String)newObj).split(" ");
            for (int i = 0; i < items.length; i++){
            boolean done = false;
           // Numeric tokens try int first and fall back to double: "42" becomes Integer 42, while
           // "2.5" and "99999999999" (too large for int) become Doubles.
           if (items[i].matches("-?\\d+(\\.\\d+)?")) { // match a number with optional '-' and decimal.
               try {
               int value = Integer.parseInt(items[i]);
               list.add(i, new Integer(value));
               done = true;
               } catch(Exception e){done = false;}
               if (!done){
               try {
               double value = Double.parseDouble(items[i]);
               list.add(i, new Double(value));
               done = true;
               } catch(Exception e){done = false;}
               }
           } else {
               // A token starting with 0x becomes a Byte only if it fits: "0x1F" gives 31, but
               // "0x80" (128) fails and is kept as text.
               if (items[i].startsWith("0x")){
               try {
               byte value = Byte.decode(items[i]).byteValue();
               list.add(i, new Byte(value));
               done = true;
               } catch(Exception e){done = false;}


           }
           }
            // Any token no branch converted is stored as its text at position i, so list order
            // follows token order.
            if (!done) list.add(i,items[i]);
            }
        lists.put(name, list);
   }


   /**
    * Replaces the element at index with newObj. When index equals the size, the failed remove is
    * ignored and the value is appended. The list is stored back afterwards, so an unknown name
    * creates a new one.
    */
   public final synchronized void setProperty(String name, Object indexObj, Object newObj){
        ArrayList list = (ArrayList)lists.get(name);
        if (list == null){
         list = new ArrayList();
        }

        int index = ((Integer)indexObj).intValue();
        try {
        list.remove(index);
        } catch(Exception e){}
        list.add(index,newObj);

        lists.put(name,list);
        }

       public final synchronized  Object invokeFunction(String name, ArrayList input) throws NotHandledException {
                String methodName = "";int index;
                // Only a name with a dot after its first character is split, e.g. "nums.size" into
                // list "nums" and method "size". The list must already exist for size.
                if ((index = name.indexOf('.')) > 0){
                    methodName = name.substring(index+1);
                       name = name.substring(0,index);
                    if (methodName.equals("size")){
                         ArrayList list = (ArrayList)lists.get(name);
                         return new Integer(list.size());
                    }
                    if (methodName.equals("getObj")){

                         ArrayList list = (ArrayList)lists.get(name);
                         return new DpdlObject(list);
                    }
                    return new String(ScriptBase.defaultBytes); //default
                }
                else
                if (name.equals("custom")){
                // The input is cloned before its first element is dropped, so the caller's list is
                // left as it was; an empty input throws IndexOutOfBoundsException.
                input = (ArrayList)input.clone();
                 input.remove(0);
                      return new String(ScriptBase.defaultBytes); //default
                }

       throw new NotHandledException();
       }



}
