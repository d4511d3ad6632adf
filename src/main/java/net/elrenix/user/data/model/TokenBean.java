package net.elrenix.user.data.model;

/** The login answer: status 0 with the session token. */
public class TokenBean {
    public int status;
    public String msg;
    public String token;
}
