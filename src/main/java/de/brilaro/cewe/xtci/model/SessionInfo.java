package de.brilaro.cewe.xtci.model;


import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A snapshot of an XTCIService's session and login, to carry a session over to a new service.
 */
public class SessionInfo implements Serializable {
    private Date sessionValidUntil;
    private String session;
    private String loginName;
    private String loginPwd;
    private String oAuthToken;
    private Boolean hasSingleSignOn;
    private Boolean xTCIPersistsUserData;
    private List<String> sessionCreationArgs;

    public SessionInfo(Date sessionValidUntil, String session, String loginName, String loginPwd, String oAuthToken,
    Boolean hasSingleSignOn, Boolean xtciPersistsUserData, List<String> sessionCreationArgs) {
    this.sessionValidUntil = sessionValidUntil;
    this.session = session;
    this.loginName = loginName;
    this.loginPwd = loginPwd;
    this.oAuthToken = oAuthToken;
    this.hasSingleSignOn = hasSingleSignOn;
    this.xTCIPersistsUserData = xtciPersistsUserData;
    this.sessionCreationArgs = sessionCreationArgs;
    }
    
    public Date getSessionValidUntil() {
        return sessionValidUntil;
    }

    public void setSessionValidUntil(Date sessionValidUntil) {
        this.sessionValidUntil = sessionValidUntil;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public String getOAuthToken() {
        return oAuthToken;
    }

    public void setOAuthToken(String oAuthToken) {
        this.oAuthToken = oAuthToken;
    }

    public Boolean getHasSingleSignOn() {
        return hasSingleSignOn;
    }

    public void setHasSingleSignOn(Boolean hasSingleSignOn) {
        this.hasSingleSignOn = hasSingleSignOn;
    }

    public Boolean getXTCIPersistsUserData() {
        return xTCIPersistsUserData;
    }

    public void setXTCIPersistsUserData(Boolean xTCIPersistsUserData) {
        this.xTCIPersistsUserData = xTCIPersistsUserData;
    }

    public List<String> getSessionCreationArgs() {
        return sessionCreationArgs;
    }

    public void setSessionCreationArgs(List<String> sessionCreationArgs) {
        this.sessionCreationArgs = sessionCreationArgs;
    }

}
