/*
 * Holds credentials for gateway requests: a cookie string, an auth token and an ordered token list
 * whose first entry serves as the session token. fromSessionResponse fills the cookie from SesInfo
 * and the list from TokInfo split on "#". It never sets Auth, which only the single-argument
 * constructor does.
 */
package cz.o2.mujsignal.connector.huawei.model;

import cz.o2.mujsignal.connector.modules.XmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class HuaweiSession {

    protected static final String TOKINFO_TAG = "TokInfo";
    protected static final String SESSINFO_TAG = "SesInfo";

    public String Cookie;
    public String Auth;
    /**
     * Public and mutable; getSessionToken reads entry 0, so the order of entries matters.
     */
    public List<String> Tokens = new ArrayList<>();

    protected HuaweiSession(){}

    protected HuaweiSession(String cookie, String singleToken)
    {
        this.Cookie = cookie;
        this.Tokens.add(singleToken);
    }

    protected HuaweiSession(String cookie, String[] tokens)
    {
        this.Cookie = cookie;
        for(String t : tokens) this.Tokens.add(t);
    }

    protected HuaweiSession(String authToken)
    {
        this.Auth = authToken;
    }

    public static HuaweiSession fromSessionResponse(Document response)
    {
        HuaweiSession session = null;
        if (response != null)
        {
            try {
                // If either tag is missing, the exception is swallowed and session stays null, so
                // callers get null rather than a partial session.
                String sesInfo = XmlParser.getTagValue(response, SESSINFO_TAG);
                String tokInfo = XmlParser.getTagValue(response, TOKINFO_TAG);
                // Example: "a#b" gives ["a","b"] and session token "a"; "#a" gives ["", "a"], so
                // the session token is empty; "a#" gives ["a"] because split drops trailing
                // empties; an empty tag yields no tokens.
                String[] tokens = tokInfo != null ? tokInfo.split("#") : new String[0];
                session = new HuaweiSession(sesInfo, tokens);
            } catch (XmlParser.TagNotFoundException e) {}
        }
        return session;
    }

    public String getSessionToken()
    {
        // Returns null when the list is empty, for example after an empty TokInfo tag.
        return hasSessionToken() ? Tokens.get(0) : null;
    }

    public boolean hasSessionToken()
    {
        return this.Tokens != null && this.Tokens.size() > 0;
    }
}
