package net.elrenix.user.forgetpassword;

/** The captcha answer the dialog publishes: its token and the text read off the picture. */
public class VerificationRequest {
    private String token;
    private String captcha;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
