package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

import javax.obex.Authenticator;
import javax.obex.PasswordAuthentication;

/**
 * Class implementing the authenticator interface. Used for obex
 * authentication.
 */
public final class ObexAuthenticator implements Authenticator
{
    /**
     * Called when the authentication is challenged.
     */
    public final PasswordAuthentication onAuthenticationChallenge(
        String realm, boolean isUserIdRequired, boolean isFullAccess)
    {
        DpdlLogger.log("entrering authentication challenge...");
        return new PasswordAuthentication("450".getBytes(),"450".getBytes());
    }

    /**
     *  Called when the authentication is responded to.
     */
    public final byte[] onAuthenticationResponse(byte[] userName)
    {
        DpdlLogger.log("Auth response ");
        if(userName == null)
        {
            DpdlLogger.log("null user name");
        }
        else
        {
            DpdlLogger.log("user name: " + new String(userName));
        }
        byte password[] = "450".getBytes();
        return password;

    }
}
