/*
 * Forwards AWT action events to the script engine: each event's action command string becomes the
 * single argument of a call to the script function actionPerformed.
 */
package dpdl.dpdlDpdlEngine.extensions;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlScriptEngine;
import dpdl.dpdlLogging.DpdlLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

public class ActionListenerInterface implements ActionListener {
    private DpdlScriptEngine engine = null;

    /**
     * The engine is looked up only once, here. If it is null at construction, every later event
     * just logs an error, even after the engine starts.
     */
    public ActionListenerInterface(){
        engine = DpdlEngine.DPDLAPI_getDpdlScripting();
    }

    public void actionPerformed(ActionEvent e){

        ArrayList args = new ArrayList();
        args.add(e.getActionCommand());
        if (engine != null){
            try
            {
                // Failures inside the script are swallowed without logging.
                engine.callFunction("actionPerformed",args);
            }
            catch(Exception ee){return;}
        }
        else  DpdlLogger.log("Error: Dpdl Scripting Engine instance is not initialized");
    }
}
