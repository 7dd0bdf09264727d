/*
 * Example script extension that handles only myprintln. It writes all arguments to standard
 * output, joined without separators, so ("a", 1) prints "myprintln: a1", and returns null. Any
 * other name throws NotHandledException carrying that name.
 */
package dpdl.dpdlDpdlEngine.extensions;

import dpdl.dpdlDpdlEngine.scripting.ScriptBridgeBase;
import dpdl.dpdlDpdlEngine.scripting.NotHandledException;

import java.util.ArrayList;

public class MyTestDpdlExt extends ScriptBridgeBase {

    public final synchronized Object invokeFunction(String name, ArrayList args) throws NotHandledException {
        if (name.equals("myprintln")) {
         String out = "";
         for (int i = 0; i < args.size(); i++) {
            out += args.get(i);
         }
         System.out.println("myprintln: " + out);
         return null;
        }
        else{
            throw new NotHandledException(name);
        }
   }

}
