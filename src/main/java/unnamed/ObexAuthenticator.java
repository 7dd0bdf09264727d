package unnamed;

import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlLogging.DpdlLogger;

import javax.obex.Authenticator;
import javax.obex.PasswordAuthentication;

/**
 * Class implementing the authenticator interface. Used for obex
 * authentication, with the user name and password of the settings.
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
        return new PasswordAuthentication(EngineSettings.OBEX_USER.getBytes(),EngineSettings.OBEX_PASSWORD.getBytes());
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
            if (!new String(userName).equals(EngineSettings.OBEX_USER))
            {
                return null; // another user: the authentication fails
            }
        }
        return EngineSettings.OBEX_PASSWORD.getBytes();

    }
}
