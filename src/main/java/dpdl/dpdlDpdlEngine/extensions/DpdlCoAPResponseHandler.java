/*
 * Routes CoAP client callbacks into the script engine. A response's payload, decoded as text, is
 * passed to the script function onResponse, and a failed request sends a short status message to
 * onRequestFailure. The handler stores itself as its own DpdlObject value and keeps the CoapClient
 * it was built with.
 */
package dpdl.dpdlDpdlEngine.extensions;

import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlScriptEngine;
import dpdl.dpdlDpdlEngine.scripting.DpdlObject;
import dpdl.dpdlLogging.DpdlLogger;

import it.unipr.netsec.mjcoap.coap.client.CoapClient;
import it.unipr.netsec.mjcoap.coap.client.CoapResponseHandler;
import it.unipr.netsec.mjcoap.coap.message.CoapRequest;
import it.unipr.netsec.mjcoap.coap.message.CoapResponse;
import it.unipr.netsec.mjcoap.coap.server.CoapResource;

import java.util.ArrayList;

public class DpdlCoAPResponseHandler extends DpdlObject implements CoapResponseHandler{
    private DpdlScriptEngine engine = null;
    public CoapClient client = null;
    public DpdlCoAPResponseHandler(DpdlObject clientObject){
        // clientObject must wrap a CoapClient or this cast throws.
        client = (CoapClient)clientObject.getObject();
        // The engine is looked up only once. If it is null here, every callback only logs an
        // error.
        engine = DpdlEngine.DPDLAPI_getDpdlScripting();

        this.setObject(this, null);

        DpdlLogger.log("DpdlCoAPResponseHandler inited");
    }

    public void onResponse(CoapRequest request,  CoapResponse response){
            byte[] payload = response.getPayload();
            // Payload bytes are decoded with the platform default charset; exceptions from the
            // script call are swallowed.
            String payloadText = new String(payload);
           CoapResource.getContentFormat(response.getContentFormat());

            ArrayList args = new ArrayList();
            args.add(payloadText);
            if (engine != null){
            try
            {
                engine.callFunction("onResponse",args);
            }
            catch(Exception ee){}
        }
        else  DpdlLogger.log("Error: Dpdl Scripting Engine instance is not initialized");

        request.hasObserveRegister();

    }

    public void onRequestFailure(CoapRequest request){
        String info = null;
        // An observation that has ended is reported as "Observation finished" rather than "Request
        // failure", so the script can tell the two apart.
        if (request.hasObserveRegister()) {
           info = "Observation finished";
        } else {
           info = "Request failure";
        }
        ArrayList args = new ArrayList();
        args.add(info);
        if (engine != null){
            try
            {
                engine.callFunction("onRequestFailure",args);
            }
            catch(Exception ee){return;}
        }
        else  DpdlLogger.log("Error: Dpdl Scripting Engine instance is not initialized");

    }


}
